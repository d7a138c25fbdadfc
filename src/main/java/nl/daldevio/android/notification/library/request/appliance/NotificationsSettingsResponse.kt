/*
 * Jackson maps the snake_case JSON keys onto these properties. The null defaults leave missing
 * keys as null and give Jackson a no-argument constructor.
 */
package nl.daldevio.android.notification.library.request.appliance

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

data class NotificationsSettingsResponse(
    @JsonProperty("project_id") var projectId: String?= null,
    @JsonProperty("identifier") var identifier: String?= null,
    @JsonProperty("app_id") var appId: String?= null,
    @JsonProperty("notifications") var notifications: List<String>?= null
) : Serializable
