package nl.daldevio.android.link.library.cleaner.timezone.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTimeZone;

/**
 * The timezone that a device took, by its ID (such as "Europe/Amsterdam").
 */
public class TimeZoneResponse {

    @JsonProperty("timezone")
    private String timezone;

    @JsonIgnore
    public DateTimeZone getTimeZone() {
        // Joda throws IllegalArgumentException for an unknown ID and returns the default zone for
        // null.
        return DateTimeZone.forID(timezone);
    }
}
