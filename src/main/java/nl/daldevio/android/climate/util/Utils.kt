package nl.daldevio.android.climate.util

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.util.Patterns
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.inputmethod.InputMethodManager
import net.swiftzer.semver.SemVer
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.wifi.ClimateWifiConfigurationService
import nl.daldevio.android.link.library.climate.device.ClimateDevice
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import nl.daldevio.android.shared.util.CompareMethod
import nl.daldevio.android.shared.util.isNewerThan
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream

object Utils {

    /**
     * The key of the device's helper in DeviceHelpers: the model (Tristar or Princess) of an air conditioner, else
     * the device's type; none for no device (a device missing from the data source), which gets the default helper.
     */
    @JvmStatic
    fun getTypeOrModel(device: ClimateDevice<*>?): Any? {
        val model = device?.model
        if (device?.type == AuthGatewayTypeEnum.Airconditioner && model != null) {
            // A model matches when its value appears in the model text. The first match in enum
            // order wins. Other air conditioners fall through to their type.
            ClimateModelEnum.values().firstOrNull { it in listOf(ClimateModelEnum.TristarAirco, ClimateModelEnum.PrincessAirco) && model.contains(it.value) }
                ?.let { return it }
        }
        // Null when there is no device.
        return device?.type
    }

    /** Where the online check connects to (a DNS server by default); runs and tests point it at this machine. */
    @JvmField
    var onlineCheckHost = "8.8.8.8"

    @JvmField
    var onlineCheckPort = 53

    /** True when a TCP connection to the online-check host opens within 1.5 s. */
    @JvmStatic
    fun isOnline(): Boolean = try {
        // Blocks the calling thread for up to 1.5 s. The socket is always closed. A timeout is an
        // IOException, so it also gives false.
        Socket().use { it.connect(InetSocketAddress(onlineCheckHost, onlineCheckPort), 1500) }
        true
    } catch (e: IOException) {
        false
    }

    /** The credential stored and sent instead of the password: its SHA-256 as lower-case hex. */
    @JvmStatic
    fun getPasswordHash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun isValidEmail(email: String?): Boolean = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** True when [version] is newer than [base] by major, minor and patch number. */
    @JvmStatic
    fun isHigherVersion(version: String, base: String): Boolean =
        SemVer.parse(version).isNewerThan(SemVer.parse(base), CompareMethod.MajorMinorPatch)

    /** Extracts the zip file at [zipPath] into the folder [targetPath], creating folders as needed. */
    @JvmStatic
    @Throws(IOException::class)
    fun unzip(zipPath: String, targetPath: String) {
        // Entries are written in the order the zip lists them. An existing file with the same name
        // is overwritten.
        ZipInputStream(File(zipPath).inputStream().buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val file = File(targetPath, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // A file entry may come before its folder's entry, so its folders are created
                    // here.
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    @JvmStatic
    fun closeKeyboard(context: Context?, view: View?) {
        // A null context, or a service that is not an InputMethodManager, makes this a no-op, as
        // does a null view.
        val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (view != null) {
            manager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /** Shakes [view] sideways by [amount] pixels, [cycles] times within [duration] ms. */
    @JvmStatic
    fun wiggleViewHorizontally(view: View, amount: Int, cycles: Int, duration: Int) {
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, amount.toFloat()).apply {
            // Each cycle moves the view by plus and minus amount and returns it to 0. For example,
            // 8 cycles in 800 ms take 100 ms each.
            interpolator = CycleInterpolator(cycles.toFloat())
            this.duration = duration.toLong()
        }.start()
    }

    /** Starts the service, so it outlives the activity, and binds the activity to it. */
    @JvmStatic
    fun startServiceActivityLifeCycle(activity: Activity, intent: Intent, connection: ServiceConnection) {
        // Started before binding, so the service stays running after the activity unbinds.
        activity.startService(intent)
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /** The locale the app's own pages are in (the device's, or English when the app has no strings for it). */
    @JvmStatic
    fun getTargetLocale(): Locale = App.getLocale()

    /** The type that the account's cloud links a device chosen in setup as ([deviceType] from the type list). */
    @JvmStatic
    fun getDeviceType(deviceType: Any?): AuthGatewayTypeEnum = when (deviceType) {
        is AuthGatewayTypeEnum -> deviceType
        // Only these two models map to Airconditioner. Any other value that is not an
        // AuthGatewayTypeEnum gives Unknown.
        ClimateModelEnum.TristarAirco, ClimateModelEnum.PrincessAirco -> AuthGatewayTypeEnum.Airconditioner
        else -> AuthGatewayTypeEnum.Unknown
    }

    /** The Wi-Fi network that a device of [deviceType] opens in setup mode; empty for an unknown type. */
    @JvmStatic
    fun getConfigWifi(deviceType: Any?): String = when (getDeviceType(deviceType)) {
        AuthGatewayTypeEnum.Fan -> ClimateWifiConfigurationService.CONFIG_WIFI_SSID_FAN
        AuthGatewayTypeEnum.Heater -> ClimateWifiConfigurationService.CONFIG_WIFI_SSID_HEATER
        AuthGatewayTypeEnum.InfraredHeater -> ClimateWifiConfigurationService.CONFIG_WIFI_SSID_INFRARED_HEATER
        AuthGatewayTypeEnum.Dehumidifier -> ClimateWifiConfigurationService.CONFIG_WIFI_SSID_DEHUMIDIFIER
        AuthGatewayTypeEnum.HeaterFan -> ClimateWifiConfigurationService.CONFIG_WIFI_SSID_HEATER_FAN
        AuthGatewayTypeEnum.Airconditioner -> ClimateWifiConfigurationService.CONFIG_WIFI_SSID_AIRCONDITIONER
        AuthGatewayTypeEnum.Purifier -> ClimateWifiConfigurationService.CONFIG_WIFI_SSID_PURIFIER
        AuthGatewayTypeEnum.AirCooler -> ClimateWifiConfigurationService.CONFIG_WIFI_SSID_AIR_COOLER
        // This when must cover every enum value, so a new AuthGatewayTypeEnum value will not
        // compile until it is added here.
        AuthGatewayTypeEnum.Unknown -> ""
    }

    /** The password of the setup network of [deviceType]. */
    @JvmStatic
    fun getConfigPassword(deviceType: Any?): String =
        if (getDeviceType(deviceType) == AuthGatewayTypeEnum.Fan) ClimateWifiConfigurationService.CONFIG_WIFI_PASSWORD_FAN
        else ClimateWifiConfigurationService.CONFIG_WIFI_PASSWORD
}
