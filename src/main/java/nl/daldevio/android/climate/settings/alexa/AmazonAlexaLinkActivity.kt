/*
 * Hosts the Alexa account-linking screens. On creation it loads the shared settings container
 * layout and sets the toolbar title. It then reads the query parameters of the app's stored Alexa
 * URI to pick the fragment to show. An "error" parameter wins over a "code" parameter, and with
 * neither the authorization fragment is shown.
 */
package nl.daldevio.android.climate.settings.alexa

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.activity.BaseActivity
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.fragment.OverlayFragment
import nl.daldevio.android.climate.ui.ToolbarHelper

class AmazonAlexaLinkActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_container)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarHelper.setTitle(toolbar, R.string.amazon_alexa_header)
        toolbar.navigationIcon = null

        loadFirstPage()
    }

    private fun loadFirstPage() {
        // Any exception while reading a parameter counts as an absent parameter, as does a null
        // alexaUri, so the choice below falls through to authorization.
        val error = try { App.getInstance().alexaUri?.getQueryParameter("error") } catch (e: Throwable) { null }
        val code = try { App.getInstance().alexaUri?.getQueryParameter("code") } catch (e: Throwable) { null }

        val nextFragment: OverlayFragment = when {
            error != null -> AmazonAlexaErrorFragment()
            code != null -> AmazonAlexaLinkFragment()
            else -> AmazonAlexaAuthorizationFragment()
        }

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.nothing, R.anim.nothing)
            replace(R.id.fragment_container, nextFragment)
            commit()
        }
    }
}
