/*
 * Holds the fields of one push notification: ids, device name, localization keys, the raw data
 * Bundle, a separate notification Bundle and an action category. Public constants give the Bundle
 * key names for these values. The copy constructor duplicates a model field by field, and
 * bundleToJson turns any Bundle into a JSON string.
 */
package nl.daldevio.android.notification.library.request.base;

import android.os.Bundle;

import nl.daldevio.android.link.library.link.notification.base.NotificationTypeEnum;
import nl.daldevio.android.link.library.link.notification.base.action.category.ActionCategoryEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNotificationModel
{
    public static final String NOTIFICATION_ID_TAG = "id";
    /**
     * Key names under which notification values are carried in a Bundle; the "title-loc-arg.0" key
     * holds the first title argument.
     */
    public static final String OLD_LOCALIZED_KEY_BUNDLE_TAG = "loc-key";
    public static final String TITLE_KEY_BUNDLE_TAG = "title-loc-key";
    public static final String DEVICE_KEY_BUNDLE_TAG = "title-loc-arg.0";
    public static final String LINK_NAME_BUNDLE_TAG = "link-name";

    public static final String LINK_ID_BUNDLE_TAG = "identifier";

    public static final String CATEGORY_BUNDLE_TAG = "category";

    private static final String TAG = "NotificationModel";

    protected NotificationTypeEnum localizedKey;
    protected String id;
    protected String deviceId;
    protected String deviceName;
    protected String titleKey;
    protected String deviceKey;
    protected String actionKey;
    protected Bundle data;
    protected Bundle notificationBundle;
    protected ActionCategoryEnum actionCategoryEnum;

    /**
     * Only this constructor defaults the category to None; every other field starts as null.
     */
    public BaseNotificationModel( )
    {
        actionCategoryEnum = ActionCategoryEnum.None;
    }

    /**
     * Shallow copy: both Bundles are shared by reference, so changing data or notificationBundle
     * through the copy also changes the original. The category is copied as is, including a null
     * set on the source.
     */
    public BaseNotificationModel( BaseNotificationModel another)
    {
        localizedKey = another.localizedKey;
        id = another.id;
        deviceId = another.deviceId;
        deviceName = another.deviceName;
        titleKey = another.titleKey;
        deviceKey = another.deviceKey;
        actionKey = another.actionKey;
        data = another.data;
        notificationBundle = another.notificationBundle;
        actionCategoryEnum = another.actionCategoryEnum;
    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public Bundle getData()
    {
        return data;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId( String deviceId )
    {
        this.deviceId = deviceId;
    }

    public void setData( Bundle data )
    {
        this.data = data;
    }

    public NotificationTypeEnum getLocalizedKey()
    {
        return localizedKey;
    }

    public void setLocalizedKey( NotificationTypeEnum localizedKey )
    {
        this.localizedKey = localizedKey;
    }

    public String getActionKey()
    {
        return actionKey;
    }

    public void setActionKey( String actionKey )
    {
        this.actionKey = actionKey;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName( String deviceName )
    {
        this.deviceName = deviceName;
    }

    public String getTitleKey()
    {
        return titleKey;
    }

    public void setTitleKey( String titleKey )
    {
        this.titleKey = titleKey;
    }

    public String getDeviceKey()
    {
        return deviceKey;
    }

    public void setDeviceKey( String deviceKey )
    {
        this.deviceKey = deviceKey;
    }

    public ActionCategoryEnum getActionCategoryEnum()
    {
        return actionCategoryEnum;
    }

    public void setActionCategoryEnum( ActionCategoryEnum actionCategoryEnum )
    {
        this.actionCategoryEnum = actionCategoryEnum;
    }

    public Bundle getNotificationBundle()
    {
        return notificationBundle;
    }

    public void setNotificationBundle( Bundle notificationBundle )
    {
        this.notificationBundle = notificationBundle;
    }

    @Override
    public String toString()
    {
        // Lists every field. The enum is read through its getter, so a subclass overriding
        // getLocalizedKey changes what is printed. Bundles print through their own toString.
        return "NotificationModel{" +
                "localizedKey=" + getLocalizedKey() +
                ", id='" + id + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", titleKey='" + titleKey + '\'' +
                ", deviceKey='" + deviceKey + '\'' +
                ", actionKey='" + actionKey + '\'' +
                ", data=" + data +
                ", notificationBundle=" + notificationBundle +
                ", actionCategoryEnum=" + actionCategoryEnum +
                '}';
    }


    /**
     * Copies each top-level key and value of the bundle into a JSONObject and returns its text.
     * Example: a bundle with id "7" and count 2 gives {"id":"7","count":2}, in no guaranteed key
     * order. A null bundle throws at keySet.
     */
    public String bundleToJson( Bundle bundle )
    {
        JSONObject jsonObject = new JSONObject();
        for ( String key : bundle.keySet() )
        {
            try
            {
                // A null value removes the key instead of storing it. A value that put rejects,
                // such as a NaN or infinite double, makes the catch skip that key silently, so the
                // output can hold fewer keys than the bundle.
                jsonObject.put( key, bundle.get( key ) );
            }
            catch ( JSONException e )
            {
            }
        }
        return jsonObject.toString();
    }

}
