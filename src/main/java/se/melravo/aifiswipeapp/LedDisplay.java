/*
 * Keeps a list of DeviceSlot entries keyed by (x, y) cell, each with a name, description and
 * detail, plus a stale flag that hides it from entryAt and countActive. Ids gathered with
 * addPending collect in a 30-slot buffer. commitPending copies them into the sent buffer when more
 * than one was gathered, and requestSentIds sends the sent ids through
 * AifiApplication.deviceController. Calling markAllStale and then setName refreshes entries
 * without losing their texts.
 */
package se.melravo.aifiswipeapp;

import android.content.Context;

import java.util.ArrayList;

//keeps the list of device name entries and the ids collected this round
class LedDisplay {
    /**
     * sentIds, pendingIds and entries are static, so each new LedDisplay replaces the arrays and
     * the list seen by every instance.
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

    /**
     * Linear scan in which the first entry with matching x and y wins; null means the cell has no
     * entry.
     */
    private DeviceSlot findEntry(int x, int y) {
        for(DeviceSlot entry : entries) {
            if(entry.x == x && entry.y == y) {
                return entry;
            }
        }
        return null;
    }

    void commitPending() {
        // A round with zero or one id leaves the previous sent set in place: pending {4, 7}
        // replaces it, while pending {4} does not. The pending count resets either way.
        if (pendingCount > 1) {
            for (int i = 0; i < pendingCount; i++) {
                sentIds[i] = pendingIds[i];
            }
            sentCount = pendingCount;
        }
        pendingCount = 0;
    }

    void addPending(int id) {
        // Duplicates and any ids past the 30th are dropped silently; adding 5, 5, 9 leaves
        // pendingIds {5, 9} and pendingCount 2.
        if (pendingCount < 30) {
            for(int i = 0; i < pendingCount; i++) {
                if(pendingIds[i] == id){
                    return;
                }
            }
            pendingIds[pendingCount++] = id;
        }
    }

    void clearTexts(int x, int y) {
        DeviceSlot entry = findEntry(x, y);
        if (entry != null) {
            // A missing cell is ignored; the name and stale flag of an existing entry are kept.
            entry.detail = "";
            entry.description = "";
        }
    }

    /**
     * Entries are keyed by the (x, y) cell. An existing entry keeps its description and
     * detail and becomes visible to entryAt again.
     */
    void setName(int x, int y, String name) {
        DeviceSlot entry = findEntry(x, y);
        if (entry == null) {
            entry = new DeviceSlot(x, y, name);
            entries.add(entry);
        } else {
            entry.name = name;
            entry.stale = false;
        }
    }

    String getName(int x, int y) {
        DeviceSlot entry = findEntry(x, y);
        return entry == null ? null : entry.name;
    }

    /**
     * The index counts only entries that are not stale. Returns null past the end.
     */
    DeviceSlot entryAt(int index) {
        int currentIndex = 0;
        for (DeviceSlot entry : entries) {
            if (entry.stale) {
                continue;
            }
            if (currentIndex == index) {
                return entry;
            }
            currentIndex++;
        }
        return null;
    }

    void setDescription(int x, int y, String desc) {
        DeviceSlot entry = findEntry(x, y);
        if (entry == null) {
            // An entry created here starts stale, so entryAt and countActive skip it
            // until setName clears the flag.
            entry = new DeviceSlot(x, y, context.getString(R.string.stackPatternUnknown));
            entry.stale = true;
            entries.add(entry);
        }
        entry.description = desc;
    }

    boolean needsResend() {
        // True when this round gathered fewer than two ids but an earlier commit kept at least
        // two, e.g. pendingCount 1 and sentCount 3.
        return pendingCount < 2 && sentCount >= 2;
    }

    String getDescription(int x, int y) {
        DeviceSlot entry = findEntry(x, y);
        return entry == null ? null : entry.description;
    }

    void requestSentIds() {
        // Sends one queue id request per committed id, in the order the ids were gathered.
        for(int i = 0; i < sentCount; i++) {
            AifiApplication.deviceController.sendQueueId(sentIds[i]);
        }
    }

    void setDetail(int x, int y, String detail) {
        DeviceSlot entry = findEntry(x, y);
        if (entry == null) {
            // As in setDescription, the placeholder entry stays stale until setName names it.
            entry = new DeviceSlot(x, y, context.getString(R.string.stackPatternUnknown));
            entry.stale = true;
            entries.add(entry);
        }
        entry.detail = detail;
    }

    String getDetail(int x, int y) {
        DeviceSlot entry = findEntry(x, y);
        return entry == null ? null : entry.detail;
    }

    void clearEntries() {
        // Removes entries entirely, unlike markAllStale, which keeps their texts for reuse by
        // setName.
        entries.clear();
    }

    void markAllStale() {
        for (DeviceSlot entry : entries) {
            entry.stale = true;
        }
    }

    int countActive() {
        int results = 0;
        for (DeviceSlot entry : entries) {
            if (!entry.stale) {
                results += 1;
            }
        }
        return results;
    }
}
