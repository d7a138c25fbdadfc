/*
 * Binds one NightLight option to a row view. It tags the row with its constant, attaches the
 * shared click listener, and picks the row's background drawable and label from the constant.
 */
package nl.daldevio.android.climate.control.purifier.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.enums.NightLight;

public class NightlightViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = NightlightViewHolder.class.getSimpleName();
    public View parent;
    public View item;
    public TextView value;

    public NightlightViewHolder(View v) {
        super(v);
        parent = v;
        item = v.findViewById(R.id.item);
        value = (TextView) v.findViewById(R.id.value);
    }

    public void update(NightLight nightLight, View.OnClickListener onClickListener) {
        // The click listener is shared by every row, and the tag is the only per-row value set on
        // the clicked view. The listener can read the chosen constant back with v.getTag().
        parent.setTag(nightLight);
        parent.setOnClickListener(onClickListener);

        int resourceId;
        // Starts as the localized "off" text. Only the four constants matched below replace it
        // with a percentage label.
        String text = parent.getContext().getString(R.string.state_off);

        switch (nightLight) {
            case FullOrange:
                resourceId = R.drawable.rectangle_nightlight_full_orange;
                text = "100%";
                break;
            case HalfOrange:
                resourceId = R.drawable.rectangle_nightlight_half_orange;
                text = "50%";
                break;
            case FullWhite:
                resourceId = R.drawable.rectangle_nightlight_full_white;
                text = "100%";
                break;
            case HalfWhite:
                resourceId = R.drawable.rectangle_nightlight_half_white;
                text = "50%";
                break;
            // Any constant not matched above keeps the "off" text and gets the circle icon instead
            // of a coloured rectangle.
            default:
                resourceId = R.drawable.ic_circle;
        }

        item.setBackgroundResource(resourceId);
        value.setText(text);
    }
}
