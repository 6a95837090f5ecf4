/*
 * AppTest drives MainActivity under Robolectric with a Compose rule, against RaceServer, and its
 * assertions rely on that server's race ids, titles and codes. Its helpers wait up to 5 s for a
 * text or content description and then click it. RulesTest calls GpxParser, PositionQueue,
 * PositionSyncWorker, RaceApi and CalneVikApi directly against a bare HTTPS MockWebServer that
 * returns queued answers in order.
 */
package fr.calnevik.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.work.*
import androidx.work.ListenableWorker.Result
import androidx.work.testing.*
import fr.calnevik.stubs.*
import okhttp3.mockwebserver.MockResponse
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.*
import org.xmlpull.v1.XmlPullParserException

// The jobs, driven through MainActivity against the stub race server; then the rules they rest on.
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * Built along with the test instance, so baseUrl already points at it when the rule launches
     * the activity.
     */
    private val stub = RaceServer().also { CalneVikApi.baseUrl = it.url }

    /**
     * Matches a substring of either the text or the content description, so the map's counts can
     * be checked too.
     */
    private fun shown(text: String) = hasText(text, true) or hasContentDescription(text, true)
    private fun show(text: String) = app.waitUntil(5000) { app.onAllNodes(shown(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = show(text).also { app.onNode(shown(text)).performClick() }
    private fun login(code: String) {
        tap("Équipe de course"); tap("Relais de nuit"); tap("secours")
        app.onNodeWithText("Code").performTextInput(code)
        tap("Se connecter")
    }

    @Test
    fun publicRacesAreListedAndOneShowsRouteFreshPositionsAndGapsUntilClosed() {
        val token = (CalneVikApi.login("trail-calnevik", "tete", "1234") as ApiResult.Success).value
        CalneVikApi.sendPosition(token, "trail-calnevik", "tete", 48.11, -1.666, System.currentTimeMillis())
        // Timestamp 0 makes this position stale, so only the first of the two is expected on the
        // map.
        CalneVikApi.sendPosition(token, "trail-calnevik", "balai", 48.1, -1.68, 0)
        tap("Courses publiques")
        tap("Trail de Calnevik — 2027-05-16 à 09:00")
        // That race is not public, so it must not appear among the public races.
        app.onNodeWithText("Relais de nuit", true).assertDoesNotExist()
        show("Parcours : 5 points ; positions : 1")
        show("Tête / serre-file : 8 min 29 s")
        tap("Fermer")
        show("Trail de Calnevik — ")
    }

    @Test
    fun staffLogsInTracksSyncsAndStops() {
        val context = app.activity
        // The test WorkManager must exist before a fix schedules sync work, and with the
        // permission granted, Démarrer starts updates without a dialog.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        Shadows.shadowOf(context.application).grantPermissions(ACCESS_FINE_LOCATION)
        login("1357")
        tap("Démarrer")
        Shadows.shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = 47.2; longitude = -1.5; time = 1000 })
        show("1 position en attente")
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(PositionQueue.UNIQUE_WORK_NAME).get().single()
        // Meeting its constraints runs the worker, which must have sent the fix before the server
        // is asked for positions.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        assertEquals(listOf(PublicPosition("secours", 47.2, -1.5, 1000)), (CalneVikApi.positions("relais-nuit") as ApiResult.Success).value.positions)
        tap("Arrêter")
        show("Relais de nuit — ")
    }

    @Test
    fun loginWithoutCodeSendsNothingAndAWrongCodeShowsTheServersMessage() {
        login("")
        show("Choisissez un rôle et saisissez le code")
        // Only the course list and the race details reached the server; the blank code stopped the
        // login request.
        assertEquals(2, stub.server.requestCount)
        app.onNodeWithText("Code").performTextInput("0000")
        tap("Se connecter")
        // The server's 401 body comes through CalneVikApi.call as the message.
        show("Code incorrect")
    }
}

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val queue = PositionQueue(context)
    private val server = httpsServer().also { CalneVikApi.baseUrl = it.url("").toString().trimEnd('/') }
    private fun gpx(vararg points: String) = GpxParser.parse("<gpx:gpx>" + points.joinToString("") { "<gpx:$it/>" } + "</gpx:gpx>")
    private fun position(role: String, t: Long) = PendingPosition("jeton", "course", role, 1.0, 2.0, t)
    private fun answer(vararg codes: Int) = codes.forEach { server.enqueue(MockResponse().setResponseCode(it).setBody("réponse $it")) }
    private fun send(url: String) = RaceApi.sendPosition(url, "course", "a", 1.5, 2.5, 7)

    @Test
    fun gpxParser() {
        val route = arrayOf("rtept lat='5' lon='6'", "rtept lat='x' lon='6'", "rtept lat='91' lon='6'", "rtept lat='7' lon='8'")
        // Two valid track points win over route points. With a single track point the route is
        // used, skipping the non-numeric and out-of-range latitudes. One point of each kind gives
        // nothing.
        assertEquals(listOf(LatLng(1.0, 2.0), LatLng(3.0, 4.0)), gpx("trkpt lat='1' lon='2'", *route, "trkpt lat='3' lon='4'"))
        assertEquals(listOf(LatLng(5.0, 6.0), LatLng(7.0, 8.0)), gpx("trkpt lat='1' lon='2'", *route))
        assertEquals(emptyList<LatLng>(), gpx("trkpt lat='1' lon='2'", "rtept lat='5' lon='6'"))
        assertThrows(XmlPullParserException::class.java) { GpxParser.parse("<gpx><trkpt lat='1'") }
    }

    @Test
    fun positionQueueKeepsTheLatestPerRaceAndRole() {
        listOf(position("a", 10), position("a", 20), position("b", 5)).forEach(queue::upsert)
        // An unreadable stored entry must be skipped and must not break snapshot.
        context.getSharedPreferences("race_center_pending_positions", 0).edit().putString("illisible", "{").commit()
        assertEquals(setOf(20L, 5L), queue.snapshot().map { it.timestamp }.toSet())
        assertEquals("2 positions en attente", queue.pendingLabel())
        // A stale timestamp removes nothing, so a fix that replaced the sent one is kept.
        queue.removeIfTimestampMatches("course", "a", 10)
        assertEquals(20L, queue.latest("course", "a")?.timestamp)
        queue.removeIfTimestampMatches("course", "a", 20)
        assertEquals("1 position en attente", queue.pendingLabel())
    }

    @Test
    fun syncWorkerSendsNewestFirstDropsRefusedAndRetriesOnOtherErrors() {
        "abcde".forEachIndexed { i, role -> queue.upsert(position("$role", 10L - i)) }
        answer(200, 401, 403, 404, 500)
        assertEquals(Result.retry(), TestListenableWorkerBuilder<PositionSyncWorker>(context).build().doWork())
        // Requests go out newest first, from a with 10 to e with 6. The 200 removes a, the 401,
        // 403 and 404 drop b to d, and only e, answered 500, stays for the retry.
        assertEquals("abcde", List(5) { server.takeRequest().body.readUtf8().substringAfter("\"role\":\"")[0] }.joinToString(""))
        assertEquals(listOf("e"), queue.snapshot().map { it.roleId })
    }

    @Test
    fun httpCallsReportTheAnswerAndItsCode() {
        answer(409, 503)
        assertEquals(PositionSendResult(false, 409, "réponse 409"), send(CalneVikApi.baseUrl))
        // Plain HTTP to the HTTPS server fails before any status arrives, so no code is reported.
        assertNull(send(CalneVikApi.baseUrl.replace("https:", "http:")).httpCode)
        assertEquals(ApiResult.Error("réponse 503", 503), CalneVikApi.races())
    }
}
