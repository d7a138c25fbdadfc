/*
 * Matches server responses to pending sends by message_id. The map is concurrent because
 * registration and responses can arrive on different threads.
 */
package nl.daldevio.android.wifidevices.websockets.helpers

import nl.daldevio.android.wifidevices.websockets.models.WSOperation
import nl.daldevio.android.wifidevices.websockets.models.WSResponse
import java.util.concurrent.ConcurrentHashMap

class WSResultHandler {
    private var operations: MutableMap<Int, WSOperation> = ConcurrentHashMap()

    internal fun register(operation: WSOperation) {
        operations[operation.obj.message_id] = operation
    }

    internal fun response(response: WSResponse? = null, error: Throwable? = null, sequence: Int): WSOperation? {
        // remove makes each callback fire at most once, and an unknown id invokes nothing and
        // returns null.
        val operation = operations.remove(sequence)
        operation?.callback?.invoke(response, error)
        return operation
    }
}
