/*
 * Adapts MainActivity.loadPublicCourses into a no-argument function value that forwards each call.
 */
package fr.calnevik.app

internal class LoadPublicCoursesAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() = receiver.loadPublicCourses()
}
