/*
 * Describes one tracking role by identifier, display label and colour string.
 */
package fr.calnevik.app

internal data class TrackingRole(
    val id: String,
    val label: String,
    val color: String,
)
