/*
 * Publicly shown race details: schedule, GPX link, tracking roles, and the refresh and maximum-age
 * timings.
 */
package fr.calnevik.app

internal data class PublicRace(
    val id: String,
    val title: String,
    val raceDate: String,
    val startTime: String,
    val gpxUrl: String,
    val roles: List<TrackingRole>,
    val positionRefreshMs: Long,
    val positionMaxAgeMs: Long,
    val gapRefreshMs: Long
)
