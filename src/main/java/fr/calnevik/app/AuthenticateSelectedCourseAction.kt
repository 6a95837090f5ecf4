/*
 * Adapts MainActivity.authenticateSelectedCourse into a no-argument function value that forwards
 * each call.
 */
package fr.calnevik.app

internal class AuthenticateSelectedCourseAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() = receiver.authenticateSelectedCourse()
}
