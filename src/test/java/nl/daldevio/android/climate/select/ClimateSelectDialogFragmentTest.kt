/*
 * Checks the device-selection dialog. It lists only the logged-in account's devices, with the
 * selected one checked and an add row last. Choosing a row hands that device to the callback and
 * closes the dialog. The server, `show`, `host`, `await` and `tap` come from `ControlPageTest`.
 */
package nl.daldevio.android.climate.select

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.control.ControlPageTest
import nl.daldevio.android.climate.control.fan.main.FanControlFragment
import nl.daldevio.android.climate.select.adapter.ClimateSelectViewHolder
import nl.daldevio.android.climate.select.fragment.ClimateSelectDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ClimateSelectDialogFragmentTest : ControlPageTest() {

    @Test
    @Suppress("DEPRECATION")
    fun theDialogListsTheAccountsDevicesAndTheChosenOneIsSelectedInApp() {
        server.addClimateDevice(FAN, "fan", mapOf("powerOn" to false))
        server.addClimateDevice(HEATER, "heater", mapOf("powerOn" to false))
        // A device on another account; it must not show among the rows.
        server.addClimateDevice("climate/fan-of-bob", "fan", mapOf("powerOn" to false), account = "bob@example.org")
        show(FAN, FanControlFragment())

        // As home opens it: the selected device marked, a choice handed back to select it.
        val dialog = ClimateSelectDialogFragment.newInstance(App.getInstance().selectedDeviceIdentifier) { App.getInstance().setLastSelectedDevice(it) }
        dialog.show(host.fragmentManager, "select")
        await { dialog.view != null }
        val list = dialog.view.findViewById<RecyclerView>(R.id.climateList)
        // The last adapter position is the add row, so with two own devices positions 0 and 1 are
        // device rows and position 2 is the add row.
        val rows = (0 until list.adapter!!.itemCount - 1).map { list.findViewHolderForAdapterPosition(it) as ClimateSelectViewHolder }
        assertEquals(listOf("My fan", "My heater"), rows.map { it.name.text.toString() })
        // Only the fan row is checked, matching the identifier passed to `newInstance`.
        assertEquals(listOf(true, false), rows.map { it.selectedButton.isChecked })
        assertEquals("+ Add a new device", (list.findViewHolderForAdapterPosition(2)!!.itemView as TextView).text.toString())

        // The tap runs the callback, which selects the heater in App, and the dialog dismisses
        // itself, so `isAdded` turns false.
        tap(rows[1].parent)
        assertEquals(HEATER, App.getInstance().selectedDeviceIdentifier)
        assertEquals("My heater", App.getInstance().lastSelectedDevice.name)
        assertFalse(dialog.isAdded)
    }

    private companion object {
        const val FAN = "climate/fan1"
        const val HEATER = "climate/heater1"
    }
}
