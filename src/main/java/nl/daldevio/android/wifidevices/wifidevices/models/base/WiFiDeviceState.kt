package nl.daldevio.android.wifidevices.wifidevices.models.base

interface WiFiDeviceState {
    /**
     * Exact copy of this state.
     */
    fun clone(): WiFiDeviceState

    /**
     * Required for true equality.
     */
    override fun equals(other: Any?): Boolean
}
