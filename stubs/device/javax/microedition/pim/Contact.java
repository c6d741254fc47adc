/*
 * Stand-in for a JSR-75 phone-book entry (javax.microedition.pim.Contact), which MicroEmulator's
 * jars don't have: each field holds a list of string or string-array values.
 */
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public class Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 107;
    public static final int TEL = 115;
    public static final int UID = 117;

    public static final int NAME_FAMILY = 0;
    public static final int NAME_GIVEN = 1;
    public static final int NAME_OTHER = 2;
    public static final int NAME_PREFIX = 3;
    public static final int NAME_SUFFIX = 4;

    public static final int ATTR_NONE = 0;

    private final Hashtable fields = new Hashtable();

    private Vector values(int field) {
        Vector v = (Vector) fields.get(new Integer(field));
        if (v == null) {
            v = new Vector();
            fields.put(new Integer(field), v);
        }
        return v;
    }

    public int countValues(int field) {
        Vector v = (Vector) fields.get(new Integer(field));
        return v == null ? 0 : v.size();
    }

    public String getString(int field, int index) {
        return (String) values(field).elementAt(index);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) values(field).elementAt(index);
    }

    /**
     * Always ATTR_NONE; JSR-75 returns the attributes stored with each value.
     */
    public int getAttributes(int field, int index) {
        values(field).elementAt(index);
        return ATTR_NONE;
    }

    /**
     * Accepts any field; JSR-75 throws IllegalArgumentException for a non-string field.
     */
    public void addString(int field, int attributes, String value) {
        values(field).addElement(value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        values(field).addElement(value);
    }
}
