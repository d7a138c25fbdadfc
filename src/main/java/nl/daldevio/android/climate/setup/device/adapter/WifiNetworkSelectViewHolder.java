/*
 * Fills one Wi-Fi network row: it shows the SSID, picks a signal icon from three strength bands,
 * tags the row with the scan result and attaches the shared click listener.
 */
package nl.daldevio.android.climate.setup.device.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.wifidevices.setup.models.WiFiScanResult;

public class WifiNetworkSelectViewHolder extends RecyclerView.ViewHolder {

    public View parent;
    public TextView name;
    private ImageView icon;

    public WifiNetworkSelectViewHolder(View parent) {
        super(parent);
        this.parent = parent;

        name = parent.findViewById(R.id.wifiNetworkName);
        icon = parent.findViewById(R.id.wifiNetworkIcon);
    }

    public void update(WiFiScanResult wifiNetwork, View.OnClickListener onClickListener) {
        // The scan result is the tag so the click listener can read which network was picked.
        parent.setTag(wifiNetwork);

        name.setText(wifiNetwork.getSsid());

        parent.setOnClickListener(onClickListener);

        // Strength bands: 66 and up is strong, at least 33 but under 66 is average, and below 33
        // is weak; for example, 50 shows the average icon.
        if (wifiNetwork.getStrength() >= 66) {
            icon.setImageResource(R.drawable.ic_wifi_strong);
        } else if (wifiNetwork.getStrength() >= 33) {
            icon.setImageResource(R.drawable.ic_wifi_average);
        } else {
            icon.setImageResource(R.drawable.ic_wifi_weak);
        }
    }
}
