/*
 * Holds the views and state that the user setup pages share, and the helpers they call. onAttach
 * takes the host as the setup handler and copies its e-mail, so the pages can read email and
 * setupHandler only after they are attached. The helpers shake invalid input, bring up the
 * keyboard by faking a tap, and switch whether a button takes clicks.
 */
package nl.daldevio.android.climate.setup.user.base;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.util.Utils;

/**
 * Shared base for the user setup pages: their views, the e-mail the flow started with, the host's setup
 * handler, and the helpers the pages share.
 */
public abstract class BaseUserSetupFlowFragment extends OverlayFragment {

    protected Toolbar toolbar;
    protected View view;
    protected TextView title;
    protected TextView description;
    protected EditText editText;
    protected TextView errorText;
    protected ImageView exclamation;
    protected Button button;
    protected CheckBox checkBox;
    protected TextView informText;

    protected String email;
    protected IUserSetupFlowHandler setupHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not a setup handler leaves setupHandler and email null.
        if (context instanceof IUserSetupFlowHandler) {
            setupHandler = (IUserSetupFlowHandler) context;
            // The e-mail is copied once, at attach, so a later change on the handler is not seen
            // here.
            email = setupHandler.getEmail();
        }
    }

    protected void wiggle(EditText editText, TextView errorMessage, View divider, CheckBox checkBox) {
        if (getActivity() != null) {
            // getDimension returns pixels, and the cast drops any fraction.
            int wiggleAmount = (int) getActivity().getResources().getDimension(R.dimen.wiggle_amount_horizontal);
            // Any of the four views may be null, and a null one is skipped.
            for (View v : new View[]{editText, errorMessage, divider, checkBox}) {
                if (v != null) {
                    Utils.wiggleViewHorizontally(v, wiggleAmount, 8, 800);
                }
            }
        }
    }

    // Simulates a tap on the view after a short delay so the keyboard comes up
    protected void showKeyboard(final View v) {
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // with a looper, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if the view is gone or the host is not a BaseActivity in the foreground,
                // e.g. when it was paused during the 200 ms.
                if (v != null && getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isRunning()) {
                    long time = SystemClock.uptimeMillis();
                    // A down and an up at the same moment, at the view's right edge (x is the
                    // width, y is 0), make one tap.
                    v.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, v.getWidth(), 0, 0));
                    v.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, v.getWidth(), 0, 0));
                }
            }
        }, 200);
    }

    /**
     * Only clickability changes, so the button still looks enabled.
     */
    protected void disableClickButton(Button button) {
        if (button != null) {
            button.setClickable(false);
        }
    }

    protected void enableClickButton(Button button) {
        if (button != null) {
            button.setClickable(true);
        }
    }
}
