// Starts the app on its host here, Robolectric, against the stub race server, and prints the first screen.
package fr.calnevik.stubs

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import fr.calnevik.app.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunApp {
    init { CalneVikApi.baseUrl = RaceServer().url }
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() = println(app.onRoot().printToString())
}
