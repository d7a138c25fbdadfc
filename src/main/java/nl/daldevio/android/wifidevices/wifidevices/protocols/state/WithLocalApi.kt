/*
 * Device state trait carrying a nullable flag for local API use.
 */
package nl.daldevio.android.wifidevices.wifidevices.protocols.state

interface WithLocalApi {
    var localApi: Boolean?
}
