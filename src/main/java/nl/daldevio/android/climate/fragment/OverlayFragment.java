/*
 * Base for support-library fragments that show loading and message dialogs, replace the activity's
 * main fragment, and check connectivity. Dialogs opened through the show methods are held in two
 * fields, and onPause dismisses both, so none stay up once the fragment is paused. loadFragment
 * pushes the new fragment onto the back stack, so pressing back returns to the caller with the
 * reverse animations. The static connectivity check blocks while it connects.
 */
package nl.daldevio.android.climate.fragment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.util.DialogUtil;
import nl.daldevio.android.climate.util.Utils;

public class OverlayFragment extends Fragment {

    private static final String TAG = OverlayFragment.class.getSimpleName();

    /**
     * Only the most recent loading dialog is kept; opening another replaces the reference, so
     * dismissAllDialog closes just the latest one.
     */
    protected MaterialDialog loadingDialog;
    protected MaterialDialog messageDialog;
    private Context mContext;

    /**
     * Does nothing when the fragment is no longer attached to an activity.
     */
    protected View.OnClickListener onBackClickedDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissAllDialog();
    }

    public void disableTouchEvents(View v) {
        // Returning true consumes every touch on v, so v's own click handling never runs and the
        // touch is not passed on to views behind it.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    protected void showLoadingProgress(final String title, final String message) {
        if (getActivity() != null) {
            loadingDialog = DialogUtil.INSTANCE.openDialog(getActivity(), title, message, false);
            loadingDialog.show();
        }
    }

    protected void showMessageDialog(final String title, final String message, final String positiveText, final String negativeText, final View.OnClickListener positiveListener, final View.OnClickListener negativeListener) {
        if (getActivity() != null) {
            messageDialog = DialogUtil.INSTANCE.openDialog(getActivity(), title, message, positiveText, negativeText, positiveListener, negativeListener, false);
            messageDialog.show();
        }
    }

    protected void showErrorDialog(View.OnClickListener onPositiveClick) {
        if (getActivity() != null) {
            // Retry calls onPositiveClick; cancel has no listener.
            showMessageDialog(getActivity().getString(R.string.dialog_title_server_error), getActivity().getString(R.string.dialog_message_setup_generic_request_error), getActivity().getString(R.string.dialog_retry), getActivity().getString(R.string.dialog_cancel), onPositiveClick, null);
        }
    }

    protected void dismissAllDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
    }

    /**
     * Leaves any message dialog open, unlike dismissAllDialog.
     */
    protected void dismissLoadingDialog() {
        if(loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
    }

    protected void loadFragment(Fragment fragment) {
        if (getActivity() != null) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // The back-stack entry is named after the new fragment's class.
            transaction.addToBackStack(fragment.getClass().getName());
            // Set before replace so the animations apply to it; the last two run when the entry is
            // popped.
            transaction.setCustomAnimations(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left, R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    /**
     * Blocks for up to 1500 ms while it connects, and Android throws NetworkOnMainThreadException
     * when this is called on the main thread; any IOException, such as a timeout, gives false.
     */
    protected static boolean hasInternetAccess() {
        try {
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(Utils.onlineCheckHost, Utils.onlineCheckPort);

            sock.connect(sockaddr, 1500);
            sock.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only when every field declared by s's own class holds null, static ones included;
     * inherited fields are not checked, a primitive field is boxed and so always counts as
     * non-null, and a class with no fields gives true.
     */
    protected boolean isVariablesNull(Object s) throws IllegalAccessException {
        Field[] fields = s.getClass().getDeclaredFields();
        for (Field f : fields) {
            f.setAccessible(true);
            if (f.get(s) != null) {
                return false;
            }
        }
        return true;
    }
}
