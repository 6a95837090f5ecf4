/*
 * Holds one labelled gap entry with a status, a message and an optional gap in seconds.
 */
package fr.calnevik.app

internal data class RaceGap(
    val id: String,
    val label: String,
    val status: String,
    val gapSeconds: Int?,
    val message: String,
)
