package nl.daldevio.android.link.library.link.notification.base.action;

/**
 * An action offered on a push notification.
 */
public enum NotificationActionEnum {
    /**
     * valueOf and name() use these exact spellings, so renaming one changes them.
     */
    AutoSleepPostpone, AutoSleepSkip, FalseAlarmAction, InformContactsAction, SecurityAlertEmergencyContacts, SecurityTurnOffAlarm
}
