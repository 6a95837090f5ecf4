/*
 * Adapts MainActivity.requestPermissionsAndStart into a no-argument function value that forwards
 * each call.
 */
package fr.calnevik.app

internal class RequestPermissionsAndStartAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() = receiver.requestPermissionsAndStart()
}
