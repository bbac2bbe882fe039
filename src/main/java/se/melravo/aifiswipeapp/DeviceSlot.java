package se.melravo.aifiswipeapp;

/**
 * Plain holder. selected starts false, while text and address start null.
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
    this.label = label;
    this.selected = false;
  }
}
