package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Keeps its own label, type and priority; the getters report these fields.
 */
public final class MenuCommand extends Command {
    public String label;
    public String longLabel;
    public int type;
    public int priority;
    public boolean important;
    public boolean visible = false;
    /** CommandMenu draws a separator line above this row. */
    public boolean separatorAbove = false;
    public boolean selected = false;
    public boolean disabled = false;
    /** A number the command stands for (the presence code of a status command). */
    public int code;
    /** CommandMenu shows the row as a header that cannot be chosen. */
    public boolean header = false;
    /** The label under a second name; follows setLabel. */
    public String text;
    public MenuCommand(String label, int type, int priority) {
        super(label, null, type, priority);
        this.label = label;
        this.text = label;
        this.type = type;
        this.priority = priority;
    }

    public final int getCommandType() {
        return type;
    }

    public final String getLabel() {
        return label;
    }

    public final String getLongLabel() {
        return longLabel;
    }
    
    public final int getPriority() {
        return priority;
    }

    public final void setLabel(String newLabel) {
        // Null is ignored, keeping the current label.
        if (newLabel != null) {
            label = newLabel;
            text = newLabel;
        }
    }

    /** = setLabel(text) (ConversationItem's name). */
    public final void setText(String text) {
        setLabel(text);
    }

    /**
     * The Clear command: the input field selected on the current screen is emptied (the login
     * form's Clear).
     */
    public static void clearInput() {
        Object target = App.getInstance().navigator.currentTarget;
        if (target instanceof ItemMenuScreen) {
            MenuItem item = ((ItemMenuScreen) target).selectedItem;
            if (item instanceof InputField) {
                ((InputField) item).clearText();
            }
        }
    }
}
