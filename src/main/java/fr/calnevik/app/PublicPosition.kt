/*
 * Last known position of one role; its timestamp may be absent.
 */
package fr.calnevik.app

internal data class PublicPosition(
    val roleId: String,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long?
)
