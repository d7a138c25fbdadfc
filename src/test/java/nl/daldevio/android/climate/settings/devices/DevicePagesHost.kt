package nl.daldevio.android.climate.settings.devices

import android.os.Bundle
import com.github.fge.jsonpatch.JsonPatch
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.activity.BaseActivity
import nl.daldevio.android.climate.control.base.ClimateStateUpdate
import nl.daldevio.android.link.library.climate.device.ClimateDevice

/**
 * Hosts the device pages as MyClimateDevicesActivity does (its layout, the patches the pages hand it), while that
 * activity stays out of the build until device setup, which its overview page opens, joins it.
 */
class DevicePagesHost : BaseActivity(), ClimateStateUpdate<ClimateDevice<*>> {
    val patches = mutableListOf<JsonPatch>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_container)
    }

    override fun sendDevicePatch(device: ClimateDevice<*>, patch: JsonPatch) {
        patches += patch
    }
}
