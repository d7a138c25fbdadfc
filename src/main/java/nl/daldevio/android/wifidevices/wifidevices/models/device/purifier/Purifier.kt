/*
 * Models an air purifier whose feature set depends on its model code. The model from the base
 * device is resolved to Small or Large, and only Large gets Lockable on top of Timer and Schedule.
 * The class also names the schedule state class, plus the timer step and timer ceiling that the
 * timer protocol reads.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

import kotlin.reflect.KClass

import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceFeature
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.protocols.LockableDevice
import nl.daldevio.android.wifidevices.wifidevices.protocols.ScheduleDevice
import nl.daldevio.android.wifidevices.wifidevices.protocols.TimerDevice

class Purifier(
    override val identifier: String,
    override var state: PurifierState
) :
    AbstractWiFiDevice<PurifierState>(identifier, WiFiDeviceType.Purifier), TimerDevice,
    ScheduleDevice<PurifierScheduleState>, LockableDevice {

    override val features: Set<WiFiDeviceFeature>
    override val scheduleState: KClass<PurifierScheduleState> = PurifierScheduleState::class
    override val timerStepInterval = 60
    /**
     * maxTimerValue is 24 times timerStepInterval, so the timer covers 24 steps of 60 counted from
     * zero.
     */
    override val maxTimerValue = 1440

    init {
        // A null model falls back to the Small code, so null gives Timer and Schedule, while
        // HWC-6089 gives Timer, Schedule and Lockable.
        features = when (Model.fromType(model ?: Model.Small.type)) {
            Model.Large -> setOf(
                WiFiDeviceFeature.Timer,
                WiFiDeviceFeature.Schedule,
                WiFiDeviceFeature.Lockable
            )

            else ->
                setOf(
                    WiFiDeviceFeature.Timer,
                    WiFiDeviceFeature.Schedule
                )
        }
    }

    /**
     * There are 2 purifier models. We refer to these as small and large. Small being HWC-6090 and Large being HWC-6089.
     */
    enum class Model(val type: String) {
        Small("HWC-6090"),
        Large("HWC-6089");

        companion object {
            fun fromType(type: String) : Model {
                // first throws NoSuchElementException when no constant matches, so any model code
                // other than the two listed makes construction fail.
                return values().first { it.type == type }
            }
        }
    }
}
