/*
 * Runs the whole app in one activity, with Compose state fields holding the data. Each network
 * call goes through load or fetch: on success they store the result and switch screen, and on
 * failure they set message. Spectators go from the public list to a map whose positions and gaps
 * are polled until it is closed. Staff pick a race and log in with a role and a code; GPS fixes
 * are then queued in PositionQueue to be sent in the background. A fix is queued only once race
 * and role are set, so login must come before tracking.
 */
package fr.calnevik.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.*
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.*
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.*
import org.maplibre.android.geometry.LatLng

/** Holds the app's state; `screen` picks what shows. Network calls run off the main thread. */
class MainActivity : ComponentActivity() {
    private var screen by mutableStateOf(Screen.HOME)
    private var message by mutableStateOf<String?>(null)
    private var races by mutableStateOf(emptyList<RaceSummary>())
    private var race by mutableStateOf<PublicRace?>(null)
    private var route by mutableStateOf(emptyList<LatLng>())
    private var positions by mutableStateOf(emptyList<PublicPosition>())
    private var gaps by mutableStateOf(emptyList<RaceGap>())
    private var role by mutableStateOf<TrackingRole?>(null)
    private var code by mutableStateOf("")
    /**
     * Not Compose state, since no screen shows it; a successful login sets it, and it is copied
     * into each queued position.
     */
    private var token = ""
    private var lastFix by mutableStateOf<Location?>(null)
    private var pending by mutableIntStateOf(0)
    /**
     * The polling job of the open public race; cancelling it stops both of its loops.
     */
    private var refresh: Job? = null
    private val queue by lazy { PositionQueue(this) }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val listener = LocationListener { onFix(it) }
    /**
     * Registered as a field so that it exists before the activity starts; a refusal starts
     * nothing.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) startUpdates() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Column(Modifier.padding(16.dp)) {
                    // An error shows above every screen until the next successful fetch clears it.
                    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    when (screen) {
                        Screen.HOME -> {
                            Button(LoadPublicCoursesAction(this@MainActivity)) { Text("Courses publiques") }
                            Button(LoadCoursesAction(this@MainActivity)) { Text("Équipe de course") }
                        }
                        Screen.PUBLIC_COURSES -> RaceList(OpenPublicRaceAction(this@MainActivity))
                        Screen.PUBLIC_MAP -> PublicMap()
                        Screen.COURSES -> RaceList(::selectCourse)
                        Screen.LOGIN -> Login()
                        Screen.MAP -> Tracking()
                    }
                }
            }
        }
    }

    private fun <T> load(call: () -> ApiResult<T>, onSuccess: (T) -> Unit) { lifecycleScope.launch { fetch(call, onSuccess) } }

    private suspend fun <T> fetch(call: () -> ApiResult<T>, onSuccess: (T) -> Unit) {
        // The call blocks, so it runs on the IO pool; the result is handled back in
        // lifecycleScope, on the main thread, where state may be written.
        when (val result = withContext(Dispatchers.IO) { call() }) {
            is ApiResult.Success -> { message = null; onSuccess(result.value) }
            is ApiResult.Error -> message = result.message
        }
    }

    fun loadPublicCourses() = load(CalneVikApi::publicRaces) { races = it; screen = Screen.PUBLIC_COURSES }

    fun loadCourses() = load(CalneVikApi::races) { races = it; screen = Screen.COURSES }

    /**
     * Clears the previous race's route, positions and gaps so they are not drawn under the new
     * title.
     */
    internal fun openPublicRace(summary: RaceSummary) = load({ CalneVikApi.race(summary.id) }) { r ->
        race = r; route = emptyList(); positions = emptyList(); gaps = emptyList(); screen = Screen.PUBLIC_MAP
        load({ CalneVikApi.route(r.gpxUrl) }) { route = it }
        // Both loops are children of one job: positions are fetched every positionRefreshMs and
        // gaps every gapRefreshMs. A failed poll only sets message, and the loop goes on.
        refresh = lifecycleScope.launch {
            launch { while (true) { fetch({ CalneVikApi.positions(r.id) }) { positions = it.positions }; delay(r.positionRefreshMs) } }
            while (true) { fetch({ CalneVikApi.gaps(r.id) }) { gaps = it }; delay(r.gapRefreshMs) }
        }
    }

    fun closePublicRace() {
        refresh?.cancel()
        screen = Screen.PUBLIC_COURSES
    }

    private fun selectCourse(summary: RaceSummary) = load({ CalneVikApi.race(summary.id) }) { race = it; role = null; code = ""; screen = Screen.LOGIN }

    fun authenticateSelectedCourse() {
        val r = race ?: return
        val selected = role
        // Without a role or a code, no request is sent at all.
        if (selected == null || code.isBlank()) {
            message = "Choisissez un rôle et saisissez le code"
            return
        }
        load({ CalneVikApi.login(r.id, selected.id, code) }) { token = it; lastFix = null; screen = Screen.MAP }
    }

    fun requestPermissionsAndStart() {
        if (checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) startUpdates() else permission.launch(ACCESS_FINE_LOCATION)
    }

    /**
     * GPS only, at most one fix every 5000 ms and no minimum distance, so a runner standing still
     * keeps reporting.
     */
    private fun startUpdates() = locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0f, listener)

    private fun onFix(location: Location) {
        // A fix that arrives with no race or no role is dropped before anything is queued.
        queue.upsert(PendingPosition(token, race?.id ?: return, role?.id ?: return, location.latitude, location.longitude, location.time))
        queue.scheduleSync()
        lastFix = location
        pending = queue.count()
    }

    fun stopTrackingAndReturn() {
        // Stops new fixes but leaves the queued positions and the token in place.
        locationManager.removeUpdates(listener)
        screen = Screen.COURSES
    }

    @Composable
    private fun RaceList(onOpen: (RaceSummary) -> Unit) {
        Button({ screen = Screen.HOME }) { Text("Retour") }
        LazyColumn {
            items(races) { r -> Text("${r.title} — ${r.raceDate} à ${r.startTime}", Modifier.fillMaxWidth().clickable { onOpen(r) }.padding(8.dp)) }
        }
    }

    @Composable
    private fun PublicMap() {
        val r = race ?: return
        val now = System.currentTimeMillis()
        // Positions older than positionMaxAgeMs are hidden, while those without a timestamp are
        // kept. With a maximum age of 60000 ms, a fix from 70000 ms ago is dropped.
        val shown = positions.filter { p -> p.timestamp?.let { now - it <= r.positionMaxAgeMs } ?: true }
        Text(r.title)
        Button(ClosePublicRaceAction(this@MainActivity)) { Text("Fermer") }
        Canvas(Modifier.fillMaxWidth().height(240.dp).semantics { contentDescription = "Parcours : ${route.size} points ; positions : ${shown.size}" }) {
            if (route.isEmpty()) return@Canvas
            val (south, north) = route.minOf { it.latitude } to route.maxOf { it.latitude }
            val (west, east) = route.minOf { it.longitude } to route.maxOf { it.longitude }
            // Maps the route's bounding box linearly onto the canvas. With west at -1.7, east at
            // -1.6 and a width of 1000 px, longitude -1.65 lands at x 500. Y counts from north
            // because screen y grows downward, and the 1e-9 prevents a division by zero on a route
            // along a single latitude or longitude.
            fun at(p: LatLng) = Offset((size.width * (p.longitude - west) / (east - west + 1e-9)).toFloat(), (size.height * (north - p.latitude) / (north - south + 1e-9)).toFloat())
            route.zipWithNext { a, b -> drawLine(Color.Blue, at(a), at(b), 4f) }
            // Each dot takes its role's colour; a position whose role is not in the race's list is
            // drawn gray.
            shown.forEach { p -> drawCircle(r.roles.find { it.id == p.roleId }?.let { Color(android.graphics.Color.parseColor(it.color)) } ?: Color.Gray, 12f, at(LatLng(p.latitude, p.longitude))) }
        }
        // 509 s shows as 8 min 29 s; a null gap shows the server's message instead.
        gaps.forEach { g -> Text("${g.label} : " + (g.gapSeconds?.let { "${it / 60} min ${it % 60} s" } ?: g.message)) }
    }

    @Composable
    private fun Login() {
        val roles = race?.roles.orEmpty()
        Text(race?.title.orEmpty())
        LazyColumn { items(roles.size) { LoginScreenItemContent(it, roles, role) { selected -> role = selected } } }
        OutlinedTextField(code, { code = it }, label = { Text("Code") })
        Button(AuthenticateSelectedCourseAction(this@MainActivity)) { Text("Se connecter") }
    }

    @Composable
    private fun Tracking() {
        // The queue can shrink without any fix arriving, for example after a sync, so its count is
        // re-read every second while this screen is shown.
        LaunchedEffect(Unit) { while (true) { pending = queue.count(); delay(1000) } }
        Text("${race?.title} — ${role?.label}")
        Button(RequestPermissionsAndStartAction(this@MainActivity)) { Text("Démarrer") }
        lastFix?.let { Text("Dernière position : ${it.latitude}, ${it.longitude}") }
        if (pending > 0) Text(queue.pendingLabel())
        Button(StopTrackingAndReturnAction(this@MainActivity)) { Text("Arrêter") }
    }
}
