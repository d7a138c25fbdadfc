/*
 * Shows the intro page of the device setup, with an image, title and description chosen from
 * deviceType. The start button moves on to the location-services page. The view is refreshed on
 * every resume, so a device type changed on another page is picked up when the user returns. Going
 * back through setupHandler is enabled only while this page is resumed and is turned off again in
 * onPause.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class DeviceSetupFlowStartFragment extends BaseDeviceSetupFlowFragment
{
    private static final String TAG = DeviceSetupFlowStartFragment.class.getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // image, title, description and button are not declared here; they are fields inherited
        // from the base fragment.
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);
        image = view.findViewById(R.id.imageSetup);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        button = view.findViewById(R.id.buttonSetup);
        button.setOnClickListener(buttonOnClickListener);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateView();
        if(setupHandler != null)
        {
            // Back navigation is enabled only while this page is in the foreground; onPause resets
            // it so later pages do not inherit it.
            setupHandler.setGoBack(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(setupHandler != null)
        {
            setupHandler.setGoBack(false);
        }
    }

    /* Start button */
    private View.OnClickListener  buttonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            disableClickButton(button);
            setupHandler.loadDeviceSetupPage(new DeviceSetupFlowLocationServicesFragment());
        }
    };

    private void updateView()
    {
        // The toolbar and button text are set here rather than in onCreateView, so they are
        // applied again on each resume.
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
        button.setText(R.string.start_setup);
        // These defaults cover a null deviceType and any value that matches no branch below. For
        // example, an unlisted type shows the fan image with the generic start title and
        // description.
        int drawableResId = R.drawable.image_setup_fan_on;
        int titleResId = R.string.setup_device_start_title;
        int descriptionResId = R.string.setup_device_start_description;
        // deviceType is compared with equals against values of both enums, because the select-type
        // page can store either kind.
        if(deviceType != null)
        {
            if(deviceType.equals(AuthGatewayTypeEnum.Fan))
            {
                drawableResId = R.drawable.image_setup_fan_on;
                titleResId = R.string.setup_device_fan_start_title;
                descriptionResId = R.string.setup_device_fan_start_description;
            }
            else if(deviceType.equals(AuthGatewayTypeEnum.Heater))
            {
                drawableResId = R.drawable.image_setup_heater_on;
                titleResId = R.string.setup_device_heater_start_title;
                descriptionResId = R.string.setup_device_heater_start_description;
            }
            else if(deviceType.equals(AuthGatewayTypeEnum.Dehumidifier))
            {
                drawableResId = R.drawable.image_setup_dehumidifier_on;
                titleResId = R.string.setup_device_dehumidifier_start_title;
                descriptionResId = R.string.setup_device_dehumidifier_start_description;
            }
            else if(deviceType.equals(AuthGatewayTypeEnum.HeaterFan))
            {
                // For this type and each type below it, only the image changes, and the title and
                // description keep the generic start texts set above.
                drawableResId = R.drawable.image_setup_heater_fan_on;
            }
            else if(deviceType.equals(AuthGatewayTypeEnum.InfraredHeater))
            {
                drawableResId = R.drawable.image_setup_infrared_heater_on;
            }
            else if(deviceType.equals(ClimateModelEnum.TristarAirco))
            {
                drawableResId = R.drawable.image_setup_tristar_airco_on;
            }
            else if(deviceType.equals(ClimateModelEnum.PrincessAirco))
            {
                drawableResId = R.drawable.image_setup_princess_airco_on;
            }
            else if(deviceType.equals(AuthGatewayTypeEnum.Purifier))
            {
                drawableResId = R.drawable.image_setup_purifier_on;
            }
            else if(deviceType.equals(AuthGatewayTypeEnum.AirCooler))
            {
                drawableResId =  R.drawable.image_setup_air_cooler_on;
            }
        }
        image.setImageResource(drawableResId);
        title.setText(titleResId);
        description.setText(descriptionResId);
    }
}
