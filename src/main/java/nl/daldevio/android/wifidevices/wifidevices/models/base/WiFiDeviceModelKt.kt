/*
 * Converts devices to and from WiFiDeviceWSModel, the form used for JSON and patches.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.base

import com.fasterxml.jackson.databind.JsonNode
import com.flipkart.zjsonpatch.JsonPatch
import nl.daldevio.android.wifidevices.json.WiFiDeviceObjectMapper

fun <T: AbstractWiFiDevice<*>> T.patchedModel(patch: JsonNode): WiFiDeviceWSModel {
    val oldModel = WiFiDeviceWSModel(this)
    val mapper = WiFiDeviceObjectMapper
    val doc = mapper.valueToTree<JsonNode>(oldModel)
    // The patch is applied to the JSON tree of the current model, and the result is read back into
    // the same model class. The device itself is not changed here.
    val patchedJson = JsonPatch.apply(patch, doc, mapper.patchCompatibility)
    return mapper.treeToValue(patchedJson, oldModel.javaClass)
}

fun <T : AbstractWiFiDevice<*>> T.toModel(): WiFiDeviceWSModel {
    return WiFiDeviceWSModel(this)
}

fun <T : AbstractWiFiDevice<*>> T.toJson(): String {
    return WiFiDeviceWSModel(this).toJson()
}

/**
 * Copies the connection fields only; state and isDevelopmentDevice are left untouched.
 */
fun <T : AbstractWiFiDevice<*>> T.copyValuesFromModel(model: WiFiDeviceWSModel) {
    this.name = model.name
    this.model = model.model
    this.version = model.version
    this.isOnline = model.online
    this.wifiSSID = model.wifiSSID
    this.wifiStrength = model.wifiStrength
    this.externalInfo = model.externalInfo
}
