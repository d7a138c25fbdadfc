/*
 * Builds one control fragment per device in the list, choosing the fragment type from the device's
 * runtime class. Live fragments are tracked by position so callers can reach a page's fragment.
 * The adapter saves no state and reports every item as POSITION_NONE, so after setDevices and
 * notifyDataSetChanged the pager rebuilds every page from the current list instead of restoring
 * old pages.
 */
package nl.daldevio.android.climate.home;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import nl.daldevio.android.climate.control.airconditioner.main.AirconditionerControlFragment;
import nl.daldevio.android.climate.control.aircooler.control.AirCoolerControlFragment;
import nl.daldevio.android.climate.control.base.DeviceView;
import nl.daldevio.android.climate.control.dehumidifier.main.DehumidifierControlFragment;
import nl.daldevio.android.climate.control.fan.main.FanControlFragment;
import nl.daldevio.android.climate.control.heater.main.HeaterControlFragment;
import nl.daldevio.android.climate.control.heaterfan.HeaterFanControlFragment;
import nl.daldevio.android.climate.control.infraredheater.InfraredHeaterControlFragment;
import nl.daldevio.android.climate.control.purifier.main.PurifierControlFragment;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.types.AirCooler;
import nl.daldevio.android.link.library.climate.device.types.Airconditioner;
import nl.daldevio.android.link.library.climate.device.types.Dehumidifier;
import nl.daldevio.android.link.library.climate.device.types.Fan;
import nl.daldevio.android.link.library.climate.device.types.Heater;
import nl.daldevio.android.link.library.climate.device.types.HeaterFan;
import nl.daldevio.android.link.library.climate.device.types.InfraredHeater;
import nl.daldevio.android.link.library.climate.device.types.Purifier;

public class DevicePageAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = DevicePageAdapter.class.getSimpleName();

    /**
     * Maps a position to its live fragment; filled in instantiateItem and cleared in destroyItem,
     * so it holds only the pages the pager currently has.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    /**
     * Null until setDevices is called, and getCount reports 0 while it is null.
     */
    private List<ClimateDevice> devices = null;


    public DevicePageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return devices != null ? devices.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {

        if (devices.get(position) instanceof Fan) {

            Log.w(TAG, "getItem device " + position + " = " + String.valueOf(devices.get(position)) );

            FanControlFragment fanControlFragment = new FanControlFragment();
            fanControlFragment.setDevice((Fan) devices.get(position));
            fanControlFragment.setIdentifier(devices.get(position).getIdentifier());
            return fanControlFragment;
        } else if (devices.get(position) instanceof Heater) {

            Log.w(TAG, "getItem device " + position + " = " + String.valueOf(devices.get(position)));

            HeaterControlFragment heaterControlFragment = new HeaterControlFragment();
            heaterControlFragment.setDevice((Heater) devices.get(position));
            heaterControlFragment.setIdentifier(devices.get(position).getIdentifier());
            return heaterControlFragment;
        } else if (devices.get(position) instanceof InfraredHeater) {

            // Cast once and reused for the setters below.
            InfraredHeater device = (InfraredHeater) devices.get(position);

            Log.w(TAG, "getItem device " + position + " = " + device );

            InfraredHeaterControlFragment infraredHeaterControlFragment = new InfraredHeaterControlFragment();
            infraredHeaterControlFragment.setDevice(device);
            infraredHeaterControlFragment.setIdentifier(device.getIdentifier());
            return infraredHeaterControlFragment;
        } else if (devices.get(position) instanceof Dehumidifier) {

            Log.w(TAG, "getItem device " + position + " = " + String.valueOf(devices.get(position)) );

            DehumidifierControlFragment dehumidifierControlFragment = new DehumidifierControlFragment();
            dehumidifierControlFragment.setDevice((Dehumidifier) devices.get(position));
            dehumidifierControlFragment.setIdentifier(devices.get(position).getIdentifier());
            return dehumidifierControlFragment;
        } else if (devices.get(position) instanceof HeaterFan) {

            Log.w(TAG, "getItem device " + position + " = " + String.valueOf(devices.get(position)));

            HeaterFanControlFragment heaterFanControlFragment = new HeaterFanControlFragment();
            heaterFanControlFragment.setDevice((HeaterFan) devices.get(position));
            heaterFanControlFragment.setIdentifier(devices.get(position).getIdentifier());
            return heaterFanControlFragment;
        } else if (devices.get(position) instanceof Airconditioner) {

            Log.w(TAG, "getItem device " + position + " = " + String.valueOf(devices.get(position)));

            AirconditionerControlFragment airconditionerControlFragment = new AirconditionerControlFragment();
            airconditionerControlFragment.setDevice((Airconditioner) devices.get(position));
            airconditionerControlFragment.setIdentifier(devices.get(position).getIdentifier());
            return airconditionerControlFragment;

        } else if (devices.get(position) instanceof Purifier) {

            Log.w(TAG, "getItem device " + position + " = " + String.valueOf(devices.get(position)));

            PurifierControlFragment purifierControlFragment = new PurifierControlFragment();
            purifierControlFragment.setDevice((Purifier) devices.get(position));
            purifierControlFragment.setIdentifier(devices.get(position).getIdentifier());
            return purifierControlFragment;
        } else if (devices.get(position) instanceof AirCooler) {

            AirCooler device = (AirCooler) devices.get(position);

            Log.w(TAG, "getItem device " + position + " = " + String.valueOf(devices.get(position)) );

            AirCoolerControlFragment airCoolerControlFragment = new AirCoolerControlFragment();
            airCoolerControlFragment.setDevice(device);
            airCoolerControlFragment.setIdentifier(device.getIdentifier());
            return airCoolerControlFragment;
        }

        // A device of any type not listed above gets no fragment.
        return null;
    }

    @Override
    public Parcelable saveState() {
        // ensure viewpager saves nothing, otherwise the item will be restored
        return null;
    }

    /**
     * Ignoring the state matches saveState returning null: pages are always rebuilt through
     * getItem from the current list.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // do nothing
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns the fragment it already holds for this position or builds one
        // through getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the superclass destroys the fragment, so the map never holds
        // a destroyed page.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        // The log casts to DeviceView, so every fragment from getItem must implement it. The
        // method returns null for a position the pager has not instantiated.
        if(registeredFragments.get(position) != null) Log.d(TAG, "getRegisteredFragment position " + position + "=" + ((DeviceView) registeredFragments.get(position)).getDevice());
        return registeredFragments.get(position);
    }

    public List<ClimateDevice> getDevices() {
        // Returns the adapter's own list, not a copy.
        return devices;
    }

    /**
     * Stores the reference without notifying; the caller must call notifyDataSetChanged, or the
     * pager throws an IllegalStateException if it sees the count change.
     */
    public void setDevices(List<ClimateDevice> devices) {
        Log.d(TAG, "new devices = " + devices);
        this.devices = devices;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all pages,
        // so each fragment matches the device now at its position, even after the list is
        // reordered.
        return POSITION_NONE;
    }
}
