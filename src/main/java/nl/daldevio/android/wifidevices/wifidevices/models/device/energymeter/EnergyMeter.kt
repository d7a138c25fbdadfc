/*
 * An energy meter Wi-Fi device: it passes its identifier and its replaceable EnergyMeterState to
 * AbstractWiFiDevice, tagged with the EnergyMeter type.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.energymeter

import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType

class EnergyMeter(
    override val identifier: String,
    override var state: EnergyMeterState
) : AbstractWiFiDevice<EnergyMeterState>(identifier, type = WiFiDeviceType.EnergyMeter)
