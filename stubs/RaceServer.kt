// Stand-in for the race server, which can't be had here: serves on localhost over HTTPS what CalneVikApi calls,
// with the races of stubs/races.json.
package fr.calnevik.stubs

import java.io.File
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.math.*
import okhttp3.mockwebserver.*
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.*

private val tls = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    .let { HandshakeCertificates.Builder().heldCertificate(it).addTrustedCertificate(it.certificate).build() }

/** A MockWebServer on localhost over HTTPS, trusted by this JVM's HttpsURLConnection. */
fun httpsServer() = MockWebServer().apply {
    useHttps(tls.sslSocketFactory(), false)
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory())
}

class RaceServer : Dispatcher() {
    private val races = JSONArray(File("stubs/races.json").readText()).list { getJSONObject(it) }
    private val tokens = mutableSetOf<String>()
    private val latest = mutableMapOf<String, MutableMap<String, JSONObject>>()
    val server = httpsServer().also { it.dispatcher = this }
    val url = server.url("/").toString().trimEnd('/')

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments
        val body = request.body.readUtf8()
        val race = races.find { path[0] == "races" && it.getString("id") == path.getOrNull(1) }
        return when {
            path == listOf("races") || path == listOf("races", "public") -> ok(JSONArray(races.filter { path.size == 1 || it.getBoolean("public") }.map(::open)))
            path == listOf("positions") -> position(request.requestUrl!!.queryParameter("token"), JSONObject(body))
            race == null -> text(404, "Introuvable")
            path.size == 2 -> ok(open(race))
            path[2] == "gpx" -> text(200, "<gpx><trk><trkseg>" + route(race).joinToString("") { "<trkpt lat=\"${it[0]}\" lon=\"${it[1]}\"/>" } + "</trkseg></trk></gpx>")
            path[2] == "positions" -> ok(JSONObject().put("roles", race.getJSONArray("roles")).put("positions", JSONArray(positions(race).values)))
            path[2] == "gaps" -> ok(JSONArray(gaps(race)))
            path[2] == "login" -> JSONObject(body).let {
                if (race.getJSONObject("codes").optString(it.optString("role"), null) != it.optString("code")) text(401, "Code incorrect")
                else ok(JSONObject().put("token", UUID.randomUUID().toString().also { token -> tokens += token }))
            }
            else -> text(404, "Introuvable")
        }
    }

    private fun position(token: String?, p: JSONObject): MockResponse {
        val race = races.find { it.getString("id") == p.optString("race") }
        if (token !in tokens) return text(401, "Jeton inconnu")
        if (race == null || !race.getJSONObject("codes").has(p.optString("role"))) return text(404, "Course ou rôle inconnu")
        positions(race)[p.getString("role")] = p
        return text(200, "OK")
    }

    /** Each pair's gap: the distance along the route between the two roles' latest positions, at the race's speed. */
    private fun gaps(race: JSONObject) = race.getJSONArray("gaps").list { getJSONObject(it) }.map { pair ->
        val at = pair.getJSONArray("roles").list { positions(race)[getString(it)] }.filterNotNull()
        val gap = JSONObject().put("id", pair.getString("id")).put("label", pair.getString("label"))
        if (at.size < 2) gap.put("status", "missing").put("gapSeconds", JSONObject.NULL).put("message", "Position manquante")
        else gap.put("status", "ok").put("gapSeconds", (abs(along(race, at[0]) - along(race, at[1])) / race.getDouble("speedMps")).roundToInt()).put("message", "")
    }

    /** Distance from the start to the route point nearest to the position. */
    private fun along(race: JSONObject, p: JSONObject): Double {
        val route = route(race)
        val nearest = route.indices.minBy { meters(route[it], doubleArrayOf(p.getDouble("lat"), p.getDouble("lng"))) }
        return (1..nearest).sumOf { meters(route[it - 1], route[it]) }
    }

    private fun meters(a: DoubleArray, b: DoubleArray) = 111_195 * hypot(b[0] - a[0], (b[1] - a[1]) * cos(Math.toRadians(a[0])))

    private fun open(race: JSONObject) = JSONObject(race.toString()).apply { remove("codes") }.put("gpxUrl", "$url/races/${race.getString("id")}/gpx")
    private fun route(race: JSONObject) = race.getJSONArray("route").list { getJSONArray(it).let { p -> doubleArrayOf(p.getDouble(0), p.getDouble(1)) } }
    private fun positions(race: JSONObject) = latest.getOrPut(race.getString("id")) { linkedMapOf() }
    private fun ok(json: Any) = text(200, json.toString())
    private fun text(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)
    private fun <T> JSONArray.list(item: JSONArray.(Int) -> T) = (0 until length()).map { item(it) }
}
