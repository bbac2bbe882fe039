package se.melravo.aifiswipeapp;

/**
 * Plain holder for one queue entry. stale starts false, while description and detail start null.
 */
class DeviceSlot {
  int x;
  int y;
  String description;
  String name;
  String detail;
  boolean stale;

  DeviceSlot(int x, int y, String name) {
    this.x = x;
    this.y = y;
    this.name = name;
    this.stale = false;
  }
}
