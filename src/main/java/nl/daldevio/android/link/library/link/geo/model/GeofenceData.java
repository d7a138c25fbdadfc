/*
 * Holds one geofence's settings and last-event state, together with the cloud user, hashed
 * password and endpoint that events are reported with. It can be built from values, copied from
 * another instance or read from a JSONObject. toJSon writes the same keys back, so the object can
 * be stored and restored. shouldSendUpdateToLink uses lastEventIsEnter, lastTimeEventSent and
 * overrideShouldSendCheck to decide whether a new enter or exit event should be reported.
 */
package nl.daldevio.android.link.library.link.geo.model;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceData {

    private String cloudUser = "";
    private String hashedPassword = "";
    private String endPoint = "";

    private String linkName = "Link";
    private double latitude = 0;
    private double longitude = 0;
    private float radius = 0;
    private boolean isActive = false;
    private boolean showNotification = true;

    /**
     * Boxed so that null can mean no event has been recorded yet; shouldSendUpdateToLink treats
     * null as a reason to send.
     */
    private Boolean lastEventIsEnter;
    private DateTime lastTimeEventSent;
    private boolean overrideShouldSendCheck;

    /**
     * showNotification is not a parameter here, so it keeps its default of true.
     */
    public GeofenceData(String cloudUser, String hashedPassword, String endPoint, String linkName, double latitude, double longitude, float radius, boolean isActive, Boolean lastEventIsEnter, DateTime lastTimeEventSent, boolean overrideShouldSendCheck) {
        this.cloudUser = cloudUser;
        this.hashedPassword = hashedPassword;
        this.endPoint = endPoint;
        this.linkName = linkName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.isActive = isActive;
        this.lastEventIsEnter = lastEventIsEnter;
        this.lastTimeEventSent = lastTimeEventSent;
        this.overrideShouldSendCheck = overrideShouldSendCheck;
    }

    /**
     * With a null source, every field keeps its initial default. Fields are copied by reference,
     * so the DateTime instance is shared; Joda DateTime is immutable.
     */
    public GeofenceData(GeofenceData other) {
        if (other != null) {
            this.cloudUser = other.cloudUser;
            this.hashedPassword = other.hashedPassword;
            this.endPoint = other.endPoint;
            this.linkName = other.linkName;
            this.latitude = other.latitude;
            this.longitude = other.longitude;
            this.radius = other.radius;
            this.isActive = other.isActive;
            this.showNotification = other.showNotification;
            this.lastEventIsEnter = other.lastEventIsEnter;
            this.lastTimeEventSent = other.lastTimeEventSent;
            this.overrideShouldSendCheck = other.overrideShouldSendCheck;
        }
    }

    /**
     * cloudUser, hashedPassword, latitude, longitude, radius and isActive are required. If one is
     * missing, the JSONException is caught and printed, and every field read after it keeps its
     * default. linkName stays "Link" when absent. showNotification defaults to false here,
     * although the field initialiser gives true.
     */
    public GeofenceData(JSONObject json) {
        try {
            this.cloudUser = json.getString("cloudUser");
            this.hashedPassword = json.getString("hashedPassword");
            if(json.has("linkName")) {
                this.linkName = json.getString("linkName");
            }
            this.latitude = json.getDouble("latitude");
            this.longitude = json.getDouble("longitude");
            this.radius = (float) json.getDouble("radius");
            this.isActive = json.getBoolean("isActive");
            this.showNotification = json.optBoolean("showNotification", false);
            this.endPoint = json.optString("endPoint");
            // optBoolean returns false for a missing key, so after this constructor
            // lastEventIsEnter is never null.
            this.lastEventIsEnter = json.optBoolean("lastEventIsEnter");
            if (json.has("lastTimeEventSent")) {
                // Reads back the string form of the DateTime that toJSon stored under this key.
                this.lastTimeEventSent = DateTime.parse(json.optString("lastTimeEventSent"));
            }
            this.overrideShouldSendCheck = json.optBoolean("overrideShouldSendCheck", false);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Writes the keys the JSON constructor reads, so feeding the result back in restores the
     * fields. Returns null if a put throws JSONException, for example when latitude, longitude or
     * radius is NaN or infinite.
     */
    public JSONObject toJSon() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cloudUser", this.cloudUser);
            obj.put("hashedPassword", this.hashedPassword);
            obj.put("linkName", this.linkName);
            obj.put("latitude", this.latitude);
            obj.put("longitude", this.longitude);
            obj.put("radius", this.radius);
            obj.put("isActive", this.isActive);
            obj.put("showNotification", this.showNotification);
            obj.put("endPoint", this.endPoint);
            // With Android's org.json, putting a null value removes the key. A null
            // lastEventIsEnter or lastTimeEventSent is therefore left out of the object.
            obj.put("lastEventIsEnter", this.lastEventIsEnter);
            obj.put("lastTimeEventSent", this.lastTimeEventSent);
            obj.put("overrideShouldSendCheck", this.overrideShouldSendCheck);
            return obj;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    public String getCloudUser() {
        return cloudUser;
    }

    public void setCloudUser(String cloudUser) {
        this.cloudUser = cloudUser;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public void setHashedPassword(String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public Boolean getLastEventIsEnter() {
        return lastEventIsEnter;
    }

    public void setLastEventIsEnter(Boolean lastEventIsEnter) {
        this.lastEventIsEnter = lastEventIsEnter;
    }

    public DateTime getLastTimeEventSent() {
        return lastTimeEventSent;
    }

    public void setLastTimeEventSent(DateTime lastTimeEventSent) {
        this.lastTimeEventSent = lastTimeEventSent;
    }

    public boolean isOverrideShouldSendCheck() {
        return overrideShouldSendCheck;
    }

    public void setOverrideShouldSendCheck(boolean overrideShouldSendCheck) {
        this.overrideShouldSendCheck = overrideShouldSendCheck;
    }

    /**
     * Returns true when the override flag is set or nothing has been sent yet. It also returns
     * true when the last send is at least 60 whole minutes old, or when the stored direction
     * differs from fromLinkEvent. Example: a last send 45 minutes ago, with lastEventIsEnter true
     * and fromLinkEvent true, gives false. The same case at 60 minutes, or with fromLinkEvent
     * false, gives true. minutesBetween truncates, so 59.9 minutes counts as 59.
     */
    public boolean shouldSendUpdateToLink(Boolean fromLinkEvent) {
        //check less than 1 hour
        if(overrideShouldSendCheck ||
                (lastTimeEventSent == null ||
                Minutes.minutesBetween(lastTimeEventSent, DateTime.now()).getMinutes() >= 60
                || lastEventIsEnter == null || lastEventIsEnter != fromLinkEvent)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Leaves out hashedPassword, isActive, showNotification and the last-event fields.
        return "GeofenceData{" +
                "cloudUser='" + cloudUser + '\'' +
                ", endPoint='" + endPoint + '\'' +
                ", linkName='" + linkName + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                '}';
    }
}
