/*
 * Loads and lists schedule tasks grouped by device, then opens a settings screen to create or edit
 * one. onCreateView builds the views and calls getAccountToken; its success stores the token and
 * calls getScheduleTasks, which sends one request per stored device. Each success adds a row when
 * it holds tasks, and once the count of answers equals the count of devices with no error, the
 * adapter gets the rows and updateView swaps the loading view for the list or a create prompt.
 * Errors show a retry dialog that restarts the failed step, and a RESULT_UPDATE_SCHEDULE_TASK
 * reply from the settings screen restarts the whole load.
 */
package nl.daldevio.android.climate.settings.schedule.overview.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.settings.schedule.overview.adapter.ScheduleRowAdapter;
import nl.daldevio.android.climate.settings.schedule.overview.base.ScheduleOverviewActivity;
import nl.daldevio.android.climate.settings.schedule.overview.base.ScheduleRowModel;
import nl.daldevio.android.climate.settings.schedule.task.base.ScheduleSettingsActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.ui.ViewAnimationHelper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.climate.base.ClimateRequestHandler;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class ScheduleOverviewFragment extends OverlayFragment {

    private static final String TAG = "ScheduleOverviewFragment";

    public static final String IS_EDITED_TASK_KEY = "is_edited_task_key";
    public static final String IS_LOADED_TASKS_KEY = "is_loaded_tasks_key";
    public static final String SCHEDULE_TASK_KEY = "schedule_task_key";
    public static final String DEVICE_KEY = "device_key";

    public static final int RESULT_UPDATE_SCHEDULE_TASK = 4;

    /**
     * Null while loading (before the first round and after an update result), which updateView
     * reads as still loading; each round also uses the identity of this list to tell its own
     * responses from stale ones.
     */
    private List<ScheduleRowModel> scheduleRows;
    /**
     * Successful responses received in the current round; compared with countDevice to detect
     * completion.
     */
    private int countTask;
    /**
     * Number of requests sent in the current round.
     */
    private int countDevice;
    /**
     * Set by any error in the current round; keeps a partial list from being shown.
     */
    private boolean getTaskFailed;

    /**
     * Filled by the token response and passed into every GatewayConnection; a retry of the task
     * list reuses the last value.
     */
    private String accountToken;

    private Context context;
    private Toolbar toolbar;
    private View loadingView;
    private View createTaskView;
    private View taskListView;
    private RecyclerView taskList;
    private ScheduleRowAdapter adapter;

    private TextView scheduleTaskDescription;
    private AppCompatButton createTaskButton;

    /***********************************************************************************************
     * Lifecycle methods
     **********************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_task_overview, container, false);

        // reference views
        context = view.getContext();
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        loadingView = view.findViewById(R.id.loadingLayout);
        createTaskView = view.findViewById(R.id.createNewTask);
        taskListView = view.findViewById(R.id.taskListOverview);
        taskList = view.findViewById(R.id.taskList);

        scheduleTaskDescription = view.findViewById(R.id.scheduleTaskDescription);
        createTaskButton = view.findViewById(R.id.scheduleCreateTaskButton);
        // The same listener serves this button and the list rows: a view whose tag is not a
        // ScheduleTaskModel opens the settings screen in create mode.
        createTaskButton.setOnClickListener(taskClickListener);

        // populate views
        adapter = new ScheduleRowAdapter(context, new ArrayList<>(), taskClickListener);
        taskList.setAdapter(adapter);
        taskList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // The toolbar menu is inflated here before anything else runs, since updateView and
        // onActivityResult index menu item 0, which exists only after inflation.
        updateToolbarView();
        updateView();
        getAccountToken();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; only this result code restarts loading. Hiding the add
        // item and nulling scheduleRows returns the screen to its loading state, and because the
        // old list is dropped, callbacks still pending from the previous round fail their identity
        // check and do nothing.
        if (resultCode == RESULT_UPDATE_SCHEDULE_TASK) {
            toolbar.getMenu().getItem(0).setVisible(false);
            loadingView.setVisibility(View.VISIBLE);
            scheduleRows = null;
            getAccountToken();
            // The flag is forwarded only when the extra is present; the hosting activity then
            // reports RESULT_LOAD_TASKS when it finishes.
            if (data != null && data.hasExtra(IS_LOADED_TASKS_KEY)) {
                Activity activity = getActivity();
                if (activity instanceof ScheduleOverviewActivity) {
                    ((ScheduleOverviewActivity)activity).setLoadTasks(data.getBooleanExtra(IS_LOADED_TASKS_KEY, false));
                }
            }
        }
    }

    /***********************************************************************************************
     * Listeners
     **********************************************************************************************/

    private View.OnClickListener taskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row views carry their task as the tag; the owning device is looked up by task id
            // among the loaded rows.
            if (v.getTag() instanceof ScheduleTaskModel) {
                ScheduleTaskModel editScheduleTask = (ScheduleTaskModel) v.getTag();
                showScheduleSettingsActivity(editScheduleTask, getDevice(editScheduleTask), true);
            } else {
                showScheduleSettingsActivity(null, null, false);
            }
        }
    };

    /***********************************************************************************************
     * View methods
     **********************************************************************************************/

    private void updateToolbarView() {
        ToolbarHelper.setTitle(toolbar, R.string.schedule);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // add menu to toolbar
        toolbar.inflateMenu(R.menu.menu_add);
        // The add item stays hidden until a non-empty list has been loaded.
        toolbar.getMenu().getItem(0).setVisible(false);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showScheduleSettingsActivity(null, null, false);
                // Returning false reports the menu click as not consumed.
                return false;
            }
        });
    }

    private void updateView() {
        // GONE once rows exist, VISIBLE while they are null. The fade runs only for loaded rows
        // when the loading view is not already GONE, for example when it is visible and a round
        // has just finished; it is posted to the view's queue, so it starts after this call
        // returns.
        final int isViewGone = scheduleRows != null ? View.GONE : View.VISIBLE;
        if (scheduleRows != null && loadingView != null && isViewGone != loadingView.getVisibility()) {
            Runnable runnable = new Runnable() {
                public void run() {
                    ViewAnimationHelper.fadeViewBetweenVisibleAndGone(loadingView, isViewGone);
                }
            };
            loadingView.post(runnable);
        }

        if (scheduleRows != null) {
            // An empty list shows the create prompt and hides the add item, since the prompt
            // carries its own create button.
            if (scheduleRows.size() == 0) {
                createTaskView.setVisibility(View.VISIBLE);
                taskListView.setVisibility(View.GONE);
                toolbar.getMenu().getItem(0).setVisible(false);
            } else {
                createTaskView.setVisibility(View.GONE);
                taskListView.setVisibility(View.VISIBLE);
                toolbar.getMenu().getItem(0).setVisible(true);
            }
        }

        // The description is rebuilt on every call from the generic device name in lower case.
        String deviceName = scheduleTaskDescription.getContext().getString(R.string.device_name_generic);
        scheduleTaskDescription.setText(scheduleTaskDescription.getContext().getString(R.string.schedule_settings_create_description, deviceName.toLowerCase()));
    }

    /***********************************************************************************************
     * Settings
     **********************************************************************************************/

    private void showScheduleSettingsActivity(ScheduleTaskModel scheduleTask, ClimateDevice device, boolean isEditTask) {
        Intent intent = new Intent(context, ScheduleSettingsActivity.class);
        intent.putExtra(DEVICE_KEY, device);
        intent.putExtra(SCHEDULE_TASK_KEY, scheduleTask);
        intent.putExtra(IS_EDITED_TASK_KEY, isEditTask);
        // Request code 1 is fixed; onActivityResult reacts only to the result code.
        startActivityForResult(intent, 1);
        getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);

    }

    /**
     * Linear search over every row's tasks; returns the device of the first row holding a task
     * with the same id, or null when none matches.
     */
    private ClimateDevice getDevice(ScheduleTaskModel scheduleTask) {
        for (ScheduleRowModel scheduleRow : scheduleRows) {
            List<ScheduleTaskModel> scheduleTaskModels = scheduleRow.getScheduleTasks();
            for (ScheduleTaskModel scheduleTaskModel : scheduleTaskModels) {
                if (scheduleTask.getId().equals(scheduleTaskModel.getId())) {
                    return scheduleRow.getDevice();
                }
            }
        }
        return null;
    }

    /***********************************************************************************************
     * Request tasks
     **********************************************************************************************/

    private void getScheduleTasks() {
        // Resetting the counters and the failure flag starts a new round, whether from the token
        // callback or from the retry button.
        countTask = 0;
        getTaskFailed = false;
        // A fresh list replaces the old one, so responses from an earlier round, which belong to
        // the discarded list, are ignored.
        scheduleRows = new ArrayList<>();

        List<ClimateDevice> devices = App.getInstance().getDeviceDataSource().getDevices();
        // Requests go out in this sorted order, but rows are appended as responses arrive, so the
        // shown order follows arrival.
        Collections.sort(devices);

        countDevice = 0;
        // With no devices no request is sent, so the empty list is published after the loop.
        for(ClimateDevice device: devices) {
            // After the loop this equals the number of requests sent. With three devices answering
            // with 2, 0 and 1 tasks, countTask reaches 3, the list holds two rows, and it is
            // published on the third answer.
            countDevice++;
            // set connection
            GatewayConnection gatewayConnection = new GatewayConnection(
                    App.getInstance().getSettings().getUsername(),
                    App.getInstance().getSettings().getHashedPassword(),
                    device.getIdentifier(),
                    device.getEndpoint(),
                    accountToken);

            requestScheduleTasksAllDevices(device, device.type, gatewayConnection);
        }
        if (countDevice == 0) {
            adapter.setScheduleRows(scheduleRows);
            updateView();
        }
    }

    private void requestScheduleTasksAllDevices(final ClimateDevice device, AuthGatewayTypeEnum deviceType, GatewayConnection gatewayConnection) {
        // Captures this round's list; both callbacks compare it with the current field so
        // responses from a round replaced by a retry or an update result are dropped.
        final List<ScheduleRowModel> roundRows = scheduleRows;
        ClimateRequestHandler.getScheduleTasksAllDevices(device.identifier, deviceType, gatewayConnection, new Response.Listener<ScheduleTaskModel[]>() {
            @Override
            public void onResponse(ScheduleTaskModel[] response) {
                if (scheduleRows != roundRows) {
                    return;
                }
                countTask++;
                if (scheduleRows != null) {
                    // Devices with no tasks get no row, so all-empty answers produce an empty list
                    // and the create prompt.
                    if (response.length > 0) {
                        scheduleRows.add(new ScheduleRowModel(device, Arrays.asList(response)));
                    }

                    // Publishing needs every request to succeed; after one error the list stays
                    // unshown even if later successes bring countTask up to countDevice, until a
                    // retry starts a new round.
                    if (countTask == countDevice && !getTaskFailed) {
                        adapter.setScheduleRows(scheduleRows);
                        updateView();
                    }
                }

                Log.v(TAG, "getSchedules, count: " + countTask + ", schedules: " + response.length);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (scheduleRows != roundRows) {
                    return;
                }
                // Each error in a round shows its own dialog; dismissAllDialog first closes any
                // earlier ones, so only the newest stays open.
                getTaskFailed = true;
                dismissAllDialog();
                String errorMessage = "";
                if (error != null) {
                    if (error.networkResponse != null) {
                        // With a network response the message is the status code, a line break,
                        // then the error message, or the error's toString when the message is
                        // null; without one it is only toString.
                        errorMessage = error.networkResponse.statusCode + "\n" + (error.getMessage() != null ? error.getMessage() : error.toString());
                    } else {
                        errorMessage = error.toString();
                    }
                    Log.w(TAG, "ERROR scheduleTask: " + error);
                }
                showMessageDialog(context.getString(R.string.dialog_title_error_occurred), context.getString(R.string.request_error_get_schedule_message, errorMessage),
                        context.getString(R.string.dialog_retry), context.getString(R.string.dialog_cancel),
                        getScheduleTaskListRetry, onBackClickedDialog);
            }
        });
    }

    /**
     * Requests an account token with the stored username and hashed password. Token requests are
     * not tied to a round, so two that overlap each start a round, and only the later round's list
     * is kept.
     */
    private void getAccountToken() {
        EasyOnlineRequestHandler.requestToken(App.getInstance().getSettings().getUsername(), App.getInstance().getSettings().getHashedPassword(), new Response.Listener<EasyOnlineTokenResponse>() {
            @Override
            public void onResponse(EasyOnlineTokenResponse response) {
                Log.w(TAG, "Response AccountToken received");
                accountToken = response.getToken();
                getScheduleTasks();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAllDialog();
                String errorMessage = "";
                if (error != null) {
                    if (error.networkResponse != null) {
                        errorMessage = error.networkResponse.statusCode + "\n" + (error.getMessage() != null ? error.getMessage() : error.toString());
                    } else {
                        errorMessage = error.toString();
                    }
                    Log.d(TAG, "ERROR AccountToken: " + error);
                }
                showMessageDialog(context.getString(R.string.request_error_title), context.getString(R.string.request_error_message, errorMessage),
                        context.getString(R.string.dialog_retry), context.getString(R.string.dialog_cancel),
                        getAccountTokenRetry, onBackClickedDialog);
            }
        });
    }

    /***********************************************************************************************
     * Retry listeners
     **********************************************************************************************/

    private View.OnClickListener getScheduleTaskListRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Restarts only the task requests, using the token already held rather than asking for
            // a new one.
            getScheduleTasks();
        }
    };

    private View.OnClickListener getAccountTokenRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Restarts from the token step, which on success runs a fresh round of task requests.
            getAccountToken();
        }
    };
}
