/*
 * Client-side schedule task that converts to and from the ScheduleTaskDataModel transfer object.
 * WiFiDeviceObjectMapper turns the typed state M into a JSON tree on the way out and parses it
 * back on the way in. fromModel overwrites name, on, off and days only when the model has values
 * for them, so absent fields keep their current values. save passes the whole task to its device.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.schedule

import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

import nl.daldevio.android.shared.date.Weekday
import nl.daldevio.android.wifidevices.json.WiFiDeviceObjectMapper
import nl.daldevio.android.wifidevices.wifidevices.protocols.ScheduleDevice

/**
 * This model is what is used by clients.
 *
 * It is based on a [ScheduleTaskDataModel]
 */
open class ScheduleTask<M : ScheduleStateModel>(private val model: KClass<M>, private val device: ScheduleDevice<M>) {

    /**
     * Not copied by toModel or fromModel and not used in equals or hashCode.
     */
    var deviceId: String? = null

    var id: String? = null
    var name: String = ""
    var on = ScheduleTaskEvent()
    var off = ScheduleTaskEvent()
    var days: List<Weekday> = mutableListOf()
    /**
     * Built by reflection through M's no-argument constructor, so any M without one makes
     * construction throw.
     */
    var state: M = model.createInstance()


    /**
     * Forwards request to [device] for saving the state of the task
     */
    suspend fun save() = device.saveTask(this)


    /**
     * Assigns values from [task] object to `this`.
     *
     * Will null check `name`, `on`, `off` and `days`
     */
    fun fromModel(task: ScheduleTaskDataModel) {
        // Unlike the fields below, id is copied even when null, so a model without an id clears
        // this task's id.
        this.id = task.id
        task.name?.let {
            this.name = it
        }
        task.on?.let {
            this.on = it
        }
        task.off?.let {
            this.off = it
        }
        task.days?.let {
            this.days = it
        }
        // state is always replaced by a value that is re-parsed from the model's JSON tree, using
        // the class passed as model.
        this.state = WiFiDeviceObjectMapper.treeToValue(task.jsonState, model.java)
    }


    /**
     * Converts `this` to a [ScheduleTaskDataModel] object.
     */
    fun toModel(): ScheduleTaskDataModel {
        return ScheduleTaskDataModel().also {
            it.id = this.id
            it.name = this.name
            it.on = this.on
            it.off = this.off
            it.days = this.days
            it.jsonState = WiFiDeviceObjectMapper.valueToTree(this.state)
        }
    }


    override fun toString(): String {
        return "(id=$id, name=$name, on=$on, off=$off, days=$days, state=$state)"
    }

    /**
     * Compares only the task fields. deviceId, model and device are ignored, so equal tasks can
     * belong to different devices.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ScheduleTask<*>

        if (id != other.id) return false
        if (name != other.name) return false
        if (on != other.on) return false
        if (off != other.off) return false
        if (days != other.days) return false
        if (state != other.state) return false

        return true
    }

    override fun hashCode(): Int {
        // Built from exactly the fields that equals compares, which keeps the two consistent.
        var result = id?.hashCode() ?: 0
        result = 31 * result + name.hashCode()
        result = 31 * result + on.hashCode()
        result = 31 * result + off.hashCode()
        result = 31 * result + days.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }
}
