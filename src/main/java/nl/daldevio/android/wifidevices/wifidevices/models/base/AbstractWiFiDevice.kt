/*
 * Base model for a Wi-Fi device that holds its identity, state and connection fields, and runs the
 * edit-and-send cycle. A caller takes a copy with copy(), which also stores a snapshot, and edits
 * that copy. sendPatch then builds a JSON Patch from snapshot to current values and sends it over
 * the WebSocket. For development devices it instead stores the device in WiFiDeviceDataSource
 * after a delay. Incoming patches go through applyPatch. broadcastChanges compares with an older
 * instance and sends the local broadcasts that WiFiDeviceLiveData listens for.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.base

import android.content.Intent
import android.util.Log
import androidx.core.os.bundleOf
import com.fasterxml.jackson.databind.JsonNode
import nl.daldevio.android.shared.broadcast.sendLocalBroadcast
import nl.daldevio.android.shared.util.runDelayed
import nl.daldevio.android.wifidevices.json.WiFiDeviceObjectMapper
import nl.daldevio.android.wifidevices.websockets.WebSocketService
import nl.daldevio.android.wifidevices.websockets.models.WSPatch
import nl.daldevio.android.wifidevices.wifidevices.datasources.WiFiDeviceDataSource

abstract class AbstractWiFiDevice<StateType : WiFiDeviceState>(
    override val identifier: String,
    final override val type: WiFiDeviceType
) : WiFiDeviceInterface
{
    abstract override var state: StateType

    /// Must be overridden and changed to what your device supports.
    override val features: Set<WiFiDeviceFeature> = setOf()

    override var isOnline: Boolean = false
    override var model: String? = null
    override var version: String? = null
    override var name: String? = null
    override var wifiSSID: String? = null
    override var wifiStrength: Int? = null
    override var externalInfo: String? = null
    override var isDevelopmentDevice: Boolean = false


    // MARK: Class Methods

    internal fun copyInstance(): AbstractWiFiDevice<*> {
        // type.newInstance builds the concrete subclass, and the copy gets its own state through
        // clone(), so editing the copy's state leaves this instance alone.
        val device = type.newInstance(identifier, this.state.clone())
        device.name = name
        device.model = model
        device.version = version
        device.isOnline = isOnline
        device.isDevelopmentDevice = isDevelopmentDevice
        device.wifiSSID = wifiSSID
        device.wifiStrength = wifiStrength
        device.externalInfo = externalInfo
        return device
    }

    /// To be implemented in subclasses.
    open fun changesShouldTriggerSafetyWarning(): Boolean {
        // The base returns false, so no device asks for a warning unless a subclass overrides
        // this.
        return false
    }


    // MARK: Properties

    /**
     * Snapshot of the original device at time of `copy()` used to build patch message later on.
     */
    @Suppress("PropertyName")
    internal lateinit var snapshot: AbstractWiFiDevice<*>


    // MARK: - Websockets

    fun createPatch(): JsonNode {
        // snapshot is lateinit, so calling this on an instance not made by copy() throws
        // UninitializedPropertyAccessException.
        return createPatch(snapshot);
    }

    private fun createPatch(source: AbstractWiFiDevice<*>): JsonNode {
        // The diff runs from source to this, so applying it turns the snapshot's values into the
        // current ones. Only fields present in WiFiDeviceWSModel take part.
        return WiFiDeviceObjectMapper.createPatch(WiFiDeviceWSModel(source), WiFiDeviceWSModel(this))
    }

    fun applyPatch(patch: JsonNode) {
        // The patch is applied to this device's own model, so paths absent from the patch keep
        // their current values.
        val patched = patchedModel(patch)
        name = patched.name
        model = patched.model
        version = patched.version
        isOnline = patched.online
        wifiSSID = patched.wifiSSID
        wifiStrength = patched.wifiStrength
        externalInfo = patched.externalInfo

        @Suppress("UNCHECKED_CAST")
        state = patched.state as StateType
    }

    fun applyPatch(patch: String) {
        val node = WiFiDeviceObjectMapper.readTree(patch)
        return applyPatch(node)
    }

    override fun sendPatch(completion: ((Throwable?) -> Unit)?) {
        if (isDevelopmentDevice) {
            // Fake a network delay.
            runDelayed(500) {
                // Stores this whole instance rather than a diff.
                WiFiDeviceDataSource.updateDevice(this)
                finish(completion)
            }
        } else {
            val node = createPatch()
            // An empty patch array means nothing changed, so the completion runs at once with no
            // error and nothing is sent.
            if (node.count() == 0) {
                finish(completion)
                return
            }

            try {
                // instance!! throws when no service exists. The catch below reports that, or any
                // failure inside send, through finish.
                WebSocketService.instance!!.send(WSPatch(identifier, node)) { response, error ->
                    var errorCaught = error
                    if (errorCaught == null) {
                        // A transport error takes priority; otherwise any error carried in the
                        // response is reported.
                        errorCaught = response?.error
                    }

                    finish(completion, errorCaught)
                }
            } catch (err: Throwable) {
                finish(completion, err)
            }
        }
    }

    private fun finish(completion: ((Throwable?) -> Unit)?, error: Throwable? = null) {
        // An error is broadcast as errorCaught only when there is no completion. Each error
        // therefore reaches either the caller or broadcast listeners, never both.
        if (error != null && completion == null) {
            error.sendLocalBroadcast(errorCaught, bundleOf(EXTRA_DEVICE to identifier, EXTRA_ERROR to error))
        }

        completion?.let {
            completion(error)
        }
    }


    // MARK: - Subclass Utility Methods

    /**
     * Broadcasts changes based on a previous version of this device.
     */
    fun broadcastChanges(oldDevice: AbstractWiFiDevice<*>) {
        Log.d("WiFiDevice", "Device updated: $identifier -- $state")

        // Relies on WiFiDeviceState implementing equals.
        if (state != oldDevice.state) {
            broadcastChange(stateChanged)
        }

        // A change of name alone sends no settingsChanged.
        if (model != oldDevice.model || version != oldDevice.version) {
            broadcastChange(settingsChanged)
        }

        // Only a flip of isOnline sends reachable or unreachable.
        if (isOnline != oldDevice.isOnline) {
            if (isOnline) {
                broadcastChange(reachable)
            } else {
                broadcastChange(unreachable)
            }
        }

        // updated is sent on every call, even when nothing differs, and WiFiDeviceLiveData reloads
        // on it.
        broadcastChange(updated)
    }

    private fun broadcastChange(action: String): Boolean {
        val intent = Intent(action)
        intent.putExtra(EXTRA_DEVICE, identifier)
        return sendLocalBroadcast(intent)
    }


    // MARK: - Equatable

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbstractWiFiDevice<*>) return false
        // isDevelopmentDevice and features are not compared.
        if (identifier != other.identifier) return false
        if (type != other.type) return false
        if (state != other.state) return false
        if (isOnline != other.isOnline) return false
        if (model != other.model) return false
        if (version != other.version) return false
        if (name != other.name) return false
        if (wifiSSID != other.wifiSSID) return false
        if (wifiStrength != other.wifiStrength) return false
        if (externalInfo != other.externalInfo) return false
        return true
    }

    override fun hashCode(): Int {
        // Uses exactly the fields compared in equals, so equal devices get equal hashes.
        var result = identifier.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + isOnline.hashCode()
        result = 31 * result + (model?.hashCode() ?: 0)
        result = 31 * result + (version?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (wifiSSID?.hashCode() ?: 0)
        result = 31 * result + (wifiStrength?.hashCode() ?: 0)
        result = 31 * result + (externalInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Note: This may be overridden depending on the current type
        return "WiFiDevice[${javaClass.simpleName}](identifier=$identifier, type=$type, state=$state, isOnline=$isOnline, model=$model, version=$version, name=$name, wifiSSID=$wifiSSID, wifiStrength=$wifiStrength, externalInfo=$externalInfo)"
    }


    // MARK: - Intents

    companion object {
        const val EXTRA_DEVICE = "device"
        const val EXTRA_ERROR = "error"

        private const val intentPrefix = "wifi-devices.device"

        /**
         * Each action is the prefix plus a suffix, for example "wifi-devices.device.UPDATED".
         */
        const val errorCaught = "$intentPrefix.ERROR_CAUGHT"
        const val reachable = "$intentPrefix.REACHABLE"
        const val settingsChanged = "$intentPrefix.SETTINGS_CHANGED"
        const val stateChanged = "$intentPrefix.STATE_CHANGED"
        const val unreachable = "$intentPrefix.UNREACHABLE"
        const val updated = "$intentPrefix.UPDATED"
    }
}
