/*
 * Drives the main settings screen. It fills the header with the stored user name, e-mail and
 * selected device name, shows counts of devices and scheduled tasks, and opens a separate activity
 * for each tapped row. onCreateView binds the views and starts three loads. The account name comes
 * from an EasyOnline account request, and the device count is read straight from the local device
 * data source. The task count needs an account token first; then one schedule request goes to each
 * device, and the replies are summed in shared counters. onActivityResult reloads one of these
 * values according to the result code a child screen returns.
 */
package nl.daldevio.android.climate.settings.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.settings.alexa.AmazonAlexaConnectActivity;
import nl.daldevio.android.climate.settings.devices.base.MyClimateDevicesActivity;
import nl.daldevio.android.climate.settings.google.GoogleAssistantConnectActivity;
import nl.daldevio.android.climate.settings.schedule.overview.base.ScheduleOverviewActivity;
import nl.daldevio.android.climate.settings.user.UserSettingsActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.climate.base.ClimateRequestHandler;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel;
import nl.daldevio.android.link.library.easyonline.v1.authentication.account.response.EasyOnlineAccountInformationResponse;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;

/**
 * MainSettingsFragment will show the main settings fragment with all the setting options.
 */

public class MainSettingsFragment extends OverlayFragment implements View.OnClickListener {
    /**
     * Key sent with the shop URL request in productSupportQuestion to pick the support page
     * address.
     */
    public static final String PRODUCT_SUPPORT_URL = "support-climate-general";
    /**
     * Bundle key under which the shown device name survives recreation of the fragment.
     */
    public static final String SAVE_STATE_ACTIVE_DEVICE_NAME =
            "save_state_active_device_name";
    /**
     * Result codes a child activity can return to trigger a reload in onActivityResult: 4 reloads
     * the user name, 5 the task count and 6 the device count.
     */
    public static final int RESULT_LOAD_USER_NAME = 4;
    public static final int RESULT_LOAD_TASKS = 5;
    public static final int RESULT_LOAD_DEVICES = 6;
    private final String TAG = MainSettingsFragment.class.getSimpleName();
    private TextView userName;
    private TextView emailAddress;
    private TextView deviceName;
    private TextView numberOfTasks;
    private TextView numberOfDevices;
    private TextView copyRightContent;
    private ProgressBar loadingTasks;
    private ProgressBar loadingDevices;
    /**
     * Device name shown in the header. It is taken from saved state after recreation, otherwise
     * from the app's last selected device, and stays null when neither exists.
     */
    private String actionDeviceName;
    private ImageView rightArrowTask;
    private ImageView rightArrowDevice;
    private View settingsUserAccountRow;
    private View scheduleRow;
    private View myClimateDevicesRow;
    private View googleAssistantRow;
    private View amazonAlexaRow;
    private View productSupportRow;
    /**
     * Number of schedule replies received so far; compared with countDevice to tell when every
     * device has answered.
     */
    private int countTask;
    /**
     * Number of devices a schedule request was sent to, raised once per device in the token reply.
     */
    private int countDevice;
    /**
     * Set by either error listener in the task chain; once true, later successful replies no
     * longer overwrite the unknown text.
     */
    private boolean getTaskFailed;
    /**
     * Running sum of task counts across all device replies.
     */
    private int tasks;

    public MainSettingsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked first, so a recreated fragment keeps the name it showed before
        // rather than whatever device is now selected.
        if (savedInstanceState != null) {
            actionDeviceName = savedInstanceState.getString(SAVE_STATE_ACTIVE_DEVICE_NAME);
        } else if (App.getInstance() != null && App.getInstance().getLastSelectedDevice() != null) {
            actionDeviceName = App.getInstance().getLastSelectedDevice().getName();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STATE_ACTIVE_DEVICE_NAME, actionDeviceName);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        disableTouchEvents(root);

        settingsUserAccountRow = root.findViewById(R.id.settingsUserAccountRow);
        scheduleRow = root.findViewById(R.id.scheduleRow);
        myClimateDevicesRow = root.findViewById(R.id.myClimateDevicesRow);
        googleAssistantRow = root.findViewById(R.id.googleAssistantRow);
        amazonAlexaRow = root.findViewById(R.id.amazonAlexaRow);
        productSupportRow = root.findViewById(R.id.productSupportRow);

        settingsUserAccountRow.setOnClickListener(this);
        // The schedule row starts unclickable; showLoadingTask(false) attaches the listener only
        // once the task count has finished or failed.
        scheduleRow.setOnClickListener(null);
        myClimateDevicesRow.setOnClickListener(this);
        googleAssistantRow.setOnClickListener(this);
        amazonAlexaRow.setOnClickListener(this);
        productSupportRow.setOnClickListener(this);

        // The views must be bound before the loaders run, because the device count is written at
        // once and showLoadingTask touches the task views immediately.
        initViews(root);
        getUserNameAccount();
        getNumberOfSchedules();
        getNumberOfDevices();

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updateView runs here, after onCreateView has bound the text views, so the stored values
        // show until the account reply arrives.
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            final Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            ToolbarHelper.setTitle(toolbar, R.string.settings);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_LOAD_USER_NAME) {
            getUserNameAccount();
        } else if (resultCode == RESULT_LOAD_TASKS) {
            getNumberOfSchedules();
        } else if (resultCode == RESULT_LOAD_DEVICES) {
            getNumberOfDevices();
        }
    }

    private void initViews(View root) {
        userName = root.findViewById(R.id.settingsUsername);
        emailAddress = root.findViewById(R.id.settingsEmailAddress);
        deviceName = root.findViewById(R.id.deviceName);
        numberOfTasks = root.findViewById(R.id.numberOfTasks);
        numberOfDevices = root.findViewById(R.id.numberOfDevices);
        copyRightContent = root.findViewById(R.id.copyRightContent);
        loadingTasks = root.findViewById(R.id.loadingTasks);
        loadingDevices = root.findViewById(R.id.loadingDevices);
        rightArrowTask = root.findViewById(R.id.rightArrowTask);
        rightArrowDevice = root.findViewById(R.id.rightArrowDevice);
    }

    /**
     * Fills the header from the stored settings and the held device name; called from
     * onViewCreated and again after the account reply has stored a fresh name.
     */
    public void updateView() {
        userName.setText(App.getInstance().getSettings().getName());
        emailAddress.setText(App.getInstance().getSettings().getUsername());
        deviceName.setText(actionDeviceName);
        copyRightContent.setText(copyRightContent.getContext().getString(R.string.copy_right_content, "2.8.2"));
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by view id; a tap on the schedule row reaches here only after
        // showLoadingTask(false) has registered this listener on it.
        switch (v.getId()) {
            case R.id.settingsUserAccountRow:
                showUserSettingsActivity();
                break;
            case R.id.scheduleRow:
                showScheduleOverviewActivity();
                break;
            case R.id.myClimateDevicesRow:
                showMyClimateDevicesActivity();
                break;
            case R.id.googleAssistantRow:
                showGoogleAssistantConnectActivity();
                break;
            case R.id.amazonAlexaRow:
                showAmazonAlexaConnectActivity();
                break;
            case R.id.productSupportRow:
                productSupportQuestion();
                break;
            default:
                Log.i(TAG, "not supported");
                break;
        }
    }

    private void showUserSettingsActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), UserSettingsActivity.class);
            startActivityForResult(intent, 1);
            getActivity()
                    .overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    }

    private void showScheduleOverviewActivity() {
        // Unlike the other rows, this one requires the host to be MainSettingsActivity, so under
        // any other host a tap does nothing.
        if (getActivity() instanceof MainSettingsActivity) {
            Intent intent = new Intent(getActivity(), ScheduleOverviewActivity.class);
            startActivityForResult(intent, 2);
            getActivity()
                    .overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
            // The counters are zeroed before leaving so that, if the schedule screen returns
            // RESULT_LOAD_TASKS, the new count starts from zero instead of adding to the previous
            // totals.
            countDevice = 0;
            countTask = 0;
            tasks=0;
            getTaskFailed= false;
        }
    }

    private void showMyClimateDevicesActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MyClimateDevicesActivity.class);
            startActivityForResult(intent, 3);
            getActivity()
                    .overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    }

    private void showGoogleAssistantConnectActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), GoogleAssistantConnectActivity.class);
            // Started without a request code, so no result from this screen reaches
            // onActivityResult.
            startActivity(intent);
            getActivity()
                    .overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    }

    private void showAmazonAlexaConnectActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), AmazonAlexaConnectActivity.class);
            startActivity(intent);
            getActivity()
                    .overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    }

    /**
     * Switches between the spinner and the count with its arrow. Showing the spinner removes the
     * row's listener so the schedule screen cannot be opened mid-count, and hiding it makes the
     * row clickable again.
     */
    private void showLoadingTask(boolean visible) {
        if (visible) {
            loadingTasks.setVisibility(View.VISIBLE);
            numberOfTasks.setVisibility(View.GONE);
            rightArrowTask.setVisibility(View.GONE);
            scheduleRow.setOnClickListener(null);
        } else {
            loadingTasks.setVisibility(View.GONE);
            numberOfTasks.setVisibility(View.VISIBLE);
            rightArrowTask.setVisibility(View.VISIBLE);
            scheduleRow.setOnClickListener(this);
        }
    }

    /**
     * Does the same switch for the device row, but leaves that row's click listener alone.
     */
    private void showLoadingDevice(boolean visible) {
        if (visible) {
            loadingDevices.setVisibility(View.VISIBLE);
            numberOfDevices.setVisibility(View.GONE);
            rightArrowDevice.setVisibility(View.GONE);
        } else {
            loadingDevices.setVisibility(View.GONE);
            numberOfDevices.setVisibility(View.VISIBLE);
            rightArrowDevice.setVisibility(View.VISIBLE);
        }
    }

    private void productSupportQuestion() {
        // Same lookup as the Google Assistant screen with the support key; the returned address
        // opens in a browser, and a failure is only logged.
        EasyOnlineRequestHandler.getShopLoginUrlLocale(
                App.getInstance().getGatewayConnection(),
                "",
                PRODUCT_SUPPORT_URL,
                App.getLocale(),
                new Response.Listener<UrlResponse>() {
                    @Override
                    public void onResponse(UrlResponse response) {
                        Log.v(TAG, "UrlResponse getShopLoginUrlLocale: " + response.getUrl());
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getUrl()));
                        browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A screen left before the reply arrives opens nothing.
                        if (getActivity() != null) {
                            startActivity(browse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v(TAG, "ERROR getShopLoginUrlLocale: " + error);
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, "Error status code getShopLoginUrlLocale: " + error.networkResponse.statusCode);
                        }
                    }
                }
        );
    }

    /**
     * Fetches account details with the stored username and hashed password. The reply's name is
     * saved to settings and persisted before updateView shows it; an error leaves the previously
     * stored name on screen.
     */
    private void getUserNameAccount() {
        EasyOnlineRequestHandler.getAccountInformation(App.getInstance().getSettings().getUsername(),
                App.getInstance().getSettings().getHashedPassword(),
                new Response.Listener<EasyOnlineAccountInformationResponse>() {
                    @Override
                    public void onResponse(EasyOnlineAccountInformationResponse response) {
                        App.getInstance().getSettings().setName(response.getName());
                        App.getInstance().getSettings().storeSettings();
                        updateView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, "CHECK STATUS CODE ERROR userName: " + error.networkResponse.statusCode);
                        }
                    }
                });
    }

    /**
     * Requests the schedule tasks of one device. Each reply raises countTask and adds its array
     * length to tasks. Only the reply that makes countTask equal countDevice writes the total, and
     * only if no request failed. For example, two devices answering with 3 and 0 tasks give
     * countTask 1 then 2 and tasks 3 then 3, so the second reply shows the plural text for 3.
     */
    private void getScheduleTasksAllDevices(String deviceId, AuthGatewayTypeEnum deviceType, GatewayConnection gatewayConnection) {
        ClimateRequestHandler.getScheduleTasksAllDevices(deviceId, deviceType, gatewayConnection,
                new Response.Listener<ScheduleTaskModel[]>() {
                    @Override
                    public void onResponse(ScheduleTaskModel[] response) {
                        countTask++;
                        tasks = tasks + response.length;
                        if (countTask == countDevice && !getTaskFailed) {
                            showLoadingTask(false);
                            // A count of 0 gets its own none string instead of a plural form; in
                            // English, getQuantityString would pick the other form for 0.
                            if (tasks == 0) {
                                numberOfTasks.setText(numberOfTasks.getContext().getString(R.string.schedule_settings_number_of_task_none, tasks));
                            } else {
                                numberOfTasks.setText(numberOfTasks.getContext().getResources().getQuantityString(R.plurals.schedule_settings_number_of_task, tasks, tasks));
                            }
                            Log.v(TAG, "getTasks, count: " + countTask + ", tasks: " + tasks);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure on any single device ends the count. The spinner is hidden,
                        // the row becomes clickable and the text reads unknown, and getTaskFailed
                        // stops later replies from replacing it.
                        showLoadingTask(false);
                        getTaskFailed = true;
                        numberOfTasks.setText(R.string.unknown);
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, "CHECK STATUS CODE ERROR tasks: " + error.networkResponse.statusCode);
                        }
                    }
                });
    }

    /**
     * Gets an account token, then builds one GatewayConnection per device from the stored
     * credentials, the device identifier and endpoint, and the token, and sends that device's
     * schedule request.
     */
    private void getAccountToken() {
        EasyOnlineRequestHandler.requestToken(App.getInstance().getSettings().getUsername(),
                App.getInstance().getSettings().getHashedPassword(),
                new Response.Listener<EasyOnlineTokenResponse>() {
                    @Override
                    public void onResponse(EasyOnlineTokenResponse response) {
                        Log.w(TAG, "Response AccountToken received");
                        for (ClimateDevice device : App.getInstance().getDeviceDataSource().getDevices()) {
                            // countDevice grows once per request sent, so the completion check in
                            // getScheduleTasksAllDevices waits for one reply per device.
                            countDevice++;
                            GatewayConnection gatewayConnection = new GatewayConnection(
                                    App.getInstance().getSettings().getUsername(),
                                    App.getInstance().getSettings().getHashedPassword(),
                                    device.getIdentifier(), device.getEndpoint(), response.getToken());
                            getScheduleTasksAllDevices(device.getIdentifier(), device.getType(), gatewayConnection);
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Without a token no device can be queried, so the count is marked failed
                        // and shown as unknown.
                        showLoadingTask(false);
                        getTaskFailed = true;
                        numberOfTasks.setText(R.string.unknown);
                        if (error != null && error.networkResponse != null) {
                            Log.v(TAG, "CHECK STATUS CODE AccountToken: " + error.networkResponse.statusCode);
                        }
                    }
                });
    }

    /**
     * Shows the spinner and starts the token request. The count appears only when the chain
     * through getAccountToken and getScheduleTasksAllDevices completes or fails.
     */
    private void getNumberOfSchedules() {
        showLoadingTask(true);
        getAccountToken();
    }

    /**
     * Counts devices from the local data source with no network call, so the spinner is hidden at
     * once. For example, 0 devices show the none string with 0 as its argument, and 3 devices show
     * the plural form for 3.
     */
    private void getNumberOfDevices() {
        showLoadingDevice(false);
        int devices = App.getInstance().getDeviceDataSource().getDevices().size();
        if (devices == 0) {
            numberOfDevices.setText(numberOfDevices.getContext().getString(R.string.my_climate_settings_number_of_device_none, devices));
        } else {
            numberOfDevices.setText(numberOfDevices.getContext().getResources().getQuantityString(R.plurals.my_climate_settings_number_of_device, devices, devices));
        }
    }
}
