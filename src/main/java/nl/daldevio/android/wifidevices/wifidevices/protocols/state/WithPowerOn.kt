/*
 * A mutable power flag; unlike the lock and timer traits, it doesn't extend WiFiDeviceState.
 */
package nl.daldevio.android.wifidevices.wifidevices.protocols.state

interface WithPowerOn {
    var powerOn: Boolean
}
