/*
 * Adapts MainActivity.loadCourses into a no-argument function value that forwards each call.
 */
package fr.calnevik.app

internal class LoadCoursesAction(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() = receiver.loadCourses()
}
