/*
 * Retrofit interface for the skill backend, with paths relative to the base URL in
 * climateSkillClient. The link and unlink calls return the raw Response, so callers check the
 * status themselves.
 */
package nl.daldevio.android.climate.settings.alexa

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ClimateApi {

    @POST("skill/authorize")
    suspend fun authorize(@Body body: SkillAuthorizeBody): SkillAuthorizeResponse

    @GET("skill")
    suspend fun skillStatus(): SkillStatusResponse

    @POST("skill/link")
    suspend fun link(@Body body: SkillLinkBody): Response<Unit>

    @POST("skill/unlink")
    suspend fun unlink(): Response<Unit>
}
