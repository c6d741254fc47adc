/*
 * Keeps a list of records, each stored as two consecutive Vector elements (a copied int array,
 * then a byte payload), and walks them with a cursor clamped to the valid range. reset() must run
 * before addRecord, since the record list starts null. After rewind() the position is -1, and each
 * accessor first steps onto record 0. A separate string pool answers index lookups.
 */
package unnamed;

import java.util.Vector;

public final class RecordCursor {
  private Vector records; // interleaved int[] offsets and byte[] payloads
  private static int intSlot = 0;
  private static int byteSlot = 1;
  private static int slotStride = 2;
  private int count = 0;
  private int position = 0;
  private Vector strings;  // optional string pool

  public final void reset() {
    this.records = new Vector(200, 200);
    this.count = 0;
    this.position = 0;
  }

  public final void addString(String s) {
    if (this.strings == null) {
      this.strings = new Vector();
    }
    this.strings.addElement(s);
  }

  public final int indexOfString(String s) {
    if (this.strings == null) {
      // Returns -1, as for an absent string, also when nothing was ever added.
      return -1;
    }
    return this.strings.indexOf(s);
  }

  public final void addRecord(int[] offsets, int length, byte[] data) {
    // Only the first length ints are copied, so the caller may reuse its array; the data array
    // itself is stored by reference.
    int[] offsetsCopy = new int[length];
    System.arraycopy(offsets, 0, offsetsCopy, 0, length);
    this.records.addElement(offsetsCopy);
    this.records.addElement(data);
    this.count++;
  }

  public final boolean moveBack() {
    this.position--;
    if (this.position < 0) {
      this.position = 0;
      return false;
    }
    return true;
  }

  public final boolean moveNext() {
    this.position++;
    // Past the end the cursor stays on the last record; with no records it becomes -1.
    if (this.position >= this.count) {
      this.position = this.count - 1;
      return false;
    }
    return true;
  }

  public final boolean rewind() {
    if (this.count <= 0) {
      return false;
    }
    this.position = -1;
    return true;
  }

  public final byte[] currentBytes() {
    if (this.position < 0) {
      moveNext();
    }
    // Record n lives at elements 2n (ints) and 2n + 1 (bytes): position 3 reads elements 6 and 7.
    return (byte[]) this.records.elementAt(this.position * slotStride + byteSlot);
  }

  public final int currentLength() {
    if (this.position < 0) {
      moveNext();
    }
    return currentBytes().length;
  }

  public final int currentBytesAsInt() {
    int result = 0;
    int len = currentLength();
    byte[] bytes = currentBytes();
    for (int i = 0; i < len; i++) {
      // Reads big-endian with each byte unsigned, so {1, 2} gives 258; past 4 bytes the int wraps
      // and keeps only the low 32 bits.
      result = result * 256 + (bytes[i] & 0xff);
    }
    return result;
  }

  public final boolean currentIsComma() {
    byte[] bytes;
    // 44 is the ASCII comma; only the first payload byte is checked.
    if ((bytes = currentBytes())[0] == 44) {
      return true;
    }
    return false;
  }

  public final int[] currentInts() {
    if (this.position < 0) {
      moveNext();
    }
    return (int[]) this.records.elementAt(this.position * slotStride + intSlot);
  }

  public final int currentIntCount() {
    if (this.position < 0) {
      moveNext();
    }
    return currentInts().length;
  }

  // The readers in MsnPayloadWriter use these shorter names for the accessors above.
  public final byte[] getData() {
    return currentBytes();
  }

  public final int getDataLength() {
    return currentLength();
  }

  public final int getInt() {
    return currentBytesAsInt();
  }

  public final boolean getBoolean() {
    return currentIsComma();
  }
}
