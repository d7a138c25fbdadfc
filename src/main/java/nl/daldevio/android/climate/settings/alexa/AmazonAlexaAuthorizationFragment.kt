/*
 * Lets the user allow or deny linking with Alexa. Either button hides the content, shows a
 * progress layout, reads the authorization parameters from the app's stored Alexa URI, and sends
 * them with the chosen action through the skill client. On success it opens the returned Alexa app
 * URL, on failure the redirect URI, and in both cases it then finishes the host activity.
 */
package nl.daldevio.android.climate.settings.alexa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.fragment.OverlayFragment

class AmazonAlexaAuthorizationFragment : OverlayFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_alexa_authorization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.allowButton).setOnClickListener {
            linkWithAlexa(true)
        }
        view.findViewById<Button>(R.id.denyButton).setOnClickListener {
            linkWithAlexa(false)
        }
    }

    /**
     * The coroutine runs in the fragment's lifecycleScope, so it is cancelled when the fragment is
     * destroyed. The view is read once and used through safe calls because it may already be gone.
     */
    fun linkWithAlexa(allow: Boolean) {
        lifecycleScope.launch {
            val v = view

            v?.findViewById<ConstraintLayout>(R.id.contentLayout)?.visibility = View.GONE

            // On deny the progress message text is hidden, which leaves only the bare progress
            // layout showing.
            if (!allow) {
                v?.findViewById<TextView>(R.id.progressBarMessage)?.visibility = View.GONE
            }

            v?.findViewById<ConstraintLayout>(R.id.progressBarLayout)?.visibility = View.VISIBLE

            // Any parameter that is missing becomes an empty string and goes into the request
            // unchanged.
            val clientID = getParameter("client_id")
            val responseType = getParameter("response_type")
            val state = getParameter("state")
            val redirectUri = getParameter("redirect_uri")
            val responseAction = if (allow) "allow" else "deny"

            try {
                val skillAuthorizeBody = SkillAuthorizeBody(clientID,responseType,state,redirectUri,responseAction)
                val authorizeResponse = climateSkillClient.authorize(skillAuthorizeBody)

                // No fallback URL is passed, so if the Alexa app is missing or too old nothing
                // opens and the activity just finishes.
                AlexaAppUtil.openAlexaApp(requireActivity(), authorizeResponse.alexaAppUrl)
                activity?.finish()
            } catch (e: Throwable) {
                // Cancellation is rethrown so that the coroutine stops normally instead of being
                // handled as a failed request.
                if (e is CancellationException) throw e
                AlexaAppUtil.openAlexaApp(requireActivity(), redirectUri)
                activity?.finish()
            }
        }
    }

    private fun getParameter(key: String): String {
        // runCatching turns any exception raised while reading the URI into null, and orEmpty then
        // turns null into an empty string.
        return runCatching { App.getInstance().alexaUri.getQueryParameter(key) }.getOrNull().orEmpty()
    }
}
