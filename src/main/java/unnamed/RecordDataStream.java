/*
 * Reads and writes a compact big-endian binary format: strings and byte blocks with a 2-byte
 * length prefix, 4-byte ints, 8-byte longs and single bytes. Reads walk a byte array given to
 * setData and move the pos cursor forward; if too few bytes remain, they return null or -1 and
 * leave pos where it was. Writes append to a ByteArrayOutputStream that reset creates or empties,
 * so reset must come before the first write. Static helpers store the written bytes as RMS
 * records, delete stores, and add or shift the 2-byte prefix on raw arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordDataStream {
	 private int pos;
	  private byte[] data;
	  private ByteArrayOutputStream out;
	  /**
	   * A zero-length prefix, written in place of a null block.
	   */
	  public static final byte[] emptyBytes = new byte[] { 0, 0 };
	  private static String lastError;


	  public final void setData(byte[] newData) {
	    this.data = newData;
	    this.pos = 0;
	  }

	  public final void reset() {
	    if (this.out == null) {
	      this.out = new ByteArrayOutputStream();
	    } else {
	      this.out.reset();
	    }
	  }

	  public final String readString() {
	    // For example, bytes 00 03 61 62 63 give a 3-byte UTF-8 payload and advance pos by 5.
	    int length = this.readUnsignedShort(this.data, this.pos);

	    // If the declared payload runs past the end, the method returns null and pos stays put.
	    if (this.pos + length + 2 > this.data.length) {
	      return null;
	    } else {
	      String result = "";
	      try {
	    	  result = new String(this.data, this.pos + 2, length, "UTF-8");
	    	} catch (Exception ex) { }
	      this.pos += 2 + length;
	      return result;
	    }
	  }

	  public final byte[] readLengthPrefixed() {
	    int length = this.readUnsignedShort(this.data, this.pos);
	    // The returned array keeps its two prefix bytes, so it can go straight to
	    // writeLengthPrefixed or stripLengthPrefix.
	    byte[] result = new byte[length + 2];
	    if (this.pos + length + 2 > this.data.length)
	      return null;
	    System.arraycopy(this.data, this.pos, result, 0, length + 2);
	    this.pos += length + 2;
	    return result;
	  }

	  public final int readInt() {
	    if (this.pos + 4 > this.data.length)
	      return -1;
	    // The first byte is sign-extended and the rest are added unsigned; for example, FF FF FF
	    // FE gives -2.
	    int result = this.data[this.pos];
	    for (int i = 1; i < 4; ++i)
	      result = (result << 8) + (this.data[this.pos + i] & 0xff);
	    this.pos += 4;
	    return result;  
	  } 
	  
	  public final long readLong() {
		    if (this.pos + 8 > this.data.length)
		      return -1;
		    // Same scheme as readInt over 8 bytes.
		    long result = (long)this.data[this.pos];
		    for (int i = 1; i < 8; ++i)
		      result = (result << 8) + ((long)this.data[this.pos + i] & 0xff);
		    this.pos += 8;
		    return result;
		  }

	  public final byte readByte() {
	    if (this.pos + 1 > this.data.length)
	      return -1;
	    // Returns the byte and moves pos by one.
	    return this.data[this.pos++];
	  }

	  public final boolean writeString(String value) {
	    // null is written as an empty string, which is just the two zero bytes.
	    if (value == null)
	      value = "";
	    try {
	      byte[] sb = value.getBytes("UTF-8");
	      // The UTF-8 byte count goes out as the high byte, then the low byte, then the bytes
	      // themselves.
	      this.out.write((byte)((sb.length >> 8) & 0xFF));
	      this.out.write((byte)(sb.length & 0xFF));
	      this.out.write(sb, 0, sb.length);
	      return true;
	    } catch (Exception ex) {
	      return false;
	    }
	  }

	  public final boolean writeLengthPrefixed(byte[] array) {
	    if (array == null)
	      array = emptyBytes;
	    // The array must already start with its own 2-byte prefix, and prefix plus payload are
	    // copied together.
	    int arrayLen = readUnsignedShort(array, 0) + 2;
	    this.out.write(array, 0, arrayLen);
	    return true;
	  }

	  /**
	   * Writes a new prefix holding value, then value bytes from arrayOffset; a null array writes
	   * an empty block instead.
	   */
	  public final boolean writeBytes(byte[] array, int arrayOffset, int value) {
		if (array == null) {
			return writeLengthPrefixed( null );
		}
	    this.out.write((byte)((value >> 8) & 0xFF));
	    this.out.write((byte)(value & 0xFF));
	    this.out.write(array, arrayOffset, value);
	    return true;
	  }
	  
	  public final boolean writeLong(long value) {
		    // Shifts from 56 down to 0 in steps of 8, so the most significant byte goes first.
		    for (int x = 64 - 8; x >= 0; x -= 8)
		      this.out.write((byte)((value >> x) & 0xFF));
		    return true;
		  }

	  public final boolean writeInt(int value) {
	    for (int x = 32 - 8; x >= 0; x -= 8)
	      this.out.write((byte)((value >> x) & 0xFF));
	    return true;
	  }

	  public final boolean writeByte(byte value) {
	    this.out.write(value);
	    return true;
	  }

	  public final int size() {
	    return this.out.size();
	  }

	  public final byte[] toByteArray() {
	    return this.out.toByteArray();
	  }

	  public static int saveRecord(String recordName, int recordId, byte[] data, int dataLen) {
	    RecordStore recordStore = null;
	    // result starts as the caller's id, which is returned when the record is overwritten in
	    // place.
	    int result = recordId;
	    lastError = null;
	    try {
	      recordStore = RecordStore.openRecordStore(recordName, true);
	      // An id between 1 and getNextRecordID()-1 is overwritten. Any other id, such as 0, adds
	      // a new record and returns its new id; for example, with next id 5, id 3 is updated and
	      // id 0 is appended.
	      if (recordStore.getNextRecordID() > recordId && recordId > 0) {
	        recordStore.setRecord(recordId, data, 0, dataLen);
	      } else {
	        result = recordStore.addRecord(data, 0, dataLen);
	      }

	      recordStore.closeRecordStore();
	      recordStore = null;
	      return result;
	    } catch (RecordStoreFullException ex) {
	      // A full store returns -1 after trying to close the store.
	      result = -1;
	      try {
	        // the store is null when it could not be opened at all
	        if (recordStore != null) {
	          recordStore.closeRecordStore();
	        }
	      } catch (RecordStoreNotOpenException ex2) {
	      } catch (RecordStoreException ex2) {
	      }
	      return result;
	    } catch (RecordStoreNotOpenException ex) {
	    } catch (RecordStoreException ex) {
	    }

	    // Any other record store failure also returns -1.
	    result = -1;
	    return result;
	  }

	  public static boolean deleteStore(String recordName) {
	    try {
	      // Any exception, such as a missing store, makes the method return false.
	      RecordStore.deleteRecordStore(recordName);
	    } catch (Exception ex) {
	      return false;
	    }
	    return true;
	  }
	  
	  /**
	   * Reads two big-endian bytes at pos; for example, 01 02 gives 258. It returns 0 for null
	   * data or when fewer than two bytes remain.
	   */
	  public static int readUnsignedShort(byte[] data, int pos) {
		    if (data == null)
		      return 0;
		    if (pos + 1 < data.length)
		      return (data[pos] & 0xFF) * 256 + (data[pos + 1] & 0xFF);
		    else
		      return 0;
		  }
	  
	  public static byte[] prefixWithLength(byte[] data, int len) {
		    if (data == null)
		      return null;
		    // Copies the first len bytes of data after a 2-byte big-endian length.
		    byte[] result = new byte[len + 2];
		    result[0] = (byte)((len >> 8) & 0xFF);
		    result[1] = (byte)(len & 0xFF);
		    System.arraycopy(data, 0, result, 2, len);
		    return result;
		  }
	  
	  public static void stripLengthPrefix(byte[] data) {
		    if (data == null)
		      return;
		    // The length has to be read before the shift, because the shift overwrites the prefix.
		    // The array keeps its size, so its last two bytes keep their old values.
		    int len = readUnsignedShort(data, 0);
		    System.arraycopy(data, 2, data, 0, len);
		  }

	  // Other names the controller (AppContext2) uses for the members above.

	  /** Reads from the given bytes from the start (setData). */
	  public final void load(byte[] newData) {
	    // pos goes back to 0.
	    setData(newData);
	  }

	  public final boolean write(byte value) {
	    return writeByte(value);
	  }

	  public final boolean write(String value) {
	    return writeString(value);
	  }

	  /** The bytes written so far (toByteArray). */
	  public final byte[] getData() {
	    return toByteArray();
	  }

	  /** The next length-prefixed block, prefix included (readLengthPrefixed). */
	  public final byte[] readBytes() {
	    // The returned block still includes its prefix.
	    return readLengthPrefixed();
	  }

	  /** Moves the payload of a length-prefixed block to its start (stripLengthPrefix). */
	  public static void decode(byte[] data) {
	    stripLengthPrefix(data);
	  }
}
