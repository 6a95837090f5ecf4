/*
 * Holds the identifier, title, date and start time of one race, all as strings.
 */
package fr.calnevik.app

internal data class RaceSummary(
    val id: String,
    val title: String,
    val raceDate: String,
    val startTime: String,
)
