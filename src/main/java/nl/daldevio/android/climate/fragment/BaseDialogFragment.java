/*
 * Shows a frameless dialog whose window background becomes a blurred screenshot of the activity,
 * and which closes on a tap on its view or on a broadcast with the DIALOG_CLOSE_TAG action.
 * onCreateDialog calls setBlurryBackground, which prepares the window and hands a fresh screenshot
 * to WindowBlurTask. processedBackgroundImage, this class's WindowBlurTaskResult callback, puts
 * the blurred drawable on the window. The close receiver is registered in onResume and
 * unregistered in onPause, so it listens only while the fragment is resumed. An instance restored
 * from saved state dismisses itself in onCreate instead of showing again.
 */
package nl.daldevio.android.climate.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.util.ScreenHelper;
import nl.daldevio.android.climate.util.WindowBlurTask;
import nl.daldevio.android.climate.util.WindowBlurTaskResult;

public class BaseDialogFragment extends DialogFragment implements WindowBlurTaskResult {

    protected static final String TAG = BaseDialogFragment.class.getSimpleName();
    /**
     * Used as the intent action of the close filter; each resumed instance registers its own
     * receiver, so one broadcast with this action dismisses all of them.
     */
    public static final String DIALOG_CLOSE_TAG = "closeDialog";

    /**
     * One receiver object per fragment, because unregisterReceiver in onPause must be given the
     * same instance that onResume registered.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseDialogFragment.this.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppThemeDialog);
        // A non-null bundle means the fragment was recreated by the framework, so the restored
        // copy is dropped rather than shown with a stale screenshot.
        if(savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);

        // DialogFragment.show commits its transaction asynchronously, so this lookup runs before
        // the new fragment is added and can find an earlier fragment that used the same tag.
        Fragment frag = manager.findFragmentByTag(tag);
        if (frag instanceof BaseDialogFragment) {
            // just close the already open from a previous instance of this activity
            BaseDialogFragment f = (BaseDialogFragment) frag;
            f.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(savedInstanceState == null) {
            // do not set again if we had a savedInstanceState (orientation change)
            setBlurryBackground(dialog);
        }
        return dialog;
    }

    public void setBlurryBackground(Dialog dialog) {
        // Create a blurry background as a setting for the Window:
        // Grab a screenshot and blur it. (This needs to be done somewhere first)
        Window window = dialog.getWindow();
        if (window != null) {
            // Black fills the window until processedBackgroundImage replaces it with the blurred
            // drawable.
            window.setBackgroundDrawableResource(android.R.color.black);
            window.getAttributes().windowAnimations = R.style.AppTheme_DialogAnimation;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            Bitmap screenshot = ScreenHelper.takeScreenShot(getActivity());  // first need to take a screenshot before opening
            // The blurred result is applied later through processedBackgroundImage, which posts to
            // the UI thread and so may be called from any thread.
            new WindowBlurTask(this).execute(screenshot);
        }
    }

    public static BaseDialogFragment newInstance() {
        return new BaseDialogFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog is set here because DialogFragment builds the dialog in onCreateDialog before
        // it calls onCreateView.
        Dialog d = getDialog();
        Window w = d.getWindow();
        View v = w.getDecorView();   // for some magical reason, the background turns black sometimes and we need to set it to transparent
        v.setBackgroundResource(android.R.color.transparent);

        return inflater.inflate(R.layout.fragment_empty_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap anywhere on the root view that no child handles closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    protected void updateView(boolean doScreenGrab)
    {
        // A delay of 0 means no waiting before the refresh.
        updateView(doScreenGrab,0);
    }

    /**
     * Does nothing here; subclasses override it to refresh their content, and onResume calls it
     * with a delay of 200.
     */
    protected void updateView(boolean doScreenGrab, int delay)
    {

    }


    @Override
    public void onResume()
    {
        super.onResume();
        updateView(false, 200);

        final Activity activity = getActivity();

        if(activity != null) {

            IntentFilter closeDialogFilter = new IntentFilter(DIALOG_CLOSE_TAG);

            // Registered on every resume and paired with the unregister in onPause; registering
            // without that pairing would leave the receiver attached to the activity.
            activity.registerReceiver(closeReceiver, closeDialogFilter);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        final Activity activity = getActivity();

        if(activity != null) {


            // Uses the same activity and receiver instance as onResume.
            activity.unregisterReceiver(closeReceiver);
        }
    }

    /**
     * If the fragment is detached or the dialog is gone when the blur finishes, the drawable is
     * dropped.
     */
    @Override
    public void processedBackgroundImage(final Drawable bgDrawable)
    {
        // apply the blurred background on the ui thread
        if(getActivity() != null && getDialog() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // The dialog is read again when the runnable runs, since it can change between
                    // posting and running.
                    Window window = getDialog().getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(bgDrawable);
                    }
                }
            });
        }
    }
}
