package se.melravo.aifiswipeapp;

import android.content.Context;

import java.util.ArrayList;

//keeps the list of device name entries and the ids collected this round
class LedDisplay {
    /**
     * These arrays and the entry list are static, so all instances share them and each new
     * instance resets them.
     */
    private static int[] sentIds;
    private int sentCount;
    private static int[] pendingIds;
    private int pendingCount;
    private static ArrayList<DeviceSlot> entries;
    
    private Context context;

    LedDisplay(Context context) {
        this.context = context;
        entries = new ArrayList<>();
        pendingIds = new int[30];
        pendingCount = 0;
        sentIds = new int[30];
        sentCount = 0;
    }

    private DeviceSlot findEntry(int main, int pos) {
        for(DeviceSlot entry : entries) {
            if(entry.level == main && entry.slot == pos) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A round with fewer than two ids leaves the previous sent list in place. Pending always
     * starts over.
     */
    void commitPending() {
        if (pendingCount > 1) {
            for (int i = 0; i < pendingCount; i++) {
                sentIds[i] = pendingIds[i];
            }
            sentCount = pendingCount;
        }
        pendingCount = 0;
    }

    /**
     * Holds at most 30 distinct ids. Duplicates and ids past the 30th are ignored.
     */
    void addPending(int id) {
        if (pendingCount < 30) {
            for(int i = 0; i < pendingCount; i++) {
                if(pendingIds[i] == id){
                    return;
                }
            }
            pendingIds[pendingCount++] = id;
        }
    }

    void clearTexts(int main, int pos) {
        DeviceSlot entry = findEntry(main, pos);
        if (entry != null) {
            entry.address = "";
            entry.label = "";
        }
    }

    /**
     * Entries are keyed by the (main, pos) pair. An existing entry keeps its description and
     * detail and becomes visible to entryAt again.
     */
    void setName(int main, int pos, String name) {
        DeviceSlot entry = findEntry(main, pos);
        if (entry == null) {
            entry = new DeviceSlot(main, pos, name);
            entries.add(entry);
        } else {
            entry.text = name;
            entry.selected = false;
        }
    }

    String getName(int main, int pos) {
        DeviceSlot entry = findEntry(main, pos);
        return entry == null ? null : entry.text;
    }

    /**
     * The index counts only entries whose selected flag is false. Returns null past the end.
     */
    DeviceSlot entryAt(int index) {
        int currentIndex = 0;
        for (DeviceSlot entry : entries) {
            if (entry.selected) {
                continue;
            }
            if (currentIndex == index) {
                return entry;
            }
            currentIndex++;
        }
        return null;
    }

    void setDescription(int main, int pos, String desc) {
        DeviceSlot entry = findEntry(main, pos);
        if (entry == null) {
            // An entry created here starts with selected set, so entryAt and countActive skip it
            // until setName clears the flag.
            entry = new DeviceSlot(main, pos, context.getString(R.string.stackPatternUnknown));
            entry.selected = true;
            entries.add(entry);
        }
        entry.label = desc;
    }

    /**
     * True when this round collected fewer than two ids but the last committed round had two or
     * more.
     */
    boolean needsResend() {
        return pendingCount < 2 && sentCount >= 2;
    }

    String getDescription(int main, int pos) {
        DeviceSlot entry = findEntry(main, pos);
        return entry == null ? null : entry.label;
    }

    void requestSentIds() {
        for(int i = 0; i < sentCount; i++) {
            AifiApplication.deviceController.sendQueueId(sentIds[i]);
        }
    }

    void setDetail(int main, int pos, String detail) {
        DeviceSlot entry = findEntry(main, pos);
        if (entry == null) {
            entry = new DeviceSlot(main, pos, context.getString(R.string.stackPatternUnknown));
            entry.selected = true;
            entries.add(entry);
        }
        entry.address = detail;
    }

    String getDetail(int main, int pos) {
        DeviceSlot entry = findEntry(main, pos);
        return entry == null ? null : entry.address;
    }

    void clearEntries() {
        entries.clear();
    }

    void markAllStale() {
        for (DeviceSlot entry : entries) {
            entry.selected = true;
        }
    }

    int countActive() {
        int results = 0;
        for (DeviceSlot entry : entries) {
            if (!entry.selected) {
                results += 1;
            }
        }
        return results;
    }
}
