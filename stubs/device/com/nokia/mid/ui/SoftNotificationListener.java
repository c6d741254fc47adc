/*
 * Stand-in for the Nokia soft-notification listener (com.nokia.mid.ui.SoftNotificationListener),
 * which no served package has.
 */
package com.nokia.mid.ui;

public interface SoftNotificationListener {
    void notificationSelected(SoftNotification notification);

    void notificationDismissed(SoftNotification notification);
}
