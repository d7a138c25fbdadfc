/*
 * Performs the last linking step, after the Alexa redirect has returned an authorization code.
 * When the view is created it starts a coroutine that posts the code from the app's stored Alexa
 * URI to the skill backend. On success it shows the content and hides the progress layout. On
 * failure it does the same and also swaps in a generic error text. The close button returns
 * RESULT_OK, opens the connect screen and finishes this activity.
 */
package nl.daldevio.android.climate.settings.alexa

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.fragment.OverlayFragment

class AmazonAlexaLinkFragment : OverlayFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_alexa_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.closeButton).setOnClickListener {
            activity?.setResult(Activity.RESULT_OK)
            val i = Intent(requireContext(), AmazonAlexaConnectActivity::class.java)
            activity?.startActivity(i)
            activity?.finish()
        }

        // The block waits until the fragment is resumed and is cancelled with the fragment's
        // lifecycle. The show methods use view?, so they do nothing if the view is already gone.
        lifecycleScope.launchWhenResumed {
            try {
                linkAccount()
                // A non-2xx reply makes linkAccount throw, so it reaches showFailure like any other
                // thrown exception.
                showSuccess()
            } catch (ex: Throwable) {
                showFailure()
            }
        }
    }

    private suspend fun linkAccount() {
        // A missing code or URI still sends the request, with an empty authorization code, instead
        // of skipping it.
        val authorizationCode = App.getInstance().alexaUri?.getQueryParameter("code") ?: ""
        val response = climateSkillClient.link(SkillLinkBody(authorizationCode = authorizationCode))
        check(response.isSuccessful) { "Linking failed with status ${response.code()}" }
    }

    fun showSuccess() {
        view?.apply {
            findViewById<ConstraintLayout>(R.id.contentLayout)?.apply {
                visibility = View.VISIBLE
            }

            findViewById<ConstraintLayout>(R.id.progressBarLayout)?.apply {
                visibility = View.GONE
            }
        }
    }

    fun showFailure() {
        view?.apply {
            findViewById<ConstraintLayout>(R.id.contentLayout)?.apply {
                visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.textView2)?.apply {
                setText(R.string.amazon_alexa_error_generic)
            }

            findViewById<ConstraintLayout>(R.id.progressBarLayout)?.apply {
                visibility = View.GONE
            }
        }
    }
}
