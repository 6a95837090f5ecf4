/*
 * Adapts MainActivity.closePublicRace into a no-argument function value that forwards each call.
 */
package fr.calnevik.app

internal class ClosePublicRaceAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() = receiver.closePublicRace()
}
