/*
 * Shows whether an Alexa account is linked and lets the user link or unlink it. Each resume starts
 * a coroutine that shows the progress bar and fetches the skill status through climateSkillClient.
 * The status is cached in response, and toggleLinkButton then relabels and rewires the single
 * button. Linking opens the Alexa app with the cached or freshly fetched app-to-app urls, while
 * unlinking calls unlink and then re-reads the status to redraw the button. A failed status call
 * counts as not linked, and link or unlink errors are only printed.
 */
package nl.daldevio.android.climate.settings.alexa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.fragment.OverlayFragment
import nl.daldevio.android.climate.util.DialogUtil

/**
 * Fragment to connect/disconnect an Alexa account.
 */
class AmazonAlexaConnectFragment : OverlayFragment() {
    /**
     * Last successful skill status, set by isAlexaLinked, whose urls linkAlexa reuses instead of
     * fetching again. It stays null until a status call succeeds and keeps its old value when a
     * later call fails.
     */
    var response: SkillStatusResponse? = null
    /**
     * The one button that either links or unlinks; it is bound in onViewCreated and relabelled by
     * toggleLinkButton.
     */
    var downloadButton: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_amazon_alexa_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        downloadButton = view.findViewById(R.id.downloadButton) as TextView?
    }

    override fun onResume() {
        super.onResume()
        // The block runs only while the fragment is resumed, so the link state is re-read on every
        // resume, for example after coming back from another app.
        lifecycleScope.launchWhenResumed {
            view?.findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
            // Set the visibility of the link button depending on the linked account in Alexa.
            val linked = isAlexaLinked()
            toggleLinkButton(linked)
            view?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    private suspend fun isAlexaLinked(): Boolean {
        // runCatching is inline, so the return inside it leaves isAlexaLinked directly with
        // isLinked; any exception skips that return and ends in false.
        runCatching {
            response = climateSkillClient.skillStatus()
            return response!!.isLinked
        }.exceptionOrNull()

        return false
    }

    /**
     * Toggle the visibility of the link/unlink button.
     * @param isLinked Whether the Alexa account is currently linked
     */
    private fun toggleLinkButton(isLinked: Boolean) {
        // Clears the loading state first, so both branches and the refresh after unlinking end
        // with the button shown and the spinner hidden.
        downloadButton?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE

        if (isLinked) {
            view?.findViewById<TextView>(R.id.description)?.setText(R.string.amazon_alexa_linked_description)
            downloadButton?.setText(R.string.amazon_alexa_unlink_button)
            // Unlinking asks for confirmation first; yes hides the button and shows the spinner
            // until unlinkAlexa redraws it, and no restores the button.
            downloadButton?.setOnClickListener {
                DialogUtil.openDialog(requireContext(),
                        R.string.dialog_amazon_alexa_unlink_confirm_title,
                        R.string.dialog_amazon_alexa_unlink_confirm_message,
                        R.string.dialog_yes,
                        R.string.dialog_no,
                        {
                            downloadButton?.visibility = View.GONE
                            view?.findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
                            unlinkAlexa()
                        },
                        {
                            downloadButton?.visibility = View.VISIBLE
                            view?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
                        }
                ).show()
            }
        } else {
            view?.findViewById<TextView>(R.id.description)?.setText(R.string.amazon_alexa_connecting_description)
            downloadButton?.setText(R.string.amazon_alexa_connecting_button)
            downloadButton?.setOnClickListener {
                downloadButton?.visibility = View.GONE
                view?.findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
                linkAlexa()
                // linkAlexa only launches a coroutine and returns at once, so the button and
                // spinner are restored before the Alexa app opens.
                downloadButton?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
            }
        }
    }

    /**
     * Start the login process for Alexa with the Alexa app.
     */
    private fun linkAlexa() {
        lifecycleScope.launch {
            // A failed request, or requireActivity once the fragment is detached, is caught here
            // inside the coroutine and only logged.
            runCatching {
                // Only fetch the url if we didn't yet.
                if (response != null) {
                    // Uses the urls from the last successful status check.
                    AlexaAppUtil.openAlexaApp(requireActivity(), response!!.appToAppUrl, response!!.appToAppFallbackUrl)
                } else {
                    // There is no cached status, so it is fetched here; this result is not stored
                    // in response.
                    val (appToAppUrl, fallbackUrl) = requestAlexaUrls()
                    AlexaAppUtil.openAlexaApp(requireActivity(), appToAppUrl, fallbackUrl)
                }
            }.exceptionOrNull()?.printStackTrace()
        }
    }

    /**
     * Unlink the Alexa account in our API.
     */
    private fun unlinkAlexa() {
        lifecycleScope.launch {
            runCatching {
                climateSkillClient.unlink()

                // Re-reading the status after unlinking redraws the button with whatever the
                // server now reports.
                toggleLinkButton(isAlexaLinked())
            }.exceptionOrNull()?.printStackTrace()
        }
    }

    private suspend fun requestAlexaUrls(): Pair<String, String?> {
        // This local value shadows the response field, which stays unchanged.
        val response = climateSkillClient.skillStatus()
        return Pair(response.appToAppUrl, response.appToAppFallbackUrl)
    }
}
