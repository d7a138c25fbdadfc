/*
 * Points the app's hosts at this stand-in, the way the code lets a run move them: the
 * cloud API's base URL, the online probe's host and port, the animation host, the wifidevices websocket's
 * defaultHost, the climate websocket's WEB_SOCKET_URL, the device setup address that link.library's
 * ConfigurationRequestHandler calls, and through HttpClient.setOverrideForBaseUrl the base URLs of the schedule
 * service, the skill server, the device API and a device's setup address, whose requests then come here with
 * their path kept. Test scope, like the stand-in.
 */
package nl.daldevio.android.standin

import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.util.Utils
import nl.daldevio.android.link.library.base.CloudConnection
import nl.daldevio.android.link.library.deviceconfig.ConfigurationRequestHandler
import nl.daldevio.android.networking.client.HttpClient
import nl.daldevio.android.networking.util.BaseUrl
import nl.daldevio.android.wifidevices.websockets.WebSocketService
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/** The stand-in that the redirected requests go to; a later one takes over from an earlier. */
@Volatile private var target: StandInServer? = null

/** The app's own client, sending each request to [target]. */
private val redirected: OkHttpClient by lazy {
    HttpClient.appBaseClient.newBuilder().addInterceptor { chain ->
        val here = checkNotNull(target) { "no stand-in started" }
        val request = chain.request()
        val url = request.url.newBuilder().scheme("http").host(here.host).port(here.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }.build()
}

fun StandInServer.pointHostsHere(): StandInServer {
    target = this
    CloudConnection.setBaseUrl(url + "cloud/")
    Utils.onlineCheckHost = host
    Utils.onlineCheckPort = port
    App.animationHost = url + "animations-web/"
    WebSocketService.defaultHost = "ws://$host:$port/ws"
    nl.daldevio.android.climate.websocket.WebSocketService.WEB_SOCKET_URL = "ws://$host:$port/ws"
    ConfigurationRequestHandler.setBaseUrl(url)
    listOf("https://schedule-service.example/".toHttpUrl(), "https://climate-skill.example/".toHttpUrl(), BaseUrl.deviceApiUrl(), BaseUrl.adHocUrl()).forEach {
        HttpClient.setOverrideForBaseUrl(it, redirected)
    }
    return this
}
