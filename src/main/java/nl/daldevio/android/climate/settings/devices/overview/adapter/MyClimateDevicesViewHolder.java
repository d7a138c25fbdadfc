/*
 * Binds one gateway row. It shows the model name, an icon and type label from a DeviceHelper
 * chosen via the matching device in the shared data source, and an online or offline badge. The
 * row view is tagged with the model so the shared click listener can tell which gateway was
 * tapped.
 */
package nl.daldevio.android.climate.settings.devices.overview.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.device.DeviceHelper;
import nl.daldevio.android.climate.device.DeviceHelpers;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;

public class MyClimateDevicesViewHolder extends RecyclerView.ViewHolder {

    public View parent;
    public ImageView icon;
    public TextView name;
    public TextView type;
    public TextView status;

    public MyClimateDevicesViewHolder(View view) {
        super(view);

        this.parent = view;
        this.icon = view.findViewById(R.id.deviceIcon);
        this.name = view.findViewById(R.id.deviceName);
        this.type = view.findViewById(R.id.deviceBrand);
        this.status = view.findViewById(R.id.status);
    }

    public void update(AuthGatewayModel model, View.OnClickListener onClickListener) {
        // The tag is how the adapter's shared click listener identifies this row's gateway.
        parent.setTag(model);

        name.setText(model.getName());
        name.setEllipsize(TextUtils.TruncateAt.END);
        parent.setOnClickListener(onClickListener);

        // The lookup uses the model identifier, and the result can be null when the data source
        // has no matching device.
        ClimateDevice climateDevice = App.getInstance().getDeviceDataSource().getDevice(model.getIdentifier());
        DeviceHelper helper = DeviceHelpers.get(Utils.getTypeOrModel(climateDevice));
        icon.setImageResource(helper.getDeviceImageResource());

        type.setText(helper.getDeviceNameResource());
        type.setEllipsize(TextUtils.TruncateAt.END);

        status.setVisibility(View.VISIBLE);
        status.setEllipsize(TextUtils.TruncateAt.END);

        // Reachability is a nullable Boolean. A missing device or a null flag both show as
        // offline, and the null check keeps the unboxing from throwing.
        boolean isReachable = false;
        if (climateDevice != null && climateDevice.isReachable() != null) {
            isReachable = climateDevice.isReachable();
        }

        // Each branch sets both text and tint because holders are reused, so a recycled row would
        // otherwise keep the previous row's badge.
        if (isReachable) {
            status.setText(R.string.online);
            status.setBackgroundTintList(status.getResources().getColorStateList(R.color.successGradientEnd));
        } else {
            status.setText(R.string.offline);
            status.setBackgroundTintList(status.getResources().getColorStateList(R.color.linkMediumGrey));
        }
    }
}
