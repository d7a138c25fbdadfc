package nl.daldevio.android.networking.util

import retrofit2.HttpException
import retrofit2.Response

/**
 * Throws an [HttpException] created from this response when it is not successful, otherwise returns the response.
 */
fun Response<*>.throwIfUnsuccessful() =
    if (!isSuccessful) throw HttpException(this) else this
