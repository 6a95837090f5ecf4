/*
 * Pairs an HTTP status code with the response body held as a string.
 */
package fr.calnevik.app

internal data class HttpResponse(val code: Int, val body: String)
