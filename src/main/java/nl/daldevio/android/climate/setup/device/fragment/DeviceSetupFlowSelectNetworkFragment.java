/*
 * Lists the Wi-Fi networks scanned by the device being set up, fetched through
 * ConfigurationRequestHandler, and lets the user pick one. Picking a row while the phone is still
 * joined to the configuration network for deviceType stores the chosen SSID on setupHandler. It
 * then chains two requests, the account link challenge and then the handshake. The handshake's MAC
 * address is stored before the password page is loaded. The first automatic load retries silently
 * every 2 seconds until a list arrives. Loads the user starts show an error dialog with a retry
 * button instead.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.setup.device.adapter.WifiNetworkSelectAdapter;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.ui.ViewAnimationHelper;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.link.library.deviceconfig.ConfigurationRequestHandler;
import nl.daldevio.android.wifidevices.setup.models.ConfigurationChallenge;
import nl.daldevio.android.wifidevices.setup.models.ConfigurationHandshake;
import nl.daldevio.android.wifidevices.setup.models.WiFiScanResult;

public class DeviceSetupFlowSelectNetworkFragment extends BaseDeviceSetupFlowFragment
{
    private static final String TAG = DeviceSetupFlowSelectNetworkFragment.class.getSimpleName();


    /* Views */
    private Toolbar     toolbar;
    /**
     * Shown until the first network list arrives; updateView fades it out once wifiNetworkList is
     * set.
     */
    private View        loadingView;
    private ImageView   refreshIcon;
    private RecyclerView wifiList;

    /* Data */
    private WifiNetworkSelectAdapter adapter;
    /**
     * Stays null until the first successful scan response; updateView uses null versus non-null to
     * decide whether the loading view is shown.
     */
    private List<WiFiScanResult>     wifiNetworkList;
    /**
     * Set only by the refresh icon, so the success handler knows to dismiss the loading dialog
     * that the icon opened; it is cleared as soon as it is consumed.
     */
    private boolean                  isRefreshIconClicked;
    /**
     * Once true, failed automatic loads stop scheduling further retries.
     */
    private boolean                  hasWifiList;
    /**
     * Bound to the main looper and holds only the delayed automatic retries, so onDestroyView can
     * cancel them all at once.
     */
    private final Handler            retryHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // view and button are not declared in this class, so they are fields inherited from the
        // base fragment.
        view = inflater.inflate(R.layout.fragment_setup_device_select_wifi_network, container, false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        toolbar = view.findViewById(R.id.toolbar);
        loadingView = view.findViewById(R.id.loadingLayout);
        wifiList = view.findViewById(R.id.wifiList);
        button = view.findViewById(R.id.wifiButton);
        button.setOnClickListener(buttonClickListener);
        refreshIcon = view.findViewById(R.id.menuIcon);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshIcon.setOnClickListener(refreshClickListener);
        // The adapter starts with an empty list and is filled when the scan response arrives.
        adapter = new WifiNetworkSelectAdapter(getActivity(), new ArrayList<>(), wifiNetworkClickListener);
        wifiList.setAdapter(adapter);
        wifiList.setLayoutManager(mLayoutManager);
        // Passing false marks this as the automatic load, so failures schedule silent retries
        // rather than an error dialog.
        getWifiNetworkList(false);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-syncs the loading view on every resume with whether a list has already been received.
        updateView();
    }

    @Override
    public void onDestroyView()
    {
        // Drops pending retries so getWifiNetworkList is not called again after the view is gone.
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /* WifiNetworkSelectAdapter side click listener */
    private View.OnClickListener wifiNetworkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The adapter tags each row with its scan result; clicks on views without that tag are
            // ignored.
            if(view.getTag() != null && view.getTag() instanceof WiFiScanResult)
            {
                // WifiInfo.getSSID returns the name wrapped in double quotes, so the quotes are
                // removed before comparing it with the plain configuration SSID.
                String currentSSID = wifiManager.getConnectionInfo().getSSID().replace("\"","");
                // The device can only be reached over its configuration network, so any other
                // current SSID leads to the lost-connection dialog.
                if(currentSSID.equals(Utils.getConfigWifi(deviceType)))
                {
                    if(getActivity() != null)
                    {
                        showLoadingProgress(null, getActivity().getString(R.string.loading));
                    }
                    // Row clicks are detached until the challenge and handshake chain ends; each
                    // error handler and the handshake success handler restore them.
                    adapter.setOnClickListener(null);
                    setupHandler.setWifiNetworkName(((WiFiScanResult) view.getTag()).getSsid());
                    getAccountLinkChallenge();
                }
                else
                {
                    showLostConnectionDialog();
                }
            }
        }
    };

    private View.OnClickListener refreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(isWifiConnected())
            {
                // Lets the list response dismiss the loading dialog shown just below, 500 ms after
                // the list is updated.
                isRefreshIconClicked = true;
                String currentSSID = wifiManager.getConnectionInfo().getSSID().replace("\"","");
                if(currentSSID.equals(Utils.getConfigWifi(deviceType)))
                {
                    showLoadingProgress(null, refreshIcon.getContext().getString(R.string.loading));
                    getWifiNetworkList(true);
                }
                else
                {
                    showLostConnectionDialog();
                }
            }
            else
            {
                Log.v(TAG, "WIFI is NOT connected");
            }
        }
    };

    /* Wifi button */
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(isWifiConnected())
            {
                // The button is re-enabled by the list response or error, by the cancel action, or
                // by the lost-connection branches.
                disableClickButton(button);
                String currentSSID = wifiManager.getConnectionInfo().getSSID().replace("\"","");
                if(currentSSID.equals(Utils.getConfigWifi(deviceType)))
                {
                    if(getActivity() != null)
                    {
                        // Retry runs getWifiNetworkListRetry and cancel runs cancelDialogMessage,
                        // which only re-enables the button.
                        showMessageDialog(getActivity().getString(R.string.setup_device_select_wifi_button),
                                getActivity().getString(R.string.setup_device_select_wifi_dialog_content),
                                getActivity().getString(R.string.dialog_retry),
                                getActivity().getString(R.string.dialog_cancel),
                                getWifiNetworkListRetry, cancelDialogMessage);
                    }
                }
                else
                {
                    enableClickButton(button);
                    showLostConnectionDialog();
                }
            }
            else
            {
                Log.v(TAG, "WIFI is NOT connected");
            }
        }
    };

    /* Retry dialog button */
    private View.OnClickListener getWifiNetworkListRetry = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The SSID is checked again because the connection may have changed while the dialog
            // was open.
            String currentSSID = wifiManager.getConnectionInfo().getSSID().replace("\"","");
            if(currentSSID.equals(Utils.getConfigWifi(deviceType)))
            {
                getWifiNetworkList(true);
            }
            else
            {
                enableClickButton(button);
                showLostConnectionDialog();
            }
        }
    };
    
    private View.OnClickListener cancelDialogMessage = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            enableClickButton(button);
        }
    };

    private void updateView()
    {
        toolbar.setNavigationIcon(R.drawable.ic_cross_small);
        // Before the first response the target is VISIBLE, and afterwards it is GONE; the fade
        // runs only when the target differs from the current visibility.
        int loadingViewVisibility = wifiNetworkList != null ? View.GONE : View.VISIBLE;
        if(this.loadingView != null && loadingViewVisibility != this.loadingView.getVisibility())
        {
            final int visibility = loadingViewVisibility;
            // Posting to the view's queue runs the fade on the main thread after the current work
            // finishes.
            this.loadingView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ViewAnimationHelper.fadeViewBetweenVisibleAndGone(loadingView, visibility);
                }
            });
        }
    }

    /**
     * isClicked is true for loads the user started and chooses how the error handler reacts.
     */
    private void getWifiNetworkList(final boolean isClicked)
    {
        Log.w(TAG, "getWifiNetworkList");
        ConfigurationRequestHandler.getWifiNetworkList(new Response.Listener<WiFiScanResult[]>()
        {
            @Override
            public void onResponse(WiFiScanResult[] response)
            {
                enableClickButton(button);
                wifiNetworkList = Arrays.asList(response);
                adapter.setWifiNetworkList(wifiNetworkList);
                updateView();
                hasWifiList = true;
                if(isRefreshIconClicked)
                {
                    isRefreshIconClicked = false;
                    // Keeps the loading dialog on screen for 500 ms after the refreshed list is
                    // shown.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            dismissLoadingDialog();
                        }
                    }, 500);
                }
                Log.d(TAG, "Response wifi network list: " + wifiNetworkList);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                dismissLoadingDialog();
                enableClickButton(button);
                if(error != null)
                {
                    Log.d(TAG, "Error getWifiNetworkList: " + error.getMessage());
                    if(error.networkResponse != null)
                    {
                        Log.d(TAG, "STATUS CODE ERROR getWifiNetworkList: " + error.networkResponse.statusCode);
                    }
                }
                // A user-started load shows a dialog whose retry passes true again. An automatic
                // load retries after 2000 ms, only while no list has ever arrived and the view
                // exists. For example, if the device is not answering yet, it is polled every 2 s
                // until its first list comes back.
                if(isClicked)
                {
                    showErrorDialog(v -> getWifiNetworkList(true));
                }
                else
                {
                    if(!hasWifiList && getView() != null)
                    {
                        retryHandler.postDelayed(() -> getWifiNetworkList(false), 2000);
                    }
                }
            }
        });
    }

    private void getAccountLinkChallenge()
    {
        // The challenge stored on setupHandler is passed through ConfigurationChallenge with a
        // null response, and the resulting challenge string is what is sent.
        String challenge = new ConfigurationChallenge(setupHandler.getDeviceLinkChallenge(), null).getChallenge();
        ConfigurationRequestHandler.getAccountChallengeResponse(challenge, new Response.Listener<ConfigurationChallenge>()
        {
            @Override
            public void onResponse(ConfigurationChallenge response)
            {
                Log.d(TAG, "Response account link challenge: " + response);
                // The new challenge and response are stored before getHandshake starts, so the
                // handshake always follows a successful challenge, and the loading dialog stays
                // open across both steps.
                setupHandler.setDeviceLinkChallenge(response.getChallenge());
                setupHandler.setDeviceLinkChallengeResponse(response.getResponse());
                getHandshake();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                dismissLoadingDialog();
                adapter.setOnClickListener(wifiNetworkClickListener);
                if(error != null)
                {
                    Log.d(TAG, "Error getAccountLinkChallenge: " + error.getMessage());
                    if(error.networkResponse != null)
                    {
                        Log.d(TAG, "STATUS CODE ERROR getAccountLinkChallenge: " + error.networkResponse.statusCode);
                    }
                }
                // Retrying repeats only this step, because the selected SSID is already stored on
                // setupHandler.
                showErrorDialog(v -> getAccountLinkChallenge());
            }
        });
    }

    private void getHandshake()
    {
        ConfigurationRequestHandler.getHandshake(new Response.Listener<ConfigurationHandshake>()
        {
            @Override
            public void onResponse(ConfigurationHandshake response)
            {
                Log.d(TAG, "Response hand shake: " + response);
                dismissLoadingDialog();
                adapter.setOnClickListener(wifiNetworkClickListener);
                // The MAC address is stored before the password page is loaded.
                setupHandler.setMacAddress(response.getMacAddress());
                setupHandler.loadDeviceSetupPage(new DeviceSetupFlowPasswordWifiFragment());
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                dismissLoadingDialog();
                adapter.setOnClickListener(wifiNetworkClickListener);
                if(error != null)
                {
                    Log.d(TAG, "Error getHandshake: " + error.getMessage());
                    if(error.networkResponse != null)
                    {
                        Log.d(TAG, "STATUS CODE ERROR getHandshake: " + error.networkResponse.statusCode);
                    }
                }
                showErrorDialog(v -> getHandshake());
            }
        });
    }

    /**
     * Returns false when Wi-Fi is off or when the network ID is -1, which the platform uses when
     * the phone is not associated with any network.
     */
    private boolean isWifiConnected()
    {
        if(wifiManager.isWifiEnabled())
        {
            if(wifiManager.getConnectionInfo().getNetworkId() == -1)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }
}
