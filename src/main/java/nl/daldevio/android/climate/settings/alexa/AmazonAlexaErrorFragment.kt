/*
 * Shows why linking Alexa failed and lets the user close the screen. The message is chosen from
 * the error query parameter of the app-wide alexaUri, and closing reports a cancelled result to
 * the hosting activity before finishing it.
 */
package nl.daldevio.android.climate.settings.alexa

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.fragment.OverlayFragment

/**
 * Fragment that displays an error message when linking Alexa has failed.
 */
class AmazonAlexaErrorFragment : OverlayFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_alexa_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.closeButton).setOnClickListener {
            // If the fragment is detached, activity is null and the click does nothing.
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }

        // Set error message based on the error parameter of the Alexa uri
        val errorText = view.findViewById<TextView>(R.id.errorText)
        if (errorText != null) {
            val redirectUri = App.getInstance().alexaUri
            // A null uri or a missing parameter gives null, which falls through to the generic
            // message; for example, error=server_error selects the server issue text.
            val error = redirectUri?.getQueryParameter("error")
            val errorMessage = when (error) {
                "temporarily_unavailable" -> R.string.amazon_alexa_error_amazon_unavailable
                "server_error" -> R.string.amazon_alexa_error_amazon_server_issue
                else -> R.string.amazon_alexa_error_generic
            }
            errorText.setText(errorMessage)
        }
    }
}
