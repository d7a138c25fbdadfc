package nl.daldevio.android.wifidevices.websockets.enums

/**
 * This enum is used to indicate how to handle a websocket message that is not authenticated or not delivered.
 * @param Unauthenticated specify if a message may be sent unauthenticated by adding the enum value to the parameter list of the request initiator.
 * @param QueueWhenNotConnected specify if a message may be queued for later delivery when not connected.
 */
enum class WSSendOption {
    /**
     * A message sent without this option while not connected is not held for later delivery.
     */
    QueueWhenNotConnected,
    Unauthenticated,
}
