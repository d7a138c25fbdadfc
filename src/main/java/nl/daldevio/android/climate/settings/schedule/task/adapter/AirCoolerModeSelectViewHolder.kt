/*
 * Binds one mode row by setting its title, description, icon and divider for the bound mode and
 * showing whether it is the selected one. A tap marks the row activated and sends two broadcasts
 * carrying the mode. The local one goes out at once and the app-wide one 200 ms later, both under
 * the action keys defined by AirCoolerModeScheduleFragment.
 */
package nl.daldevio.android.climate.settings.schedule.task.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.settings.schedule.task.fragment.AirCoolerModeScheduleFragment
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerMode

class AirCoolerModeSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val title: AppCompatTextView = itemView.findViewById(R.id.modeTitle)
    private val description: AppCompatTextView = itemView.findViewById(R.id.modeDescription)
    private val icon: ImageView = itemView.findViewById(R.id.modeIcon)
    private val divider: View = itemView.findViewById(R.id.divider)
    private val radioButton: AppCompatRadioButton = itemView.findViewById(R.id.selected)
    /**
     * Holds the mode this holder was last set up for. Because it starts at Unknown, the first bind
     * with any other mode runs the full setup.
     */
    private var modeEnum: AirCoolerMode = AirCoolerMode.Unknown

    fun update(mode: AirCoolerMode, selected: Boolean, isLast: Boolean) {
        radioButton.isChecked = selected
        // Title, icon, divider and click listener are only set when the bound mode changes; a row
        // rebound with the same mode keeps them and only refreshes the radio button and the
        // activated state.
        if (mode != modeEnum) {
            modeEnum = mode
            // The listener reads modeEnum when clicked, not when created, so it sends the mode the
            // holder is currently showing.
            itemView.setOnClickListener {
                it.isActivated = true
                val intent = Intent()
                intent.action = AirCoolerModeScheduleFragment.MODE_SELECT_LOCAL_KEY
                intent.putExtra(AirCoolerModeScheduleFragment.MODE_KEY, modeEnum)
                it.context.sendBroadcast(intent)

                // The app-wide broadcast goes out slightly later than the local one.
                val intentApp = Intent()
                intentApp.action = AirCoolerModeScheduleFragment.MODE_SELECT_APP_WIDE_KEY
                intentApp.putExtra(AirCoolerModeScheduleFragment.MODE_KEY, modeEnum)
                itemView.postDelayed({
                    it.context.sendBroadcast(intentApp)
                }, 200)
            }

            // Modes other than Manual, Sleep and Natural leave the text and icon views as they
            // were.
            when (modeEnum) {
                AirCoolerMode.Manual -> {
                    title.setText(R.string.air_cooler_mode_manual)
                    description.setText(R.string.air_cooler_mode_manual_detail)
                    icon.setImageResource(R.drawable.ic_mode_normal)
                }
                AirCoolerMode.Sleep -> {
                    title.setText(R.string.air_cooler_mode_sleep)
                    description.setText(R.string.air_cooler_mode_sleep_detail)
                    icon.setImageResource(R.drawable.ic_sleep_on)
                }
                AirCoolerMode.Natural -> {
                    title.setText(R.string.air_cooler_mode_natural)
                    description.setText(R.string.air_cooler_mode_natural_detail)
                    icon.setImageResource(R.drawable.ic_mode_natural)
                }
                else -> {
                }
            }
            // INVISIBLE keeps the divider's space in the layout.
            divider.visibility = if (isLast) View.INVISIBLE else View.VISIBLE
        }
        // Once the adapter rebinds, this corrects the activated state set by a tap, so a row that
        // was tapped but is no longer selected loses it.
        if (itemView.isActivated != selected) itemView.isActivated = selected
    }
}
