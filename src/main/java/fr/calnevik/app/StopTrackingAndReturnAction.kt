/*
 * Adapts MainActivity.stopTrackingAndReturn into a no-argument function value that forwards each
 * call.
 */
package fr.calnevik.app

internal class StopTrackingAndReturnAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() = receiver.stopTrackingAndReturn()
}
