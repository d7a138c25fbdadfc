/*
 * Pairs a WSMessage with an operation kind and a callback that takes a nullable response and a
 * nullable error.
 */
package nl.daldevio.android.wifidevices.websockets.models

class WSOperation(
    var type: OperationType,
    var obj: WSMessage,
    var callback: (WSResponse?, Throwable?) -> Unit
) {
    enum class OperationType {
        Subscribe,
        Unsubscribe,
        Send,
    }
}
