/*
 * Shows a screen for picking an air cooler mode for a scheduled task, starting from the mode
 * stored in the ClimateState passed in the arguments. Each row sends broadcasts when tapped. The
 * local one only moves the highlighted row through the adapter, while the app-wide one arrives
 * shortly after and writes the mode into the state. Receivers are registered in onResume and
 * removed in onPause, so selections are handled only while the fragment is resumed.
 */
package nl.daldevio.android.climate.settings.schedule.task.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.fragment.OverlayFragment
import nl.daldevio.android.climate.settings.schedule.task.adapter.AirCoolerModeSelectAdapter
import nl.daldevio.android.climate.ui.ToolbarHelper
import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerMode
import nl.daldevio.android.link.library.climate.device.state.AirCoolerState
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum

class AirCoolerModeScheduleFragment : OverlayFragment() {

    /**
     * These action and extra names are shared with AirCoolerModeSelectViewHolder, which sends the
     * broadcasts they identify.
     */
    companion object {
        const val MODE_SELECT_LOCAL_KEY = "mode_local_key"
        const val MODE_SELECT_APP_WIDE_KEY = "mode_app_wide_key"
        const val MODE_KEY = "mode_selected"
    }

    private lateinit var toolbar: Toolbar
    private lateinit var adapter: AirCoolerModeSelectAdapter
    private lateinit var state: ClimateState
    private lateinit var deviceType: AuthGatewayTypeEnum

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Both casts throw if the arguments lack these entries or hold other types. With no
            // arguments at all, the hosting activity is finished instead.
            state = it.getSerializable("climate_state_schedule_task") as ClimateState
            deviceType = it.getSerializable("device_type_schedule_task") as AuthGatewayTypeEnum
        } ?: run {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_select_mode_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Toolbar>(R.id.toolbar)?.let {
            toolbar = it
        }

        view.findViewById<RecyclerView>(R.id.modeSelectList)?.let {
            val layoutManager = LinearLayoutManager(activity)
            layoutManager.orientation = RecyclerView.VERTICAL
            it.layoutManager = layoutManager
            // getMode falls back to Unknown when the state is not an AirCoolerState.
            adapter = AirCoolerModeSelectAdapter(getMode())
            adapter.updateSelectedMode(getMode())
            it.adapter = adapter
        }
    }

    override fun onStart() {
        super.onStart()
        updateToolbar()
    }

    override fun onResume() {
        super.onResume()
        // The receivers are not exported, so only broadcasts from this app reach them. Each
        // registration must be matched by the unregister in onPause, which throws if a receiver
        // was never registered.
        activity?.registerReceiver(modeSelectLocalReceiver, IntentFilter(MODE_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED)
        activity?.registerReceiver(modeSelectReceiver, IntentFilter(MODE_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(modeSelectLocalReceiver)
        activity?.unregisterReceiver(modeSelectReceiver)
    }

    private val modeSelectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            (intent.getSerializableExtra(MODE_KEY) as? AirCoolerMode)?.let {
                val updatedMode = it
                if (getMode() != updatedMode) {
                    setMode(updatedMode)
                }
            }
        }
    }

    private val modeSelectLocalReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            (intent.getSerializableExtra(MODE_KEY) as? AirCoolerMode)?.let {
                val updatedMode = it
                // Only the list's selection changes here; the stored mode is updated by the
                // app-wide receiver.
                adapter.updateSelectedMode(updatedMode)
            }
        }
    }

    private fun updateToolbar() {
        if (activity != null) {
            toolbar.run {
                ToolbarHelper.setTitle(this, R.string.select_mode)
                setNavigationIcon(R.drawable.ic_chevron_left_vector)
                setNavigationOnClickListener {
                    activity?.onBackPressed()
                }
            }
        }
    }

    /**
     * Reads and writes go through the same cast, so for a non-air-cooler state reads return
     * Unknown and writes are dropped.
     */
    private fun getMode() = (state as? AirCoolerState)?.mode ?: AirCoolerMode.Unknown
    private fun setMode(mode: AirCoolerMode) { (state as? AirCoolerState)?.mode = mode }
}
