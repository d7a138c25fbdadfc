/*
 * Optional callback type that receives a possibly null Error.
 */
package nl.daldevio.android.wifidevices.wifidevices.protocols

typealias Completion = ((Error?) -> Unit)?
