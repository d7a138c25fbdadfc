/*
 * Feeds a RecyclerView one row per gateway model, followed by a single trailing row for adding a
 * device. Positions decide the row kind: the last position is always the add row and every earlier
 * one binds the gateway at the same index. Both row kinds share one click listener. Gateway rows
 * carry their model as the view tag, so the listener can tell which was tapped. The list is held
 * by reference and replaced as a whole through the setter.
 */
package nl.daldevio.android.climate.settings.devices.overview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;

public class MyClimateDevicesSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MyClimateDevicesSelectAdapter.class.getSimpleName();

    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder.
     */
    private static final int EXISTING_DEVICE_ROW = 0;
    private static final int NEW_DEVICE_ROW = 1;

    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * The constructor overwrites this empty list with the one passed in.
     */
    private List<AuthGatewayModel> authGatewayList = new ArrayList<>();

    public MyClimateDevicesSelectAdapter(Context context, List<AuthGatewayModel> authGatewayList,
                                         View.OnClickListener onClickListener) {
        this.context = context;
        this.authGatewayList = authGatewayList;
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Any type other than EXISTING_DEVICE_ROW gets the add-device layout.
        if (viewType == EXISTING_DEVICE_ROW) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_row_select_device, viewGroup, false);
            return new MyClimateDevicesViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_row_climate_add, viewGroup, false);
            return new NewMyClimateDevicesViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof MyClimateDevicesViewHolder) {
            // The index is in range because the last position is never an existing-device row.
            // Example: 3 gateways give 4 items, positions 0 to 2 bind gateways and 3 is the add
            // row.
            AuthGatewayModel authGateway = authGatewayList.get(position);
            ((MyClimateDevicesViewHolder) viewHolder).update(authGateway, onClickListener);
        } else if (viewHolder instanceof NewMyClimateDevicesViewHolder) {
            ((NewMyClimateDevicesViewHolder) viewHolder).update(onClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list the count is 1, so position 0 is the add row.
        if (position == getItemCount() - 1) {
            return NEW_DEVICE_ROW;
        }
        return EXISTING_DEVICE_ROW;
    }

    @Override
    public int getItemCount() {
        // The extra item is the add-device row. The list must not be null, or this call throws.
        return authGatewayList.size() + 1;
    }

    public List<AuthGatewayModel> getAuthGatewayList() {
        // Returns the held list itself, so outside changes to it are not drawn until a notify
        // call.
        return authGatewayList;
    }

    public void setAuthGatewayList(List<AuthGatewayModel> authGatewayList) {
        this.authGatewayList = authGatewayList;
        // The whole list is redrawn, since the old and new lists are not compared.
        notifyDataSetChanged();
    }
}
