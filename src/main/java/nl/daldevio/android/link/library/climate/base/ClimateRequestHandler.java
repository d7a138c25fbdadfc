/*
 * Each public method picks a device id, an HTTP method, a path under devices/{id}/, the JavaType
 * to read the answer as and an optional JSON body. It wraps these in a DeviceRequest, and add puts
 * that on CloudConnection's main queue, so setRequestQueue must have run first. Volley then hands
 * the parsed answer to the listener, or a network or parse failure to the error listener. Schedule
 * task types come from the device type through STATES and taskType, so a task's state is read as
 * that type's state class.
 */
package nl.daldevio.android.link.library.climate.base;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.databind.JavaType;

import org.joda.time.DateTimeZone;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.cleaner.timezone.response.TimeZoneResponse;
import nl.daldevio.android.link.library.climate.device.ClimateState;
import nl.daldevio.android.link.library.climate.device.DeviceSettings;
import nl.daldevio.android.link.library.climate.device.state.AirCoolerState;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;
import nl.daldevio.android.link.library.climate.device.state.FanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterState;
import nl.daldevio.android.link.library.climate.device.state.InfraredHeaterState;
import nl.daldevio.android.link.library.climate.device.state.PurifierState;
import nl.daldevio.android.link.library.climate.device.version.ClimateVersion;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.link.base.LinkJsonRequest;

/**
 * The calls on one device's API, which the device list names as its endpoint (the cloud's base URL when the
 * connection has none), on behalf of the connection's account:
 * devices/{identifier}/schedules[/{task id}], devices/{identifier}/timezone and devices/{identifier}/firmware.
 * A schedule task's state is read as the state of the device's type.
 */
public class ClimateRequestHandler {

    /**
     * Device type to the state class of its schedule tasks. taskType falls back to ClimateState
     * for any type not listed.
     */
    private static final Map<AuthGatewayTypeEnum, Class<? extends ClimateState>> STATES = new EnumMap<>(AuthGatewayTypeEnum.class);

    static {
        STATES.put(AuthGatewayTypeEnum.Fan, FanState.class);
        STATES.put(AuthGatewayTypeEnum.Heater, HeaterState.class);
        STATES.put(AuthGatewayTypeEnum.InfraredHeater, InfraredHeaterState.class);
        STATES.put(AuthGatewayTypeEnum.Dehumidifier, DehumidifierState.class);
        STATES.put(AuthGatewayTypeEnum.HeaterFan, HeaterFanState.class);
        STATES.put(AuthGatewayTypeEnum.Airconditioner, AirconditionerState.class);
        STATES.put(AuthGatewayTypeEnum.Purifier, PurifierState.class);
        STATES.put(AuthGatewayTypeEnum.AirCooler, AirCoolerState.class);
    }

    /**
     * Only this call takes the device from deviceId instead of the connection's identifier, while
     * credentials and endpoint still come from the connection. The answer is read as an array of
     * tasks whose state class follows type.
     */
    public static void getScheduleTasksAllDevices(String deviceId, AuthGatewayTypeEnum type, GatewayConnection connection, Response.Listener<ScheduleTaskModel[]> listener, Response.ErrorListener errorListener) {
        JavaType tasks = LibObjectMapper.getInstance().getTypeFactory().constructArrayType(taskType(type));
        add(new DeviceRequest<>(connection, deviceId, Request.Method.GET, "schedules", tasks, null, listener, errorListener));
    }

    public static void createScheduleTask(AuthGatewayTypeEnum type, GatewayConnection connection, ScheduleTaskModel task, Response.Listener<ScheduleTaskModel> listener, Response.ErrorListener errorListener) {
        add(new DeviceRequest<>(connection, connection.getIdentifier(), Request.Method.POST, "schedules", taskType(type), json(task), listener, errorListener));
    }

    public static void editScheduleTask(AuthGatewayTypeEnum type, GatewayConnection connection, ScheduleTaskModel task, Response.Listener<ScheduleTaskModel> listener, Response.ErrorListener errorListener) {
        // The task id is URI-encoded, so an id containing a slash or a space stays one path
        // segment.
        add(new DeviceRequest<>(connection, connection.getIdentifier(), Request.Method.PUT, "schedules/" + Uri.encode(task.getId()), taskType(type), json(task), listener, errorListener));
    }

    public static void deleteScheduleTask(AuthGatewayTypeEnum type, GatewayConnection connection, String taskId, Response.Listener listener, Response.ErrorListener errorListener) {
        add(new DeviceRequest<>(connection, connection.getIdentifier(), Request.Method.DELETE, "schedules/" + Uri.encode(taskId), type(Object.class), null, listener, errorListener));
    }

    public static void getTimezoneSettings(AuthGatewayTypeEnum type, GatewayConnection connection, Response.Listener<DeviceSettings> listener, Response.ErrorListener errorListener) {
        add(new DeviceRequest<>(connection, connection.getIdentifier(), Request.Method.GET, "timezone", type(DeviceSettings.class), null, listener, errorListener));
    }

    public static void setTimezoneSettings(AuthGatewayTypeEnum type, GatewayConnection connection, DateTimeZone timeZone, Response.Listener<TimeZoneResponse> listener, Response.ErrorListener errorListener) {
        // Only the zone's ID goes out, inside a DeviceSettings, for example "Europe/Amsterdam".
        // The answer's getTimeZone turns the ID back into a DateTimeZone.
        DeviceSettings settings = new DeviceSettings();
        settings.setTimezone(timeZone.getID());
        add(new DeviceRequest<>(connection, connection.getIdentifier(), Request.Method.PUT, "timezone", type(TimeZoneResponse.class), json(settings), listener, errorListener));
    }

    public static void getFirmwareVersion(AuthGatewayTypeEnum type, GatewayConnection connection, Response.Listener<ClimateVersion> listener, Response.ErrorListener errorListener) {
        add(new DeviceRequest<>(connection, connection.getIdentifier(), Request.Method.GET, "firmware", type(ClimateVersion.class), null, listener, errorListener));
    }

    private static JavaType taskType(AuthGatewayTypeEnum type) {
        // EnumMap.containsKey returns false for null, so both a null type and an unlisted type
        // yield ClimateState.
        Class<?> state = STATES.containsKey(type) ? STATES.get(type) : ClimateState.class;
        // For Heater this builds ScheduleTaskModel<HeaterState>, so the mapper reads the task's
        // state as HeaterState.
        return LibObjectMapper.getInstance().getTypeFactory().constructParametricType(ScheduleTaskModel.class, state);
    }

    private static JavaType type(Class<?> clazz) {
        return LibObjectMapper.getInstance().getTypeFactory().constructType(clazz);
    }

    private static String json(Object value) {
        try {
            return LibObjectMapper.getInstance().writeValueAsString(value);
        } catch (IOException e) {
            // A serialization failure is thrown unchecked from the public method before anything
            // is queued.
            throw new IllegalArgumentException(e);
        }
    }

    private static void add(Request<?> request) {
        // If no main queue was ever set, getRequestQueue returns null and this call throws a
        // NullPointerException.
        CloudConnection.getRequestQueue().addToRequestQueue(request);
    }

    /**
     * A request on the device's API, its answer read as the given type.
     */
    private static class DeviceRequest<T> extends LinkJsonRequest<T> {

        private final String baseUrl;
        private final JavaType type;

        @SuppressWarnings("unchecked")
        DeviceRequest(GatewayConnection connection, String deviceId, int method, String path, JavaType type, String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            // The base request gets only the raw class through an unchecked cast. The full
            // JavaType is kept in type for parseNetworkResponse. The path becomes devices/{encoded
            // id}/{path}.
            super(connection, method, "devices/" + Uri.encode(deviceId) + "/" + path, (Class<T>) type.getRawClass(), body, listener, errorListener);
            String endpoint = connection.getEndpoint();
            // An endpoint without a trailing slash gets one, so one ending in "api" becomes
            // "api/". With no endpoint, the cloud base URL is read once, here, so a later
            // setBaseUrl does not change requests already built.
            this.baseUrl = endpoint == null ? CloudConnection.getBaseUrl() : endpoint.endsWith("/") ? endpoint : endpoint + "/";
            this.type = type;
        }

        @Override
        public String getBaseUrl() {
            return baseUrl;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            // A missing or zero-length body skips Jackson, which throws on empty input, and goes
            // to the base parse.
            if (response.data == null || response.data.length == 0) {
                return super.parseNetworkResponse(response);
            }
            try {
                // Reading with the full JavaType keeps the element class of arrays and the state
                // class of ScheduleTaskModel, which the raw class alone does not carry.
                T result = LibObjectMapper.getInstance().readValue(response.data, type);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException e) {
                // A malformed body becomes a ParseError, which Volley hands to the error listener.
                return Response.error(new ParseError(e));
            }
        }
    }
}
