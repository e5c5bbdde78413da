package br.cdn.tv.br.stbnative.util

import br.cdn.tv.br.stbnative.utils.Status
import retrofit2.HttpException

sealed class Resource<T>(val data: T? = null, val message: String? = null) {
    class Success<T>(data: T) : Resource<T>(data)
    class Error<T>(message: String, data: T? = null) : Resource<T>(data, message)

    val status: Status
        get() = if (this is Success) Status.SUCCESS else Status.ERROR
}

/**
 * Runs a backend call; an HTTP failure becomes an Error whose message is the status code as text.
 */
suspend fun <T> call(request: suspend () -> T): Resource<T> {
    return try {
        Resource.Success(request())
    } catch (e: HttpException) {
        Resource.Error(e.code().toString())
    } catch (e: Exception) {
        Resource.Error(e.toString())
    }
}
