/*
 * Reply from the skill endpoint, giving stage, link state and app-to-app URLs.
 */
package nl.daldevio.android.climate.settings.alexa

data class SkillStatusResponse(
        val stage: String,
        val isLinked: Boolean,
        val appToAppUrl: String,
        val appToAppFallbackUrl: String,
)
