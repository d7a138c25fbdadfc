/*
 * Body for skill/link, carrying the authorization code from the redirect.
 */
package nl.daldevio.android.climate.settings.alexa

data class SkillLinkBody(
    val authorizationCode: String,
)
