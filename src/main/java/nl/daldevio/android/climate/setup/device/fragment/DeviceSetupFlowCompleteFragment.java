package nl.daldevio.android.climate.setup.device.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.main.MainActivity;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * Last setup page, showing a completion image for the device type and a close button that ends the
 * setup activity.
 */
public class DeviceSetupFlowCompleteFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = DeviceSetupFlowCompleteFragment.class.getSimpleName();

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button stays disabled because the activity is about to finish; a second tap
            // could otherwise start the main activity twice.
            disableClickButton(button);
            if (getActivity() != null) {

                // When setup was started to add a device, the main activity is restarted first so
                // it picks up the new device, and then the setup activity is finished in both
                // cases.
                if (setupHandler.isAddMyClimateDevice()) {
                    MainActivity.restartToMainActivity(getActivity());
                }
                getActivity().finish();
            }
        }
    };

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.  The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        image = (ImageView) view.findViewById(R.id.imageSetup);
        title = (TextView) view.findViewById(R.id.titleSetup);
        description = (TextView) view.findViewById(R.id.descriptionSetup);
        button = (Button) view.findViewById(R.id.buttonSetup);
        button.setOnClickListener(buttonOnClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    private void updateView() {
        toolbar.setNavigationIcon(null);
        // Clears the toolbar title as well as the back icon, so nothing from the previous page is
        // left on this final screen.
        ToolbarHelper.setTitle(toolbar, null);
        title.setText(R.string.setup_device_complete_title);
        description.setText(R.string.setup_device_complete_description);
        button.setText(R.string.button_title_close);

        // The fan image is the default, used when deviceType is null and for any type not matched
        // below.
        int resourceId = R.drawable.image_setup_fan_complete;
        if (deviceType != null) {
            if (deviceType.equals(AuthGatewayTypeEnum.Heater)) {
                resourceId = R.drawable.image_setup_heater_complete;
            } else if (deviceType.equals(AuthGatewayTypeEnum.Dehumidifier)) {
                resourceId = R.drawable.image_setup_dehumidifier_complete;
            } else if (deviceType.equals(AuthGatewayTypeEnum.HeaterFan)) {
                resourceId = R.drawable.image_setup_heater_fan_complete;
            } else if (deviceType.equals(ClimateModelEnum.TristarAirco)) {
                resourceId = R.drawable.image_setup_tristar_airco_complete;
            } else if (deviceType.equals(ClimateModelEnum.PrincessAirco)) {
                resourceId = R.drawable.image_setup_princess_airco_complete;
            } else if (deviceType.equals(AuthGatewayTypeEnum.Purifier)) {
                resourceId = R.drawable.image_setup_purifier_complete;
            } else if (deviceType.equals(AuthGatewayTypeEnum.InfraredHeater)) {
                resourceId = R.drawable.image_setup_infrared_heater_complete;
            } else if (deviceType.equals(AuthGatewayTypeEnum.AirCooler)) {
                resourceId = R.drawable.image_setup_air_cooler_complete;
            } else {
                resourceId = R.drawable.image_setup_fan_complete;
            }
        }
        image.setImageResource(resourceId);
    }
}
