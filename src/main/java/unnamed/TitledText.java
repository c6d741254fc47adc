/*
 * Holds a title, subtitle, footer and a growing list of entry strings; getDisplayText and getName
 * build one label from the title and subtitle only.
 */
package unnamed;

import java.util.Vector;

public final class TitledText {
    
    public String title;
    public String subtitle;
    public Vector entries = new Vector();
    public String footer;

    /**
     * Appends without checking for duplicates or null, and always returns true.
     */
    public final boolean addEntry(String item) {
        entries.addElement(item);
        return true;
    }

    public final String getDisplayText() {
        // A title or subtitle that is blank after trimming counts as absent; with title "A" and
        // subtitle "B" the result is "A B", and with no usable title the subtitle is returned as
        // is, even if null or blank.
        if (title != null && title.trim().length() != 0) {
            if (subtitle != null && subtitle.trim().length() != 0) {
                StringBuffer displayText = new StringBuffer().append(title).append(" ").append(subtitle);
                return displayText.toString();
            } else return title;
        } else return subtitle;
    }

    /** The name the phone-contact list shows (= getDisplayText()). */
    public final String getName() {
        return getDisplayText();
    }

}
