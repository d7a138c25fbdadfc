/*
 * Sets up one shared Jackson mapper that reads device state objects polymorphically, and diffs and
 * patches them with zjsonpatch. The init block registers each WiFiDeviceType's state class under
 * the type's jsonValue, then turns off failing on unknown properties. createPatch diffs two
 * objects' trees into a JSON Patch. applyPatch applies a patch to the target's tree and reads the
 * result back. The two Boolean properties change this singleton's own configuration, so each
 * change applies to every caller.
 */
package nl.daldevio.android.wifidevices.json

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.jsontype.NamedType
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.flipkart.zjsonpatch.CompatibilityFlags
import com.flipkart.zjsonpatch.JsonDiff
import com.flipkart.zjsonpatch.JsonPatch
import java.util.EnumSet
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler.AirCoolerState
import nl.daldevio.android.wifidevices.wifidevices.models.device.dehumidifier.DehumidifierState
import nl.daldevio.android.wifidevices.wifidevices.models.device.energymeter.EnergyMeterState
import nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket.EnergySocketState
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterState
import nl.daldevio.android.wifidevices.wifidevices.models.device.p1dongle.P1DongleState
import nl.daldevio.android.wifidevices.wifidevices.models.device.purifier.PurifierState
import nl.daldevio.android.wifidevices.wifidevices.models.device.socket.SocketState

/**
 * Shared Jackson object mapper for WiFi device states; use this instance instead of creating one.
 */
object WiFiDeviceObjectMapper : ObjectMapper() {

  /**
   * With this flag, a replace operation whose path is absent from the target tree does not make
   * the patch fail.
   */
  internal val patchCompatibility = EnumSet.of(CompatibilityFlags.ALLOW_MISSING_TARGET_OBJECT_ON_REPLACE)

  init {
    registerKotlinModule()

    // Register the state class of every device type under its JSON name
    WiFiDeviceType.values().forEach {
      // Because this when is used as an expression with no else branch, it must cover every enum
      // constant, so a new device type won't compile until it is mapped here.
      val type = when (it) {
        WiFiDeviceType.Heater -> HeaterState::class.java
        WiFiDeviceType.Dehumidifier -> DehumidifierState::class.java
        WiFiDeviceType.Purifier -> PurifierState::class.java
        WiFiDeviceType.AirCooler -> AirCoolerState::class.java
        WiFiDeviceType.P1Dongle -> P1DongleState::class.java
        WiFiDeviceType.EnergyMeter -> EnergyMeterState::class.java
        WiFiDeviceType.Socket -> SocketState::class.java
        WiFiDeviceType.EnergySocket -> EnergySocketState::class.java
      }

      registerSubtypes(NamedType(type, it.jsonValue))
    }

    // Unknown JSON fields are skipped by default instead of raising an exception.
    disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
  }

  var failOnUnknownProperties: Boolean
    get() = isEnabled(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    set(state) {
      configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, state)
    }

  var prettyPrint: Boolean
    get() = isEnabled(SerializationFeature.INDENT_OUTPUT)
    set(state) {
      configure(SerializationFeature.INDENT_OUTPUT, state)
    }

  /**
   * For example, {"power":false} to {"power":true} gives
   * [{"op":"replace","path":"/power","value":true}].
   */
  internal fun createPatch(source: Any, target: Any): JsonNode {
    return JsonDiff.asJson(valueToTree(source), valueToTree(target))
  }

  @Throws(JsonProcessingException::class)
  internal fun <T : Any> applyPatch(target: T, patch: String): T {
    val patchNode = readTree(patch)
    // The target itself is left unchanged; a new instance of its runtime class is built from the
    // patched tree.
    return treeToValue(
        JsonPatch.apply(patchNode, valueToTree(target), patchCompatibility),
        target.javaClass)
  }

  @Throws(JsonProcessingException::class)
  internal fun <T : Any> applyPatch(target: T, patch: JsonNode): T {
    return treeToValue(
        JsonPatch.apply(patch, valueToTree(target), patchCompatibility),
        target.javaClass)
  }

}
