package se.melravo.aifiswipeapp;

/**
 * Plain holder. The name goes to text; selected starts false, while label and address start null.
 */
class DeviceSlot {
  int level;
  int slot;
  String label;
  String text;
  String address;
  boolean selected;

  DeviceSlot(int level, int slot, String label) {
    this.level = level;
    this.slot = slot;
    this.text = label;
    this.selected = false;
  }
}
