package nl.daldevio.android.wifidevices.wifidevices.datasources

import android.content.Intent
import android.util.Log

import nl.daldevio.android.shared.broadcast.sendLocalBroadcast
import nl.daldevio.android.wifidevices.websockets.WebSocketService
import nl.daldevio.android.wifidevices.websockets.helpers.WSBroadcast
import nl.daldevio.android.wifidevices.websockets.models.WSData
import nl.daldevio.android.wifidevices.websockets.models.WSMessage
import nl.daldevio.android.wifidevices.websockets.models.WSResponse
import nl.daldevio.android.wifidevices.websockets.models.WSResponseStatus
import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceWSModel
import nl.daldevio.android.wifidevices.wifidevices.models.base.newInstance

private const val TAG = "DeviceDataSource"

/**
 * Datasource for WiFi Devices. Provides methods to get one or more Devices (optionally filtered on Type),
 * add Devices, update Devices (by passing a replacement Device with correct Identifier), remove Devices and
 * retrieve counts.
 *
 * The Datasource is a singleton, and thread-safe.
 *
 * It will fire Broadcast events for Devices added and removed.
 *
 */
object WiFiDeviceDataSource {
    /**
     * Keep the current list of devices in an array
     */
    private val array: MutableList<AbstractWiFiDevice<*>> = mutableListOf()

    private val developmentDevices: MutableList<String> = mutableListOf()

    /**
     * Which types of Devices should we accept? Devices of other types are removed from the array
     * when this is set.
     *
     * This defaults to all supported devices.
     */
    var validTypes: Set<WiFiDeviceType> = WiFiDeviceType.values().toSet()
        set(types) {
            field = types
            // Changing the accepted types also drops stored devices that no longer match. Devices
            // added later are not checked against this set.
            array.removeAll { !types.contains(it.type) }
        }

    /**
     * Actions for [WiFiDeviceDataSource] will have this prefix.
     */
    const val intentPrefix = "wifi-devices.device-data-source"

    /**
     * Broadcast intent for when a Device has been added. Supplies the Identifier of the added
     * Device in the "device" extra field.
     */
    const val deviceAdded = "$intentPrefix.DEVICE_ADDED"

    /**
     * Broadcast intent for when a Device has been removed. Supplies the Identifier of the removed
     * Device in the "device" extra field.
     */
    const val deviceRemoved = "$intentPrefix.DEVICE_REMOVED"

    /**
     * Broadcast intent for when the DataSource has been initialized.
     */
    const val finishedInitialMapping = "$intentPrefix.FINISHED_INITIALIZATION"

    init {
        // These callbacks are registered on first access to the object, so messages arriving
        // before then are not handled here.
        WSBroadcast.onMessageReceived(Receiver::onMessageReceived)
        WSBroadcast.onSubscriptionFailed(Receiver::onSubscriptionFailed)
        WSBroadcast.onPatchReceived(Receiver::onDevicePatchReceived)
    }

    /**
     * Initialize the array from a list of Devices. This removes the current Array
     * contents.
     *
     * An optional array of development-mode Devices can be provided that can be used
     * to inject development devices.
     */
    fun initialMapFrom(
        devices: List<AbstractWiFiDevice<*>>,
        developmentDevices: List<AbstractWiFiDevice<*>> = emptyList(),
        completion: (() -> Unit)? = null
    ) {
        synchronized(this.array) {
            this.array.clear()
            this.developmentDevices.clear()

            // Devices whose type is not in validTypes are dropped here, so the list never holds
            // types outside that set.
            devices.filter { validTypes.contains(it.type) }.forEach {
                val device = it.copyInstance()
                // The stored device carries a snapshot copy of itself, taken before anyone can
                // change it.
                device.snapshot = it.copyInstance()
                this.array.add(device)
            }

            addDevelopmentDevices(developmentDevices)
        }

        // Notify data source was initialized.
        sendLocalBroadcast(Intent(finishedInitialMapping))

        // The completion runs after the broadcast has been sent.
        completion?.invoke()
    }

    /**
     * Reset the Datasource. Unsubscribes and removes all instantiated Devices.
     */
    fun reset() {
        unsubscribeAll()

        synchronized(this.array) {
            this.array.clear()
        }
    }

    /**
     * Is this a development device?
     */
    fun isDevelopmentDevice(identifier: String): Boolean {
        return developmentDevices.contains(identifier)
    }

    /**
     * Add development devices to the current device array.
     */
    fun addDevelopmentDevices(devices: List<AbstractWiFiDevice<*>>) {
        synchronized(this.array) {
            // Every given device must carry the development flag.
            devices.firstOrNull { !it.isDevelopmentDevice }?.let {
                throw IllegalStateException("Development device ${it.identifier} does not have 'isDevelopmentDevice' flag set!")
            }

            val array = devices.map {
                val copy = it.copyInstance()
                copy.snapshot = it.copyInstance()
                copy
            }

            this.array.addAll(array)
            // The identifiers are recorded so isDevelopmentDevice can answer without searching the
            // device list.
            this.developmentDevices.addAll(devices.map { it.identifier })
        }
    }

    /**
     * Return the current array of Devices. Optionally provide a DeviceType to filter the list
     * of Devices to Devices of that Type.
     */
    fun devices(type: WiFiDeviceType? = null): List<AbstractWiFiDevice<*>> {
        return synchronized(this.array) {
            // Each result is a fresh copy with its own snapshot, so changing a returned device
            // never changes the stored one.
            array.filter { type == null || it.type == type }.map {
                val copy = it.copyInstance()
                copy.snapshot = it.copyInstance()
                copy
            }.toList()
        }
    }

    /**
     * Retrieve a Device with an Identifier from the current array. Returns null if there is no Device with that
     * Identifier in the array.
     */
    fun device(identifier: String): AbstractWiFiDevice<*>? {
        return synchronized(this.array) {
            // This returns a copy. Callers must pass changes back through updateDevice for them to
            // take effect.
            array.firstOrNull { it.identifier == identifier }?.let {
                val copy = it.copyInstance()
                copy.snapshot = it.copyInstance()
                copy
            }
        }
    }

    /**
     * Remove Device from the WiFi Device array.
     */
    fun removeDevice(device: AbstractWiFiDevice<*>) {
        removeDevice(device.identifier)
    }

    /**
     * Remove Device from the WiFi Device array.
     */
    fun removeDevice(identifier: String) {
        synchronized(this.array) {
            array.removeAll {
                it.identifier == identifier
            }
        }

        // This broadcast is sent even when no device had that identifier.
        sendLocalBroadcast(Intent(deviceRemoved).apply {
            putExtra("device", identifier)
        })
    }

    /**
     * Update a Device with Identifier from the current array, replacing it with the same device.
     * Finds an existing Device with the same Identifier (if any) and inserts the provided Device into the array
     * instead.
     * If an existing device is found, will send out Change broadcast.
     */
    fun updateDevice(device: AbstractWiFiDevice<*>) {
        synchronized(this.array) {
            val existing = array.firstOrNull { it.identifier == device.identifier }
            // The old entry is removed and the copy is appended, so an updated device moves to the
            // end of the list.
            existing?.let { array.remove(it) }
            val copy = device.copyInstance()
            copy.snapshot = device.copyInstance()
            array.add(copy)

            // The previous device leaves the lock as the block's result, so listeners are notified
            // outside the lock, and only when a device was replaced.
            existing
        }?.let {
            // The incoming device is compared against the one it replaced.
            device.broadcastChanges(it)
        }
    }

    /**
     * Add a Device to the WiFi Device array.
     * If device is already added, will update it with the new given one.
     */
    fun addDevice(device: AbstractWiFiDevice<*>) {
        // The added broadcast is sent even when this only replaced an existing device.
        updateDevice(device)

        sendLocalBroadcast(Intent(deviceAdded).apply {
            putExtra("device", device.identifier)
        })
    }

    /**
     * Returns the current device count.
     */
    val count get() = synchronized(this.array) { array.size }

    /**
     * Subscribe to changes for all devices in the array.
     */
    fun subscribeAll(): List<Boolean> {
        // Development devices are never subscribed. This throws if no WebSocketService instance
        // exists, whereas unsubscribeAll yields a null entry in that case.
        return array.filter { !it.isDevelopmentDevice }.map { WebSocketService.instance!!.subscribe(it.identifier) }
    }

    /**
     * Stop Subscription to changes for all devices in the array.
     */
    fun unsubscribeAll(): List<Boolean?> {
        return array.filter { !it.isDevelopmentDevice }.map { WebSocketService.instance?.unsubscribe(it.identifier) }
    }

    /**
     * Receiving Messages from the WebSocketClient and updating the existing Devices accordingly.
     */
    object Receiver {
        /**
         * Handle Messages from the server and update the appropiate Device.
         */
        fun onMessageReceived(message: WSMessage) {
            (message as? WSData)?.let { data ->
                data.type.takeIf {
                    // Messages of unknown type are ignored before any parsing is attempted.
                    WiFiDeviceType.withJsonName(it) != null
                }?.let {
                    try {
                        val model: WiFiDeviceWSModel = WiFiDeviceWSModel.fromWSData(data)
                        val type = WiFiDeviceType.withJsonName(model.type)

                        // If the type cannot be resolved, the null result fails the AbstractWiFiDevice
                        // cast below. The catch then logs it, and no update happens.
                        val device = type?.let { it.newInstance(model.identifier, model.state) }?.apply {
                            name = model.name
                            this.model = model.model
                            version = model.version
                            isOnline = model.online
                            wifiSSID = model.wifiSSID
                            wifiStrength = model.wifiStrength
                            externalInfo = model.externalInfo
                        } as AbstractWiFiDevice<*>

                        // A device received for the first time is inserted here without an added
                        // broadcast.
                        updateDevice(device)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to update a device with JSON:\n   ${data.json}\n  ${e.message}")
                    }
                }
            }
        }

        /**
         * Handle subscription failures.
         * On a "403" response the device is removed.
         */
        fun onSubscriptionFailed(identifier: String, response: WSResponse?, error: Throwable?) {
            // Only a 403 removes the device. Other failures are only logged.
            if (response?.status == WSResponseStatus.accessForbiddenError) {
                Log.w(TAG, "Access to $identifier rejected; removing device...")
                removeDevice(identifier)
            }

            // The error is logged whether or not the device was removed.
            error?.let {
                Log.e(TAG, "Subscription failed: ${it.message}")
            }
        }

        /**
         * Handle incoming patches.
         */
        fun onDevicePatchReceived(identifier: String, patch: String) {
            // The patch is applied to a copy. If it fails, the stored device stays untouched.
            val device = device(identifier)

            if (device != null) {
                runCatching {
                    device.applyPatch(patch)
                }.onSuccess {
                    // The patched copy replaces the stored device, which triggers the change
                    // broadcast against the old state.
                    updateDevice(device)
                }.onFailure {
                    Log.e(TAG, "Failed to apply JSON patch to $identifier: $patch: ${it.message}")
                }
            } else {
                Log.e(TAG, "Received invalid device identifier in patch: $identifier")
            }
        }
    }
}
