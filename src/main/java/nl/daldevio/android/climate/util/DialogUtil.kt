/*
 * Builds a MaterialDialog whose title, message and two buttons come from string resource ids or
 * literal text, with optional click listeners and a cancel-on-touch-outside flag. Every other
 * openDialog overload reorders or fills in arguments and forwards to the first one, which alone
 * configures the dialog and returns it. Unset ids are passed as 0 or null, unset texts and
 * listeners as null, and cancelable is true unless an overload takes it.
 */
package nl.daldevio.android.climate.util

import android.content.Context
import android.view.View

import androidx.annotation.StringRes

import com.afollestad.materialdialogs.MaterialDialog

@Suppress("HardCodedStringLiteral")
object DialogUtil {

    /**
     * Passes both the resource id and the text for each element, leaving the choice between them
     * to the library calls. Listeners receive null instead of a View, so they must not depend on
     * their argument.
     */
    fun openDialog(
        context: Context,
        @StringRes titleRes: Int = 0,
        title: String? = null,
        @StringRes messageRes: Int = 0,
        message: CharSequence? = null,
        @StringRes positiveButtonStringRes: Int? = null,
        positiveButtonStringText: CharSequence? = null,
        positiveClick: View.OnClickListener? = null,
        @StringRes negativeButtonStringRes: Int? = null,
        negativeButtonStringText: String? = null,
        negativeClick: View.OnClickListener? = null,
        cancelable: Boolean = true
    ): MaterialDialog {
        MaterialDialog(context).apply {
            title(titleRes, title)
            message(messageRes, message)
            // The positive button is configured on every call, even when both its id and text are
            // null, while the negative one below needs a label or a listener.
            positiveButton(positiveButtonStringRes,positiveButtonStringText)
            // Checks for null only, so an id of 0 counts as a label: with negativeButtonStringRes
            // = 0 and no text, 0 != null is true and negativeButton(0, null) is still called.
            if (negativeButtonStringRes != null || negativeButtonStringText != null) {
                negativeButton(negativeButtonStringRes, negativeButtonStringText)
            }
            // When a negative listener exists, negativeButton is called again with the same labels
            // plus a callback, so a listener alone also sets the button even if both labels are
            // null.
            negativeClick?.let {
                negativeButton(negativeButtonStringRes, negativeButtonStringText) {
                    negativeClick!!.onClick(null)
                }
            }
            // Same pattern for the positive listener; without one, the earlier call leaves the
            // button with no callback from this code.
            positiveClick?.let {
                positiveButton(positiveButtonStringRes, positiveButtonStringText) {
                    positiveClick!!.onClick(null)
                }
            }
            // cancelable is used only for touches outside the dialog; no other cancel setting is
            // made here.
            cancelOnTouchOutside(cancelable)
            // Because apply is inline, this return leaves openDialog itself and yields the
            // receiver, the configured MaterialDialog.
            return this
        }
    }

    /**
     * Resource-only form with a positive listener; the negative button gets a label but no
     * listener, and the dialog stays cancelable.
     */
    fun openDialog(context: Context, @StringRes titleRes: Int = 0, @StringRes messageRes: Int = 0, @StringRes positiveButtonStringRes: Int? = null, positiveClick: View.OnClickListener? = null, @StringRes negativeButtonStringRes: Int? = null): MaterialDialog = openDialog(context, titleRes, null, messageRes, null,
            positiveButtonStringRes, null, positiveClick, negativeButtonStringRes, null, null, true)

    /**
     * Literal title and message with no negative button; the positive id is passed as 0 rather
     * than null, so positiveButton receives id 0.
     */
    fun openDialog(context: Context,  title: String? = null, message: String? = null, cancelable: Boolean = true): MaterialDialog = openDialog(context, titleRes = 0, title = title, messageRes = 0,
            message = message, positiveButtonStringRes = 0, positiveButtonStringText = null, positiveClick = null, negativeButtonStringRes = null, negativeButtonStringText = null, negativeClick = null, cancelable = cancelable)

    /**
     * Like the resource-only form above, but also forwards a negative listener.
     */
    fun openDialog(context: Context, @StringRes titleRes: Int = 0, @StringRes messageRes: Int = 0, @StringRes positiveButtonStringRes: Int? = null, positiveClick: View.OnClickListener? = null, @StringRes negativeButtonStringRes: Int? = null, negativeClick: View.OnClickListener? = null): MaterialDialog = openDialog(context, titleRes,  null, messageRes, null,
           positiveButtonStringRes, null, positiveClick, negativeButtonStringRes, null, negativeClick, true)

    /**
     * Literal texts for every element, with both listeners; cancelable is fixed at true.
     */
    fun openDialog(context: Context, title: String? = null, message: String? = null, positiveText: String? = null, negativeText: String? = null, positiveButton: View.OnClickListener? = null, negativeButton: View.OnClickListener? = null): MaterialDialog  = openDialog(context, titleRes = 0, title = title, messageRes = 0, message = message,
            positiveButtonStringRes = null, positiveButtonStringText = positiveText, positiveClick = positiveButton, negativeButtonStringRes = null, negativeButtonStringText = negativeText, negativeClick = negativeButton, cancelable = true)

    /**
     * Here the negative id comes before the positive listener, unlike the forms above; only a
     * positive listener is taken, and cancelable is passed through.
     */
    fun openDialog(context: Context, @StringRes titleRes: Int = 0, @StringRes messageRes: Int = 0, @StringRes positiveButtonStringRes: Int? = null, @StringRes negativeButtonStringRes: Int? = null, positiveButton: View.OnClickListener? = null, cancelable: Boolean = true): MaterialDialog  = openDialog(context, titleRes,  null, messageRes, null,
            positiveButtonStringRes, null, positiveButton, negativeButtonStringRes, null, null, cancelable)

    /**
     * Message resource only; the negative id is 0, not null, so the null check in the main form
     * passes and a negative button is set with id 0 and no text.
     */
    fun openDialog(context: Context, @StringRes messageRes: Int = 0, cancelable: Boolean = true): MaterialDialog = openDialog(context, titleRes = 0, title = null, messageRes = messageRes, message = null,
            positiveButtonStringRes = 0, positiveButtonStringText = null, positiveClick = null, negativeButtonStringRes = 0, negativeButtonStringText = null, negativeClick = null, cancelable = cancelable)

    /**
     * Same as the literal-text form above, but cancelable is passed through.
     */
    fun openDialog(context: Context, title: String? = null, message: String? = null, positiveText: String? = null, negativeText: String? = null, positiveButton: View.OnClickListener? = null, negativeButton: View.OnClickListener? = null, cancelable: Boolean = true): MaterialDialog = openDialog(context, titleRes = 0, title = title, messageRes = 0, message = message, positiveButtonStringRes = null,
            positiveButtonStringText = positiveText, positiveClick = positiveButton, negativeButtonStringRes = null, negativeButtonStringText = negativeText, negativeClick = negativeButton, cancelable = cancelable)

    fun openDialog(context: Context, @StringRes titleRes: Int = 0, @StringRes messageRes: Int = 0, @StringRes positiveButtonStringRes: Int? = null, @StringRes negativeButtonStringRes: Int? = null, positiveButton: View.OnClickListener? = null, negativeButton: View.OnClickListener? = null, cancelable: Boolean = true): MaterialDialog = openDialog(context, titleRes,  null, messageRes, null,
            positiveButtonStringRes, null, positiveButton, negativeButtonStringRes, null, negativeButton, cancelable)

    /**
     * Mixes a title resource with a literal message, sending messageRes 0 so only text is supplied
     * for the message.
     */
    fun openDialog(context: Context, @StringRes titleRes: Int = 0, message: String? = null, @StringRes positiveButtonStringRes: Int? = null, @StringRes negativeButtonStringRes: Int? = null, positiveButton: View.OnClickListener? = null, cancelable: Boolean = true) : MaterialDialog = openDialog(context, titleRes, null,  0, message,
            positiveButtonStringRes, null, positiveButton, negativeButtonStringRes, null, null, cancelable)

    /**
     * Everything unset; even so, positiveButton is still called with a null id and null text.
     */
    fun openDialog(context: Context): MaterialDialog = openDialog(context, 0, null, 0, null,
        null, null, null, null, null, null, true)

    /**
     * From here each positional overload takes one more leading parameter of the main form, in its
     * order, and fills the rest with null and cancelable true.
     */
    fun openDialog(context: Context, @StringRes titleRes: Int): MaterialDialog = openDialog(context, titleRes, null, 0, null,
        null, null, null, null, null, null, true)

    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?): MaterialDialog = openDialog(context, titleRes, title, 0, null,null,
            null, null, null,null , null, true)

    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?, @StringRes messageRes: Int): MaterialDialog = openDialog(context, titleRes, title, messageRes, null, null,
            null, null, null,null, null, true)

    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?, @StringRes messageRes: Int, message: CharSequence?): MaterialDialog = openDialog(context, titleRes, title, messageRes, message, null,
            null, null, null, null, null, true)

    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?, @StringRes messageRes: Int, message: CharSequence?, @StringRes positiveButtonStringRes: Int?): MaterialDialog = openDialog(context, titleRes, title, messageRes, message, positiveButtonStringRes,
            null, null, null, null, null, true)

    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?, @StringRes messageRes: Int, message: CharSequence?, @StringRes positiveButtonStringRes: Int?, positiveButtonStringText: CharSequence?): MaterialDialog = openDialog(context, titleRes, title, messageRes, message, positiveButtonStringRes,
            positiveButtonStringText, null, null, null, null, true)

    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?, @StringRes messageRes: Int, message: CharSequence?, @StringRes positiveButtonStringRes: Int?, positiveButtonStringText: CharSequence?, positiveClick: View.OnClickListener?): MaterialDialog = openDialog(context, titleRes, title, messageRes, message, positiveButtonStringRes,
            positiveButtonStringText, positiveClick, null, null, null, true)

    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?, @StringRes messageRes: Int, message: CharSequence?, @StringRes positiveButtonStringRes: Int?, positiveButtonStringText: CharSequence?, positiveClick: View.OnClickListener?, @StringRes negativeButtonStringRes: Int?): MaterialDialog = openDialog(context, titleRes, title, messageRes, message, positiveButtonStringRes,
            positiveButtonStringText, positiveClick, negativeButtonStringRes, null, null, true)

    /**
     * Adds the negative label text; with it or the id non-null, the negative button is set, still
     * without a listener.
     */
    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?, @StringRes messageRes: Int, message: CharSequence?, @StringRes positiveButtonStringRes: Int?, positiveButtonStringText: CharSequence?, positiveClick: View.OnClickListener?, @StringRes negativeButtonStringRes: Int?, negativeButtonStringText: String?): MaterialDialog = openDialog(context,
            titleRes, title, messageRes, message, positiveButtonStringRes, positiveButtonStringText, positiveClick, negativeButtonStringRes, negativeButtonStringText, null, true)


    /**
     * Takes every main-form parameter except cancelable, which is fixed at true.
     */
    fun openDialog(context: Context, @StringRes titleRes: Int, title: String?, @StringRes messageRes: Int, message: CharSequence?, @StringRes positiveButtonStringRes: Int?, positiveButtonStringText: CharSequence?, positiveClick: View.OnClickListener?, @StringRes negativeButtonStringRes: Int?, negativeButtonStringText: String?, negativeClick: View.OnClickListener?): MaterialDialog  {
        return openDialog(context, titleRes, title, messageRes, message, positiveButtonStringRes,
                positiveButtonStringText, positiveClick, negativeButtonStringRes, negativeButtonStringText, negativeClick, true)
    }
}
