/*
 * Ties a device identifier to a P1DongleState and registers both with the base device class under
 * the P1Dongle device type.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.p1dongle

import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType

class P1Dongle(override val identifier: String, override var state: P1DongleState) :
    AbstractWiFiDevice<P1DongleState>(identifier, WiFiDeviceType.P1Dongle)
