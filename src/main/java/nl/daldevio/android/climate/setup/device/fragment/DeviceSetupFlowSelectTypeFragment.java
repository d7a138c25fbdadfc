/*
 * Shows a fixed list of device types in a vertical RecyclerView and hands the tapped type to
 * setupHandler. The list mixes values of two different enums, so it is held as Object. Purifier
 * opens the prepare page, and every other type opens the start page.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.setup.device.adapter.DeviceSelectAdapter;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class DeviceSetupFlowSelectTypeFragment extends BaseDeviceSetupFlowFragment
{
    private static final String TAG = DeviceSetupFlowSelectTypeFragment.class.getSimpleName();

    /* Views */
    private RecyclerView       deviceTypeView;
    private DeviceSelectAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_select_device_type, container, false);
        deviceTypeView = rootView.findViewById(R.id.deviceTypeList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The click handler reads the selected type back from the tapped view's tag.
        adapter = new DeviceSelectAdapter(deviceTypeList(), onClickListener);
        deviceTypeView.setAdapter(adapter);
        deviceTypeView.setLayoutManager(mLayoutManager);
        return rootView;
    }

    /* DeviceSelectAdapter side click listener */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Clicks are ignored when the view has no tag or when setupHandler has not been set.
            if(view.getTag() != null && setupHandler != null)
            {
                setupHandler.setDeviceType(view.getTag());
                // Only Purifier goes to DeviceSetupFlowPrepareFragment; each of the other listed
                // types goes to DeviceSetupFlowStartFragment.
                if(view.getTag().equals(AuthGatewayTypeEnum.Purifier))
                {
                    setupHandler.loadDeviceSetupPage(new DeviceSetupFlowPrepareFragment());
                }
                else
                {
                    setupHandler.loadDeviceSetupPage(new DeviceSetupFlowStartFragment());
                }
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // toolbar is not assigned in this class's onCreateView, so it is inherited and may still
        // be null here.
        if(toolbar != null)
        {
            ToolbarHelper.setTitle(DeviceSetupFlowSelectTypeFragment.this.toolbar, null);
        }
    }

    /**
     * The insertion order is the display order. Entries from AuthGatewayTypeEnum and
     * ClimateModelEnum are mixed, and DeviceSetupFlowStartFragment compares deviceType against
     * both.
     */
    private List<Object> deviceTypeList()
    {
        List<Object> list = new ArrayList<>();
        list.add(AuthGatewayTypeEnum.Fan);
        list.add(AuthGatewayTypeEnum.Heater);
        list.add(AuthGatewayTypeEnum.InfraredHeater);
        list.add(AuthGatewayTypeEnum.Dehumidifier);
        list.add(AuthGatewayTypeEnum.HeaterFan);
        list.add(ClimateModelEnum.TristarAirco);
        list.add(ClimateModelEnum.PrincessAirco);
        list.add(AuthGatewayTypeEnum.Purifier);
        list.add(AuthGatewayTypeEnum.AirCooler);
        return list;
    }
}
