/*
 * Enumerates the six screens the app can show.
 */
package fr.calnevik.app

enum class Screen {
    HOME,
    PUBLIC_COURSES,
    PUBLIC_MAP,
    COURSES,
    LOGIN,
    MAP,
}
