/*
 * Integer constants whose values match the HTTP status codes 401, 403 and 424.
 */
package nl.daldevio.android.wifidevices.websockets.models

object WSResponseStatus {
    const val accessForbiddenError = 403
    const val failedDependencyError = 424
    const val unAuthorizedError = 401
}
