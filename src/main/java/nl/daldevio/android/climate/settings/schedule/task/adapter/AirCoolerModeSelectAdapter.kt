/*
 * Lists air cooler modes as selectable rows, one per enum value in declaration order, and marks
 * the row equal to selectedMode. Changing the selection through updateSelectedMode rebinds every
 * visible row, so each one refreshes its checked state.
 */
package nl.daldevio.android.climate.settings.schedule.task.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import nl.daldevio.android.climate.R
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerMode

class AirCoolerModeSelectAdapter(var selectedMode: AirCoolerMode) :
    RecyclerView.Adapter<AirCoolerModeSelectViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AirCoolerModeSelectViewHolder {
        return AirCoolerModeSelectViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_row_mode_control, parent, false))
    }

    override fun onBindViewHolder(holder: AirCoolerModeSelectViewHolder, position: Int) {
        // Positions map straight onto enum ordinals, so position 0 is the first declared mode.
        val mode = AirCoolerMode.values()[position]
        val selected = selectedMode == mode
        holder.update(mode, selected, position == itemCount - 1)
    }

    // The last mode is not offered for selection.
    override fun getItemCount() = AirCoolerMode.values().size - 1

    fun updateSelectedMode(mode: AirCoolerMode) {
        this.selectedMode = mode
        notifyDataSetChanged()
    }
}
