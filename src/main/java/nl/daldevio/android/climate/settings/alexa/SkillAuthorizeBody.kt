/*
 * Request body that ClimateApi.authorize posts to the skill/authorize endpoint.
 */
package nl.daldevio.android.climate.settings.alexa

data class SkillAuthorizeBody(
    val clientId: String,
    val responseType: String,
    val state: String,
    val redirectUri: String,
    val action: String,
)
