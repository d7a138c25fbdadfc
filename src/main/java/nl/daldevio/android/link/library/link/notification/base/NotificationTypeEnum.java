package nl.daldevio.android.link.library.link.notification.base;

/**
 * The kind of a push notification.
 */
public enum NotificationTypeEnum {
}
