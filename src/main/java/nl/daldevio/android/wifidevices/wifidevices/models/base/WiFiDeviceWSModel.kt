package nl.daldevio.android.wifidevices.wifidevices.models.base

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.core.JsonProcessingException

import nl.daldevio.android.wifidevices.json.WiFiDeviceObjectMapper
import nl.daldevio.android.wifidevices.websockets.models.WSData

/**
 * ===>  NOTE: Please use AbstractWiFiDevice to manage devices in your app. Almost all properties of this class are owned by it.
 *
 * This class is purposed to parse JSON data from websockets. It reflects structure of WebSockets data.
 *
 * "device" field is mapped to "identifier".
 */
data class WiFiDeviceWSModel(

    var type: String,

    @JsonProperty("device")
    var identifier: String,

    var name: String?,

    var online: Boolean,

    var model: String?,

    var version: String?,

    @JsonProperty("wifi_ssid")
    var wifiSSID: String?,

    @JsonProperty("wifi_strength")
    var wifiStrength: Int?,

    @JsonProperty("external_info")
    var externalInfo: String?,

    @JsonTypeInfo(include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type", use = JsonTypeInfo.Id.NAME)  //Use values of 'type' field in json data to determine state object for this device class.
    var state: WiFiDeviceState?
) {

    /**
     * Uses jsonValue rather than the enum name, so withJsonName in toDevice maps it back to the
     * same type.
     */
    constructor(device: AbstractWiFiDevice<*>) : this(
        type = device.type.jsonValue,
        identifier = device.identifier,
        name = device.name,
        online = device.isOnline,
        model = device.model,
        version = device.version,
        wifiSSID = device.wifiSSID,
        wifiStrength = device.wifiStrength,
        externalInfo = device.externalInfo,
        state = device.state
    )

    /**
     * Create device model object using current state of this WiFiDeviceWSModel object.
     */
    inline fun <reified T: AbstractWiFiDevice<*>> toDevice(): T {
        // An unrecognised type makes the chain null and the cast to non-null T throws. A T that
        // differs from the resolved device class throws ClassCastException. A null state gets a
        // default state from newInstance.
        return WiFiDeviceType.withJsonName(type)?.run { newInstance(identifier, state) }
        ?.apply {
            // Set after construction because the constructor takes only identifier and state.
            name = this@WiFiDeviceWSModel.name
            model = this@WiFiDeviceWSModel.model
            version = this@WiFiDeviceWSModel.version
            isOnline = this@WiFiDeviceWSModel.online
            wifiSSID = this@WiFiDeviceWSModel.wifiSSID
            wifiStrength = this@WiFiDeviceWSModel.wifiStrength
            externalInfo = this@WiFiDeviceWSModel.externalInfo
        } as T
    }

    /**
     * Declared so Java callers see the Jackson exception as checked.
     */
    @Throws(JsonProcessingException::class)
    fun toJson(): String = WiFiDeviceObjectMapper.writeValueAsString(this)

    companion object {

        /**
         * Creates instance of WiFiDeviceWSModel using given json data.
         */
        @Throws(JsonProcessingException::class)
        fun fromJson(json: String): WiFiDeviceWSModel = WiFiDeviceObjectMapper.treeToValue(WiFiDeviceObjectMapper.readTree(json), WiFiDeviceWSModel::class.java)

        // Takes an already parsed tree, so nothing is parsed twice. Deserialization matches
        // fromJson, which also goes through treeToValue.
        @Throws(JsonProcessingException::class)
        fun fromWSData(data: WSData): WiFiDeviceWSModel = WiFiDeviceObjectMapper.treeToValue(data.json, WiFiDeviceWSModel::class.java)
    }
}
