package nl.daldevio.android.wifidevices.websockets.errors

import java.io.IOException

/**
 * The status code is kept only in the exception message text; a response without one reads null.
 */
class RequestError(httpStatusCode: Int?): IOException("Request error: $httpStatusCode")
