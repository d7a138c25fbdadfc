/*
 * Shows Wi-Fi scan results in a RecyclerView, inflating one list_row_wifi_network row per result
 * and letting WifiNetworkSelectViewHolder fill it. One click listener is shared by all rows. Both
 * the list and the listener can be replaced after construction. Each setter calls
 * notifyDataSetChanged, so every visible row is rebound with the new list or listener.
 */
package nl.daldevio.android.climate.setup.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.wifidevices.setup.models.WiFiScanResult;

public class WifiNetworkSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = WifiNetworkSelectAdapter.class.getSimpleName();

    private Context context;
    private List<WiFiScanResult> wifiNetworkList;
    private View.OnClickListener onClickListener;

    public WifiNetworkSelectAdapter(Context context, List<WiFiScanResult> wifiNetworkList, View.OnClickListener onClickListener) {
        this.context = context;
        this.wifiNetworkList = wifiNetworkList;
        this.onClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the Context given to the constructor; attachToRoot is false because
        // RecyclerView adds the row to the parent itself.
        return new WifiNetworkSelectViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_wifi_network, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder creates only WifiNetworkSelectViewHolder, so in this adapter the
        // check always passes.
        if (holder instanceof WifiNetworkSelectViewHolder) {
            WiFiScanResult wifiNetwork = wifiNetworkList.get(position);
            ((WifiNetworkSelectViewHolder) holder).update(wifiNetwork, onClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return wifiNetworkList.size();
    }

    public List<WiFiScanResult> getWifiNetworkList() {
        return wifiNetworkList;
    }

    public void setWifiNetworkList(List<WiFiScanResult> wifiNetworkList) {
        this.wifiNetworkList = wifiNetworkList;
        // A full rebind is needed because the whole list was swapped, so positions and counts may
        // all differ.
        notifyDataSetChanged();
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        // Rebinding pushes the new listener onto rows that are already on screen.
        notifyDataSetChanged();
    }
}
