/*
 * Shows a card-style dialog with a title, a header icon and an optional subtitle and message. The
 * companion factory stores its arguments in private fields, and onViewCreated later writes each
 * non-null one into its view in the inflated layout, so newInstance has to be used before the
 * dialog is shown. Taps on the close button or the background overlay dismiss the dialog, while
 * the root and the card take their own taps and do nothing.
 */
package nl.daldevio.android.climate.control.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView

import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.fragment.BaseDialogFragment

class MessageCardDialogFragment : BaseDialogFragment() {

    /**
     * Each field stays null until newInstance sets it, and a null field leaves that view with
     * whatever the layout gives it.
     */
    private var title: String? = null
    private var imageRes: Int? = null
    private var subtitle: String? = null
    private var message: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_dialog, container, false)
    }

    /**
     * Every lookup uses safe calls, so a null view or a missing id skips that step instead of
     * throwing.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title?.let {
            view?.findViewById<AppCompatTextView>(R.id.headerTitle)?.text = it
        }

        imageRes?.let {
            view?.findViewById<ImageView>(R.id.headerIcon)?.setImageResource(it)
        }

        subtitle?.let {
            view?.findViewById<AppCompatTextView>(R.id.headerSubtitle)?.text = it
        }

        message?.let {
            view?.findViewById<AppCompatTextView>(R.id.messageText)?.text = it
        }

        // Swallow clicks on the root so they do nothing
        view?.setOnClickListener { }

        view?.findViewById<ImageView>(R.id.closeButton)?.setOnClickListener {
            dismiss()
        }

        view?.findViewById<RelativeLayout>(R.id.cardBackgroundOverlay)?.setOnClickListener {
            dismiss()
        }

        // Swallow clicks on the card so they don't reach the dismissing overlay
        view?.findViewById<LinearLayout>(R.id.cardTopLayout)?.setOnClickListener { }
    }

    companion object {
        /**
         * Only title and image are required; passing null for subtitle or message leaves those
         * text views untouched.
         */
        fun newInstance(title: String, @DrawableRes image: Int, subtitle: String? = null, message: String? = null): MessageCardDialogFragment {
            val fragment = MessageCardDialogFragment()

            fragment.title = title

            fragment.imageRes = image

            fragment.subtitle = subtitle

            fragment.message = message

            return fragment
        }
    }
}
