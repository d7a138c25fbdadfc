/*
 * Dialog that shows the filter state of a Purifier and lets the user reset the filter or open the
 * shop. If the device state reports a filter check, it shows a replacement notice and a reset
 * button. Otherwise it shows the remaining filter life as a circular progress bar coloured by
 * band. Reset asks for confirmation, sets the remaining life to 100, reports the device through
 * the callback and dismisses. The shop action asks the gateway for a login URL and opens it in a
 * viewer; on failure it offers a retry. The device and callback are held only in fields set
 * through newInstance.
 */
package nl.daldevio.android.climate.control.purifier.filter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.climate.util.DialogUtil;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.link.library.climate.device.types.Purifier;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;

public class PurifierFilterDialogFragment extends BaseDialogFragment {
    private static final String TAG = PurifierFilterDialogFragment.class.getSimpleName();
    /**
     * Target key sent with the shop URL request so the returned page is the purifier filter
     * section.
     */
    private static final String EASY_ONLINE_SHOP_TARGET_PURIFIER_FILTER = "shop-climate-purifier-filter";
    /**
     * Captured in onCreateView and used by the listeners and message dialogs. Those actions only
     * work once the view has been created.
     */
    private Context context;
    private Purifier device;
    private ImageView closeIcon;
    private ImageView filterReplacement;
    private ProgressBar filterProgress;
    private TextView filterValue;
    private TextView filterTitle;
    private TextView filterDescription;
    private View filterShop;
    private View filterReset;
    private DeviceChangedCallBack deviceChangedCallback;
    /**
     * Holds the most recently opened message dialog; each call to showMessageDialog replaces it.
     */
    protected MaterialDialog messageDialog;

    private final View.OnClickListener closeIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private final View.OnClickListener filterResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Yes/no confirmation. Yes runs resetFilter; no has no listener and only closes the
            // message dialog.
            showMessageDialog(context.getString(R.string.purifier_filter_reset_title),
                    context.getString(R.string.purifier_filter_reset_message),
                    context.getString(R.string.dialog_yes),
                    context.getString(R.string.dialog_no),
                    resetFilter, null);
        }
    };

    /**
     * Makes the shop view act as a pressed button. ACTION_DOWN dims it to 0.6 alpha. ACTION_UP
     * restores full alpha and opens the shop. ACTION_CANCEL restores alpha without opening
     * anything.
     */
    private final View.OnTouchListener filterShopListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    filterShop.setAlpha(0.6f);
                    break;

                case MotionEvent.ACTION_UP:
                    filterShop.setAlpha(1f);
                    openShop();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    filterShop.setAlpha(1f);
                    break;

                default:
                    break;
            }

            // Returning true consumes the gesture from ACTION_DOWN on. Without that, the later
            // ACTION_UP and ACTION_CANCEL events would not reach this listener.
            return true;
        }
    };

    /**
     * The device and callback go into plain fields, not the arguments bundle. The caller must
     * supply them through this method before the dialog is shown.
     */
    public static PurifierFilterDialogFragment newInstance(Purifier device, DeviceChangedCallBack deviceChangedCallback) {

        PurifierFilterDialogFragment fragment = new PurifierFilterDialogFragment();
        fragment.setDevice(device);
        fragment.setDeviceChangedCallback(deviceChangedCallback);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_purifier_filter, container, false);

        context = view.getContext();
        closeIcon = (ImageView) view.findViewById(R.id.closeIcon);
        filterProgress = (ProgressBar) view.findViewById(R.id.filterProgress);
        filterValue = (TextView) view.findViewById(R.id.filterValue);
        filterReplacement = (ImageView) view.findViewById(R.id.filterReplacement);
        filterTitle = (TextView) view.findViewById(R.id.filterTitle);
        filterDescription = (TextView) view.findViewById(R.id.filterDescription);
        filterShop = view.findViewById(R.id.filterShop);
        filterReset = view.findViewById(R.id.filterReset);

        closeIcon.setOnClickListener(closeIconListener);
        filterReset.setOnClickListener(filterResetListener);
        // A touch listener rather than a click listener, so the press-alpha feedback above is
        // applied.
        filterShop.setOnTouchListener(filterShopListener);

        // Runs after every view field above is assigned, because updateView writes to those views.
        updateView();

        return view;
    }

    /**
     * Override touch on root view so fragments underneath can't be touched
     *
     * @param view as given to fragment
     * @param savedInstanceState as given to fragment
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(null);
    }

    /**
     * Does nothing when there is no device or state. In that case the views keep whatever the
     * layout defines. The reset button is only made visible in the filter-check branch.
     */
    private void updateView() {
        if (deviceIsAvailable()) {
            if (device.getState().deviceIsFilterCheck()) {
                filterProgress.setVisibility(View.GONE);
                filterValue.setVisibility(View.GONE);
                filterReplacement.setVisibility(View.VISIBLE);

                filterTitle.setText(R.string.purifier_filter_replacement_title);
                filterDescription.setText(R.string.purifier_filter_replacement_description);

                filterReset.setVisibility(View.VISIBLE);
            } else {
                // A missing remaining-life value counts as 0, which falls in the red band below.
                int filterLevel = device.getState().getFilterLifeRemaining() != null ? device.getState().getFilterLifeRemaining() : 0;
                // The transparent defaults remain only for levels above 100. Negative levels still
                // match the red band.
                int resourceId = R.drawable.circular_filter_large_transparent;
                int colorId = R.color.transparent;

                // Bands are 16–100 green, 6–15 orange and 5 or below red. For example, 12 gives
                // the orange drawable and colour, and the text "12%".
                if (filterLevel >= 16 && filterLevel <= 100) {
                    resourceId = R.drawable.circular_filter_large_green;
                    colorId = R.color.greenFilter;
                } else if (filterLevel >= 6 && filterLevel <= 15) {
                    resourceId = R.drawable.circular_filter_large_orange;
                    colorId = R.color.orangeFilter;
                } else if (filterLevel <= 5) {
                    resourceId = R.drawable.circular_filter_large_red;
                    colorId = R.color.redFilter;
                }

                filterProgress.setProgress(filterLevel);
                filterProgress.setProgressDrawable(context.getResources().getDrawable(resourceId));

                filterValue.setText(filterLevel + "%");
                filterValue.setTextColor(context.getResources().getColor(colorId));
            }
        }
    }

    /**
     * Writes 100 into the device's state object, then reports the change through the callback if
     * one was set. The dialog is dismissed even when no device is available.
     */
    private final View.OnClickListener resetFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deviceIsAvailable()) {
                device.getState().setFilterLifeRemaining(100);

                if (getDeviceChangedCallback() != null) {
                    getDeviceChangedCallback().deviceChanged(device);
                }
            }

            dismiss();
        }
    };

    /**
     * The retry action of the error dialog: it repeats the shop request.
     */
    private final View.OnClickListener purchaseFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openShop();
        }
    };

    /**
     * A silent no-op when there is no App instance or gateway connection.
     */
    private void openShop() {
        if (App.getInstance() != null && App.getInstance().getGatewayConnection() != null) {
            // An asynchronous request through the gateway connection, with the shop target and
            // target locale. The success listener opens the returned URL with ACTION_VIEW.
            EasyOnlineRequestHandler.getShopLoginUrlLocale(App.getInstance().getGatewayConnection(), "daldevio-climate", EASY_ONLINE_SHOP_TARGET_PURIFIER_FILTER, Utils.getTargetLocale(),
                    new Response.Listener<UrlResponse>() {
                        @Override
                        public void onResponse(UrlResponse urlResponse) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlResponse.getUrl()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A dialog closed before the reply opens nothing.
                            if (getActivity() != null) {
                                startActivity(intent);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the error is logged, then a retry/cancel dialog appears.
                            // Retry runs purchaseFilter, which calls this method again.
                            Log.e(TAG, "Error openShop: " + error);

                            showMessageDialog(context.getString(R.string.request_error_title),
                                    context.getString(R.string.dialog_message_setup_generic_request_error),
                                    context.getString(R.string.dialog_retry),
                                    context.getString(R.string.dialog_cancel),
                                    purchaseFilter, null);
                        }
                    });
        }
    }

    private void showMessageDialog(String title, String message, String confirmButton, String neutralButton, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        // Opens the message dialog on the context captured in onCreateView and keeps a reference
        // to it in messageDialog.
        messageDialog = DialogUtil.INSTANCE.openDialog(context, title, message, confirmButton, neutralButton, positiveListener, negativeListener, false);
        messageDialog.show();
    }

    /**
     * Both the device and its state must be present, because updateView and resetFilter read and
     * write the state directly.
     */
    private boolean deviceIsAvailable() {
        return device != null && device.getState() != null;
    }

    public Purifier getDevice() {
        return device;
    }

    public void setDevice(Purifier device) {
        this.device = device;
    }

    public DeviceChangedCallBack getDeviceChangedCallback() {
        return deviceChangedCallback;
    }

    public void setDeviceChangedCallback(DeviceChangedCallBack deviceChangedCallback) {
        this.deviceChangedCallback = deviceChangedCallback;
    }
}
