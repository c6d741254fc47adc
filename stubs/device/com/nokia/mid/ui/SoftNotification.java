/*
 * Stand-in for the Nokia soft-notification API (com.nokia.mid.ui.SoftNotification), which no
 * served package has. It keeps the last posted text and image so a caller can see what a real
 * device would show; posting shows nothing. Only the members the project calls.
 */
package com.nokia.mid.ui;

public class SoftNotification {
    private SoftNotificationListener listener;
    private String primaryText;
    private String secondaryText;
    private byte[] image;
    private boolean posted;

    public static SoftNotification newInstance() {
        return new SoftNotification();
    }

    public void setListener(SoftNotificationListener listener) {
        this.listener = listener;
    }

    public void setText(String primary, String secondary) {
        primaryText = primary;
        secondaryText = secondary;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    /**
     * Posting here never fails; the Nokia post can throw SoftNotificationException.
     */
    public void post() {
        posted = true;
    }

    public void remove() {
        posted = false;
    }

    /** What the phone would do when the user opens the notification. */
    public void select() {
        if (listener != null) {
            listener.notificationSelected(this);
        }
    }

    /** What the phone would do when the user dismisses the notification. */
    public void dismiss() {
        posted = false;
        if (listener != null) {
            listener.notificationDismissed(this);
        }
    }

    public boolean isPosted() {
        return posted;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public byte[] getImage() {
        return image;
    }
}
