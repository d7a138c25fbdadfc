/*
 * Maps each notification action category to the string used in JSON and to the notification
 * actions it offers. Jackson writes a constant as its type string and reads one back through
 * fromString. fromString matches case-insensitively and falls back to None for unknown or null
 * input.
 */
package nl.daldevio.android.link.library.link.notification.base.action.category;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import nl.daldevio.android.link.library.link.notification.base.action.NotificationActionEnum;

public enum ActionCategoryEnum {

    AlarmInformHelpContacts("alarm_with_help_contacts", NotificationActionEnum.InformContactsAction, NotificationActionEnum.FalseAlarmAction),
    AutoSleepPostponeCancel("auto_sleep_postpone_cancel", NotificationActionEnum.AutoSleepPostpone, NotificationActionEnum.AutoSleepSkip),
    SecurityAlarmTurnOffAlertContactsHome("security_alarm_category", NotificationActionEnum.SecurityTurnOffAlarm, NotificationActionEnum.SecurityAlertEmergencyContacts),
    SecurityEntryDelayTurnOffAlertContactsHome("security_entry_delay_category", NotificationActionEnum.SecurityTurnOffAlarm, NotificationActionEnum.SecurityAlertEmergencyContacts),
    SecurityTamperedTurnOffAlertContacts("security_alarm_tampered_category", NotificationActionEnum.SecurityTurnOffAlarm, NotificationActionEnum.SecurityAlertEmergencyContacts),
    /**
     * None has no actions and keeps the empty array from the field initialiser.
     */
    None("none");

    private String type;
    private NotificationActionEnum[] actions = new NotificationActionEnum[0];

    ActionCategoryEnum(String type) {
        this.type = type;
    }

    ActionCategoryEnum(String type, NotificationActionEnum... actions) {
        this.type = type;
        this.actions = actions;
    }

    @JsonValue
    final String type() {
        return type;
    }

    @JsonCreator
    public static ActionCategoryEnum fromString(String val) {
        for(ActionCategoryEnum enumVal : values()) {
            if(enumVal.getType().equalsIgnoreCase(val)) {
                return enumVal;
            }
        }
        return None;
    }

    public String getType() {
        return type;
    }

    public NotificationActionEnum[] getActions() {
        return actions;
    }

    /**
     * Each enum constant exists once per process, so replacing the array here changes the actions
     * seen by every user of that constant. getActions likewise hands out the stored array itself.
     */
    public void setActions(NotificationActionEnum[] actions) {
        this.actions = actions;
    }
}
