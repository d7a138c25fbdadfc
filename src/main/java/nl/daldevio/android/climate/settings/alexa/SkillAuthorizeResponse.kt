/*
 * Reply from skill/authorize, carrying the URL for the Alexa app.
 */
package nl.daldevio.android.climate.settings.alexa

data class SkillAuthorizeResponse(
    val alexaAppUrl: String
)
