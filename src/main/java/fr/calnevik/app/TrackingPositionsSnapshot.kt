/*
 * Pairs a list of tracking roles with a list of public positions in one value.
 */
package fr.calnevik.app

internal data class TrackingPositionsSnapshot(
    val roles: List<TrackingRole>,
    val positions: List<PublicPosition>,
)
