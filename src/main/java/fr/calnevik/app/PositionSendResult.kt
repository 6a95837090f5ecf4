/*
 * Outcome of a position send: a success flag, an optional HTTP status and a message.
 */
package fr.calnevik.app

internal data class PositionSendResult(
    val success: Boolean,
    val httpCode: Int?,
    val message: String
)
