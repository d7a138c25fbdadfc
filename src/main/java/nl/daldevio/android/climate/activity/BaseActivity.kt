package nl.daldevio.android.climate.activity

import androidx.appcompat.app.AppCompatActivity

/** Base of the app's screens: knows whether it is in the foreground (between onResume and onPause). */
open class BaseActivity : AppCompatActivity() {

    /**
     * True only between onResume and onPause; only these lifecycle callbacks change it.
     */
    var isRunning = false
        private set

    override fun onResume() {
        super.onResume()
        isRunning = true
    }

    override fun onPause() {
        super.onPause()
        isRunning = false
    }
}
