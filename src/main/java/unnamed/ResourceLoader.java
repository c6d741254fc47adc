/*
 * Loads and caches the program's text, settings values and images. Two string tables share one
 * layout: slot 0 holds a ':'-separated key list, and slot n holds the value for the n-th key. A
 * lookup by name therefore finds the key's 1-based position and reads that slot. init stores the
 * tables, fills the text table from a lang.xx resource, then lays over it the key/value pairs
 * saved in the updatedSettings record store. The setters change the tables and textCache, and
 * saveAll writes textCache back. Binary data is looked up first in a record store through
 * recordIndex (filled by loadRecordIndex) and then in the application resources under several
 * extensions; decoded images stay in objectCache until they are removed or cleared.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader
{
    /**
     * Holds decoded images, plus any object stored with putObject, keyed by resource name;
     * createImage fills it, and releaseImage and clearCache empty it.
     */
    public Hashtable objectCache;
    private static int defaultCapacity;
	


    /**
     * Names the record store that saveAll writes and loadSettings reads; each record holds one key
     * string followed by its value string.
     */
    public static String updatedSettingsName = "updatedSettings";
    private static String versionKey;
    private static String imagePrefix;
    /**
     * Holds key-to-text overrides that both key lookups consult before the tables; setEntry,
     * storeText and loadSettings fill it, and saveAll persists every entry.
     */
    private Hashtable textCache;
    /**
     * Maps a resource name to a record reference of the form storeName_recordNumber; readRecord
     * splits it with stripIndex and parseRecordIndex.
     */
    private Hashtable recordIndex;
    private Hashtable pendingImages;
    /**
     * Records the last audio extension loadBytes tried. A lookup that ends on an image, a
     * record-store entry or an explicit extension leaves it unchanged, which is why
     * Settings.playAudio clears it before calling.
     */
    public static String audioType;
    /**
     * Non-zero while the conversation header shows the status line instead of the typing line.
     */
    public int statusMode;
    /**
     * The chat Options offer the conversation history (ConversationItem).
     */
    public boolean historyEnabled = true;
    /**
     * At 1 or more the header row paints the network activity icon (HeaderView).
     */
    public int activityIndicator;

    /**
     * Holds the text lines: slot 0 is the ':'-separated key list, and slots 1 onward hold the
     * lines loadLanguage reads, in file order.
     */
    private String[] resourceTable;

    /**
     * Holds the settings values, laid out like resourceTable with slot 0 as their key list; getKey
     * and the integer lookups read it.
     */
    private String[] recordTable;


    static
    {
        // versionKey names the record store that flushSettings deletes; defaultCapacity sizes the
        // caches for the no-argument constructor.
        versionKey = "version";
        defaultCapacity = 20;
        audioType = null;
    }

    public ResourceLoader()
    {
        this(defaultCapacity);
    }

    public ResourceLoader(int initialCapacity)
    {
        // The capacity presizes objectCache and pendingImages only; textCache and recordIndex
        // start with the Hashtable defaults.
        objectCache = new Hashtable(initialCapacity);
        textCache = new Hashtable();
        recordIndex = new Hashtable();
        pendingImages = new Hashtable(initialCapacity);
    }

    public final void init(String prefix, String[] recordTable, String[] resources)
    {
        new StringBuffer().append(prefix).append("settings").toString();
        new StringBuffer().append(prefix).append("lang").toString();
        imagePrefix = new StringBuffer().append(prefix).append("images").append("_").toString();
        new StringBuffer().append(imagePrefix).append("1").toString();
        String currentVersion = App.getInstance().getMidlet().getAppProperty("MIDlet-Version");
        pendingImages.clear();
        // Both tables must be set before loadLanguage, which writes resourceTable, and before
        // loadSettings, whose updateRows reads slot 0 of both tables. The settings overlay runs
        // last, so saved values replace the lines just read.
        this.recordTable = recordTable;
        this.resourceTable = resources;
        loadLanguage();
        loadSettings();
    }

    public static void flushSettings()
    {
        RecordDataStream.deleteStore(versionKey);
    }

    /**
     * Returns the store-name part of a record reference: "store_12" gives "store". The text must
     * contain at least one '_'.
     */
    private static String stripIndex(String recordSpec)
    {
        return recordSpec.substring(0, recordSpec.lastIndexOf('_'));
    }

    /**
     * Returns the record number after the last '_': "store_12" gives 12, and a missing or
     * non-numeric suffix gives -1.
     */
    private static int parseRecordIndex(String recordSpec)
    {
        int recordIndex = -1;
        try
        {
            recordIndex = Integer.parseInt(recordSpec.substring(recordSpec.lastIndexOf(
                        '_') + 1));
        }
        catch (Exception ex1)
        {
        }
        return recordIndex;
    }

    /**
     * Rebuilds recordIndex from record 1 of the "siiirms" store, which holds a count followed by
     * that many name/reference string pairs. The store is opened without being created, so an
     * absent store throws and leaves the index empty. Because the index is cleared before the try,
     * a read failure keeps only the pairs read so far.
     */
    public final synchronized void loadRecordIndex()
    {
        RecordDataStream rds = new RecordDataStream();
        recordIndex.clear();
        try
        {
            RecordStore rs = RecordStore.openRecordStore("siiirms", false);
            if (rs.getNumRecords() > 0)
            {
                rds.setData(rs.getRecord(1));
                int count = rds.readInt();
                for (int x = 0; x < count; x++)
                {
                    String key = rds.readString();
                    String record = rds.readString();
                    recordIndex.put(key, record);
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            rds = null;
        }
    }

    /**
     * Looks up text by key name: an override in textCache wins; otherwise the key's position in
     * the slot-0 list selects the line. For example, with resourceTable[0] = "TITLE:MENU", "MENU"
     * is position 2 and returns resourceTable[2]. An unknown key gives null.
     */
    public final String getLocalized(String key)
    {
        Object textValue;
        int index;
        textValue = null;
        textValue = (String) textCache.get(key);

        if (textValue == null)
        {
            index = indexOfKey(key, resourceTable[0]);
            if (index > -1)
            {
                textValue = getValue(index);
            }
        }


        return (String) textValue;
    }

    /**
     * Runs the same lookup against recordTable's key list and returns recordTable[position].
     * Because textCache is shared, an override stored for either table also answers here.
     */
    public final String getLocalizedFromKeys(String key)
    {
        Object textValue;
        int index;
        textValue = null;
        textValue = (String) textCache.get(key);

        if (textValue == null)
        {
            index = indexOfKey(key, recordTable[0]);
            if (index > -1)
            {
                textValue = getKey(index);
            }
        }


        return (String) textValue;
    }

    public final String getKey(int n)
    {
        return recordTable[n];
    }

    public final String getValue(int n)
    {
        return resourceTable[n];
    }

    /**
     * Parses settings slot n in the given radix. An unparsable value or an out-of-range n is
     * caught and gives -1, the same result a stored "-1" gives.
     */
    public final int getIntWithRadix(int n, int radix)
    {
        int result = -1;
        try
        {
            result = Integer.parseInt(getKey(n), radix);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Key-based form: a missing key hands null to parseInt, which throws, so the result stays -1.
     */
    public final int getIntByKey(String key, int radix)
    {
        int result = -1;
        try
        {
            result = Integer.parseInt(getLocalizedFromKeys(key), radix);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Hex form that maps the -1 failure value to 0; for example "ff" gives 255, and a missing or
     * bad value gives 0.
     */
    public final int getHexAt(int n)
    {
        int hexValue = getIntWithRadix(n, 16);
        if (hexValue == -1)
        {
            hexValue = 0;
        }
        return hexValue;
    }

    public final int getHexByKey(String key)
    {
        int hexValue = getIntByKey(key, 16);
        if (hexValue == -1)
        {
            hexValue = 0;
        }
        return hexValue;
    }

    /**
     * Replaces each occurrence of replace in s with replacement and keeps the original case of the
     * rest. Tracing ("Hello World", "WORLD", "X"): "world" is found at 6, "Hello " and "X" are
     * appended, and the empty remainder ends the loop with "Hello X".
     */
    public static String replaceAll(String s, String replace, String replacement)
    {
        StringBuffer buf = new StringBuffer();
        String lower = s.toLowerCase();
        String originalString = lower;

        // only the first search is case-insensitive
        String replaceString = replace.toLowerCase();
        int index;
        while ((index = lower.indexOf(replaceString)) != -1)
        {
            if ((index > 0))
            {
                buf.append(s.substring(0, index)).append(replacement);
            }
            else
            {
                buf.append(replacement);
            }

            // The remainder is cut from s, not from the lowered copy, so the next search runs on
            // original-case text with the original-case pattern.
            lower = s.substring(index + replace.length());

            s = lower;
            replaceString = replace;
        }
        buf.append(s);
        return buf.toString();
    }

    public final Object getObject(String key)
    {
        return objectCache.get(key);
    }

    public final void putObject(String key, Object value)
    {
        // Null keys and null values are skipped, because Hashtable.put rejects null.
        if ((key != null) && (value != null))
        {
            objectCache.put(key, value);
        }
    }

    public final void removeObject(String key)
    {
        objectCache.remove(key);
    }

    /**
     * Finds the bytes for a resource name and stops at the first non-empty read. It tries the
     * record store first. If the name has a '.' after its first character, it then reads that name
     * as given; otherwise it tries the name plus .png, .jpg, .mp3, .mid, .wav, .amr and .3gp in
     * that order. It returns null when nothing is found.
     */
    public final byte[] loadBytes(String resource)
    {
        byte[] bArr = null;
        bArr = readRecord(resource);
        if (((bArr == null) || (bArr.length <= 0)))
        {


            // Because the test is indexOf > 0, a name whose only '.' is its first character is
            // treated as having no extension.
            if (resource.indexOf('.') > 0)
            {
                bArr = readResource(resource);
            }
            else
            {
                if (((bArr == null) || (bArr.length <= 0)))
                {
                    bArr = readResource(new StringBuffer().append(resource).append(
                            ".png").toString());
                }
                if (((bArr == null) || (bArr.length <= 0)))
                {
                    bArr = readResource(new StringBuffer().append(resource).append(
                            ".jpg").toString());

                }
                // Each audio step sets audioType before its read, so audioType names the extension
                // that succeeded. With only x.wav present, the type goes mp3, then mid, then stays
                // wav. If every read fails it is left as "3gp".
                if (((bArr == null) || (bArr.length <= 0)))
                {
                    bArr = readResource(new StringBuffer().append(resource).append(
                            ".mp3").toString());
                    audioType = "mp3";
                }
                if (((bArr == null) || (bArr.length <= 0)))
                {
                    bArr = readResource(new StringBuffer().append(resource).append(
                            ".mid").toString());
                    audioType = "mid";
                }
                if (((bArr == null) || (bArr.length <= 0)))
                {
                    bArr = readResource(new StringBuffer().append(resource).append(
                            ".wav").toString());
                    audioType = "wav";
                }
                if (((bArr == null) || (bArr.length <= 0)))
                {
                    bArr = readResource(new StringBuffer().append(resource).append(
                            ".amr").toString());
                    audioType = "amr";
                }
                if (((bArr == null) || (bArr.length <= 0)))
                {
                    bArr = readResource(new StringBuffer().append(resource).append(
                            ".3gp").toString());
                    audioType = "3gp";
                }
            }
        }

        return bArr;
    }

    /**
     * Returns the cached image, or else loads one with reserve on. A name that cannot be loaded
     * then yields a 1x1 placeholder, and that placeholder is cached too.
     */
    public final Image getImage(String resource)
    {
        Object img;

        img = null;
        img = (Image) objectCache.get(resource);
        if (img == null)
        {
            img = createImage(resource, resource, true);
        }
        return (Image) img;
    }

    /**
     * getImageOrLoad under the two-argument name App and Splash use.
     */
    public final Image getImage(String key, boolean reserve)
    {
        return getImageOrLoad(key, reserve);
    }

    /**
     * Works like getImage(String) but lets the caller choose reserve; with reserve false, an
     * unloadable name gives null and nothing is cached.
     */
    public final Image getImageOrLoad(String key, boolean reserve)
    {
        Image img;
        img = null;
        img = (Image) objectCache.get(key);
        if (img == null)
        {
            img = createImage(key, key, reserve);
        }
        return img;
    }

    /**
     * Decodes the bytes from the record store or from loadBytes. If that fails (missing bytes make
     * bArr.length throw, or the data won't decode), it tries Image.createImage on value + ".png"
     * and then on value + ".jpg" as resource paths. As a last step, when reserve is set, it makes
     * a 1x1 image. Any image produced is cached under key, so a placeholder stays until
     * releaseImage or clearCache removes it.
     */
    private Image createImage(String key, String value, boolean reserve)
    {
        Image retVal = null;
        byte[] bArr = readRecord(value);
        try
        {
            if (bArr == null)
            {
                bArr = loadBytes(value);
            }
            retVal = Image.createImage(bArr, 0, bArr.length);
        }
        catch (Exception e1)
        {
            try
            {
                retVal = Image.createImage(new StringBuffer().append(value).append(
                        ".png").toString());
            }
            catch (Exception e2)
            {
                try
                {
                    retVal = Image.createImage(new StringBuffer().append(value).append(
                            ".jpg").toString());
                }
                catch (Exception e3)
                {
                    if (reserve)
                    {
                        retVal = Image.createImage(1, 1);

                    }
                }
            }

        }
        if (retVal != null)
        {
            objectCache.put(key, retVal);
        }
        return retVal;
    }

    /**
     * Writes slot n of a table, storing null as "". It mirrors the value into textCache under the
     * key name at position n of slot 0, so later key lookups see it. When n is outside the table
     * it returns false and changes nothing.
     */
    private synchronized boolean setEntry(int n, String value, String[] table)
    {
        if (value == null)
        {
            value = "";
        }
        if (((n > -1) && (n < table.length)))
        {
            table[n] = value;
            String textKey = fieldAt(n, table[0]);
            textCache.put(textKey, value);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Key-based counterpart of setEntry: it updates the table slot that owns the key, if any, and
     * always caches the value. Even a key in neither list is therefore kept and later written by
     * saveAll. It always returns true.
     */
    private synchronized boolean storeText(String key, String value)
    {
        if (value == null)
        {
            value = "";
        }
        updateRows(key, value);
        textCache.put(key, value);
        return true;
    }

    public final synchronized boolean setKeyAt(int n, String key)
    {
        return setEntry(n, key, recordTable);
    }

    public final synchronized boolean setValueAt(int n, String value)
    {
        return setEntry(n, value, resourceTable);
    }

    /**
     * setText and putText perform the same operation.
     */
    public final synchronized boolean setText(String key, String value)
    {
        return storeText(key, value);
    }

    public final synchronized boolean putText(String key, String value)
    {
        return storeText(key, value);
    }

    /**
     * The text table is searched first, so a key present in both lists changes only resourceTable;
     * a key in neither list leaves both tables unchanged.
     */
    private void updateRows(String key, String value)
    {
        int index;
        String[] table;
        index = -1;
        table = null;
        index = indexOfKey(key, resourceTable[0]);
        if (index > -1)
        {
            table = resourceTable;
        }
        else if ((index = indexOfKey(key, recordTable[0])) > -1)
        {
            table = recordTable;
        }
        else
        {
            return;
        }
        table[index] = value;
    }

    // position (starting at 1) of key in a ':'-separated list, or -1
    private static int indexOfKey(String key, String keys)
    {
        int start;
        int end;
        boolean done;
        start = 0;
        end = 0;
        done = false;
        try
        {
            // Positions start at 1 to match the table slots, since slot 0 holds the list itself;
            // for example "A:B:C" gives 3 for "C". A null list throws, which is caught and gives
            // -1.
            int position = 1;
            do
            {
                end = keys.indexOf(':', start);
                if (((end <= -1)))
                {
                    end = keys.length();
                    done = true;
                }

                String cur = keys.substring(start, end);
                start = end + 1;

                if ((cur.equals(key)))
                {
                    return position;
                }
                position++;
            }
            while (!done);
        }
        catch (Exception e)
        {
        }
        return -1;
    }

    /**
     * Returns field number index (counted from 1) of a ':'-separated list by stepping over one ':'
     * per field. fieldAt(2, "A:B:C") sets finger to 1, then start to 2 and finger to 3, and
     * returns "B". It returns null when no ':' follows the field's start, and an index of 0 gives
     * the empty string.
     */
    private static String fieldAt(int index, String keys)
    {
        int finger = 0;
        int start = 0;
        for (int n = 0; n < index; n++)
        {
            start = (n == 0) ? 0 : finger + 1;
            if ((finger = keys.indexOf(':', start)) <= -1)
            {
                return null;
            }
        }
        return keys.substring(start, finger);
    }

    private String getRecordRef(String resource)
    {
        return (String) recordIndex.get(resource);
    }

    /**
     * Reads the bytes stored for a resource through recordIndex. It opens the named store
     * (creating it when absent), takes the numbered record, skips its leading string and returns
     * the length-prefixed bytes that follow. It returns null when the name is not indexed or when
     * a step fails before those bytes are taken.
     */
    private byte[] readRecord(String resource)
    {
        byte[] bArr;
        String refString;
        bArr = null;
        if ((refString = getRecordRef(resource)) != null)
        {
            String name = stripIndex(refString);
            int recordIndex = parseRecordIndex(refString);
            RecordStore rs = null;
            RecordDataStream rds = null;
            try
            {
                rs = RecordStore.openRecordStore(name, true);
                byte[] record = rs.getRecord(recordIndex);
                rds = new RecordDataStream();
                rds.setData(record);
                rds.readString();
                bArr = rds.readLengthPrefixed();
                RecordDataStream.stripLengthPrefix(bArr);
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        return bArr;
    }

    /**
     * Reads a whole application resource into memory one byte at a time; a missing resource or a
     * read error gives null.
     */
    private static byte[] readResource(String resourceId)
    {
        byte[] result;
        ByteArrayOutputStream ostream = null;
        InputStream iStream = null;
        result = null;
        Object sl = new Object();
        try
        {
            iStream = sl.getClass().getResourceAsStream(resourceId);
            if (iStream == null) // a Java 9+ host (system class loader) finds no resource through Object's class
                iStream = ResourceLoader.class.getResourceAsStream(resourceId);
            if ((iStream != null))
            {
                ostream = new ByteArrayOutputStream();
                do
                {
                    int value = -1;
                    if ((value = iStream.read()) < 0)
                    {
                        break;
                    }
                    ostream.write(value);
                }
                while (true);
                result = ostream.toByteArray();
            }
        }
        catch (Exception e)
        {
            result = null;
        }
        return result;
    }

    private final void loadLanguage()
    {
        int index = 0;
        boolean isDone = false;
        InputStream iStream = null;
        Object catalog = new Object();
        String resourceId = "/lang.xx";
        ByteArrayOutputStream ostream = null;
        // A null locale, or one starting with "en", uses /lang.xx; any other locale, for example
        // "de", tries /lang.xx_de first, and if that is missing App.locale becomes "en" and
        // /lang.xx is read.
        if ((App.locale != null))
        {
            if (!App.locale.startsWith("en"))
            {
                resourceId = new StringBuffer().append("/lang.xx_").append(App.locale).toString();
            }
        }
        try
        {
            iStream = catalog.getClass().getResourceAsStream(resourceId);
            if ((iStream == null))
            {
                App.locale = "en";
                iStream = catalog.getClass().getResourceAsStream("/lang.xx");
            }
            if (iStream == null) // a Java 9+ host (system class loader) finds no resource through Object's class
                iStream = ResourceLoader.class.getResourceAsStream("/lang.xx");

            ostream = new ByteArrayOutputStream();
            // Filling starts at slot 1 because slot 0 keeps the key list, so line k of the file
            // lands at the position indexOfKey gives the k-th key.
            index = 1;
            if ((iStream != null))
            {
                do
                {
                    int val = iStream.read();
                    switch (val)
                    {
                    // End of input flushes the last line just as a newline does, so a file without
                    // a trailing newline keeps its last line. An empty line, or a newline right
                    // before the end, stores "". Lines beyond the table's length are dropped.
                    case -1:
                    case '\n': // '\n'
                        if (((ostream == null) || (ostream.size() <= 0)))
                        {
                            if (((index < resourceTable.length)))
                            {
                                resourceTable[index++] = "";
                            }
                        }
                        else
                        {
                            // Each line is decoded as UTF-8; trim also removes a '\r' left by CRLF
                            // line endings.
                            String str = new String(ostream.toByteArray(), "UTF-8").trim();
                            if (((index < resourceTable.length)))
                            {
                                resourceTable[index++] = (String) str;
                            }
                            ostream.reset();
                        }
                        break;
                    // Ordinary bytes are buffered and fall through to the break of case 0; a 0
                    // byte is dropped.
                    default:
                        ostream.write(val);
                    case 0:
                        break;
                    }
                    if ((val == -1))
                    {
                        isDone = true;
                    }
                }
                while (!isDone);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Writes every textCache entry as its own record, numbered from 1 in the Hashtable's
     * enumeration order, as a trimmed key string followed by a trimmed value string. It stops at
     * the first save that reports a negative result and returns false; otherwise it returns true,
     * including when the cache is empty.
     */
    public final synchronized boolean saveAll()
    {
        Enumeration keys = textCache.keys();
        boolean saved = true;
        RecordDataStream rds = new RecordDataStream();
        int index = 1;
        while (keys.hasMoreElements())
        {
            rds.reset();
            String key = (String) keys.nextElement();
            String value = (String) textCache.get(key);
            rds.writeString(key.trim());
            rds.writeString(value.trim());
            int result = RecordDataStream.saveRecord(updatedSettingsName, index, rds.toByteArray(), rds.size());
            if ((result <= -1))
            {
                saved = false;
                break;
            }
            index++;
        }
        return saved;
    }

    /**
     * Replaces textCache with the pairs in the updatedSettings store and writes each value into
     * its table slot through updateRows. Record order doesn't matter, since each record carries
     * its key. The store is opened without being created, so when it is absent the open throws and
     * textCache stays empty.
     */
    private synchronized void loadSettings()
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        RecordDataStream rds = null;
        textCache.clear();
        try
        {
            rs = RecordStore.openRecordStore(updatedSettingsName, false);
            int count = rs.getNumRecords();

            if ((count > 0))
            {
                re = rs.enumerateRecords(null, null, false);
                rds = new RecordDataStream();
                int index = 0;
                byte[] rec = null;
                while (re.hasNextElement())
                {
                    rec = null;
                    rec = rs.getRecord(re.nextRecordId());
                    if ((rec != null))
                    {
                        rds.setData(rec);
                        String key = rds.readString();
                        String value = rds.readString();
                        textCache.put(key, value);
                        updateRows(key, value);
                    }
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            rs = null;
            rds = null;
        }
    }

    // Names App, ImClient, SoundPlayer and MessengerManager use.
    public final void load(String prefix, String[] recordTable, String[] resources)
    {
        init(prefix, recordTable, resources);
    }

    public final void releaseImage(String resource)
    {
        removeObject(resource);
    }

    public final String getLabel(int n)
    {
        return getValue(n);
    }

    public final int configure(int n, int radix)
    {
        return getIntWithRadix(n, radix);
    }

    // Other names the callers use for the lookups above.
    public final String getString(int n)
    {
        return getValue(n);
    }

    public final int getColor(int n)
    {
        return getHexAt(n);
    }

    public final int getColor(String key)
    {
        return getHexByKey(key);
    }

    public final int getInt(int n, int radix)
    {
        return getIntWithRadix(n, radix);
    }

    /** A colour setting by key (hex), like getColor(String). */
    public final int getInt(String key)
    {
        return getHexByKey(key);
    }

    /** Same as getImage (the image cache under its resource name). */
    public final Image get(String resource)
    {
        return getImage(resource);
    }

    /**
     * Parses settings slot n in the given radix, as getInt(int, int) does.
     */
    public final int getText(int n, int radix)
    {
        return getIntWithRadix(n, radix);
    }

    public final int getIntByKey(int n, int radix)
    {
        return getIntWithRadix(n, radix);
    }

    public final String getLocalizedString(int n)
    {
        return getValue(n);
    }

    /** Settings value n (= getKey): AppContext2.loadAccounts reads service names, URLs and ids so. */
    public final String getText(int n)
    {
        return getKey(n);
    }

    public static String replace(String s, String replace, String replacement)
    {
        return replaceAll(s, replace, replacement);
    }

    /** A JAD/manifest property of the running MIDlet; null when absent. */
    public final String getProperty(String key)
    {
        return App.getMidlet() == null ? null : App.getMidlet().getAppProperty(key);
    }

    public final boolean isLimitedKeyboard()
    {
        return Dispatcher.isLimitedKeyboard();
    }

    public static void flush()
    {
        flushSettings();
    }

    public final Image loadImage(String resource)
    {
        return getImage(resource);
    }

    // Names the UI screens (ContactListScreen, GridPickerCanvas, HeaderView, MessagePanel,
    // TextInputScreen) use for the lookups above.
    public final int getInt(String key, int radix)
    {
        return getIntByKey(key, radix);
    }

    public final byte[] getBytes(String resource)
    {
        return loadBytes(resource);
    }

    /** Settings slot n as a number in the given radix (ContactListScreen reads its colours so). */
    public final int getImage(int n, int radix)
    {
        return getIntWithRadix(n, radix);
    }

    /** Stores a keyed value in the settings cache (written out by saveAll). */
    public final boolean save(String key, String value)
    {
        return setText(key, value);
    }

    /** Text line n (= getValue). */
    public final String get(int n)
    {
        return getValue(n);
    }

    /** Settings value n (= getKey). */
    public final String getEntry(int n)
    {
        return getKey(n);
    }

    /** Settings value by key (= getLocalizedFromKeys). */
    public final String getString(String key)
    {
        return getLocalizedFromKeys(key);
    }

    public final Image loadImage(String key, boolean reserve)
    {
        return getImageOrLoad(key, reserve);
    }

    /**
     * The keyed value as a decimal long; 0 when it is absent or not a number.
     */
    public final long getLongValue(String key)
    {
        long result = 0L;
        try
        {
            // A missing key makes getLocalizedFromKeys return null, so trim throws and the result
            // stays 0.
            result = Long.parseLong(getLocalizedFromKeys(key).trim());
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Drops every cached image and object; later lookups load them again.
     */
    public final void clearCache()
    {
        objectCache.clear();
        pendingImages.clear();
    }

    /**
     * Prints the message while the APPLICATIONLOGFLAG setting is on.
     */
    public final void log(String message)
    {
        // An absent or non-numeric flag gives -1, so logging stays off unless the setting parses
        // to 1 or more.
        if (getIntByKey("APPLICATIONLOGFLAG", 10) > 0)
        {
            System.out.println(message);
        }
    }

    /**
     * Sums the signed UTF-8 bytes of the text for resourceKey, so bytes of 0x80 and above
     * subtract: "Aé" gives 65 + (-61) + (-87) = -83. A missing key throws on null, and the sum
     * stays 0.
     */
    public final int checksum(String resourceKey)
    {
        int sum = 0;
        try
        {
            String lang = getLocalized(resourceKey);
            byte[] buff = lang.getBytes("UTF-8");
            for (int i = 0; i < buff.length; i++)
            {
                sum += buff[i];
            }
        }
        catch (Exception e)
        {
        }
        return sum;
    }
}
