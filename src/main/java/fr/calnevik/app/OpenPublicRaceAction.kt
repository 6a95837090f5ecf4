/*
 * Adapts MainActivity.openPublicRace into a function value that passes each RaceSummary straight
 * through.
 */
package fr.calnevik.app

internal class OpenPublicRaceAction(
    private val receiver: MainActivity,
) : (RaceSummary) -> Unit {
    override fun invoke(summary: RaceSummary) = receiver.openPublicRace(summary)
}
