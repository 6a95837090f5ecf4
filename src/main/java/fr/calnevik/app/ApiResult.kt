/*
 * Wraps a call outcome as either a value or an error message with an optional HTTP status.
 */
package fr.calnevik.app

internal sealed class ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>()
    data class Error(val message: String, val httpCode: Int? = null) : ApiResult<Nothing>()
}
