/*
 * Turns the race server's HTTP endpoints into typed results. Most endpoint functions build a URL
 * from baseUrl and hand it, with a parse lambda, to call. Call runs http, parses a 2xx body with
 * org.json into the app's models, and turns any other status or any exception into
 * ApiResult.Error. Requests without a body are GETs; login passes a JSON body and so becomes a
 * POST. sendPosition alone goes through RaceApi and only converts its result.
 */
package fr.calnevik.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/** The race server's client: blocking calls that never throw; a non-2xx answer or a failure is an ApiResult.Error. */
internal object CalneVikApi {
    /**
     * Read at each call, so tests can point it elsewhere; paths are appended with a leading slash,
     * so it must not end in '/'.
     */
    var baseUrl = "https://api.calnevik.fr"

    fun publicRaces() = call("$baseUrl/races/public") { summaries(JSONArray(it)) }
    fun races() = call("$baseUrl/races") { summaries(JSONArray(it)) }

    fun race(id: String) = call("$baseUrl/races/$id") {
        with(JSONObject(it)) {
            // A missing field or a wrong type throws JSONException, which call reports as an Error
            // without a code.
            PublicRace(getString("id"), getString("title"), getString("raceDate"), getString("startTime"), getString("gpxUrl"), roles(getJSONArray("roles")),
                getLong("positionRefreshMs"), getLong("positionMaxAgeMs"), getLong("gapRefreshMs"))
        }
    }

    fun route(gpxUrl: String) = call(gpxUrl) { GpxParser.parse(it) }

    fun positions(raceId: String) = call("$baseUrl/races/$raceId/positions") {
        with(JSONObject(it)) {
            // A missing or null t gives a null timestamp, which the public map then always treats
            // as fresh.
            TrackingPositionsSnapshot(roles(getJSONArray("roles")), getJSONArray("positions").objects { PublicPosition(getString("role"), getDouble("lat"), getDouble("lng"), if (isNull("t")) null else getLong("t")) })
        }
    }

    fun gaps(raceId: String) = call("$baseUrl/races/$raceId/gaps") {
        JSONArray(it).objects { RaceGap(getString("id"), getString("label"), getString("status"), if (isNull("gapSeconds")) null else getInt("gapSeconds"), getString("message")) }
    }

    fun login(raceId: String, roleId: String, code: String) =
        call("$baseUrl/races/$raceId/login", JSONObject().put("role", roleId).put("code", code).toString()) { JSONObject(it).getString("token") }

    fun sendPosition(token: String, raceId: String, roleId: String, latitude: Double, longitude: Double, timestamp: Long): ApiResult<Unit> {
        val result = RaceApi.sendPosition("$baseUrl/positions?token=${URLEncoder.encode(token, "UTF-8")}", raceId, roleId, latitude, longitude, timestamp)
        return if (result.success) ApiResult.Success(Unit) else ApiResult.Error(result.message, result.httpCode)
    }

    private fun <T> call(url: String, body: String? = null, parse: (String) -> T): ApiResult<T> = try {
        val response = http(url, body)
        // An error answer's body becomes the message; an empty body, for example a 503 with no
        // error stream, gives "Erreur HTTP 503". A parse failure on a 2xx answer is caught below,
        // like a network failure.
        if (response.code in 200..299) ApiResult.Success(parse(response.body)) else ApiResult.Error(response.body.ifBlank { "Erreur HTTP ${response.code}" }, response.code)
    } catch (e: Exception) {
        ApiResult.Error(e.message ?: "Erreur réseau inconnue")
    }

    private fun http(url: String, body: String?): HttpResponse {
        // Connecting and reading each give up after 8 s, so a stalled server ends in an Error
        // instead of blocking the IO thread without limit.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000 }
        try {
            if (body != null) connection.apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json; charset=UTF-8") }
                .outputStream.bufferedWriter().use { it.write(body) }
            // HttpURLConnection throws on inputStream for error codes, so those are read from
            // errorStream, which may be null and then yields an empty body.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            return HttpResponse(connection.responseCode, stream?.bufferedReader()?.use { it.readText() }?.trim().orEmpty())
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Each element must be a JSON object, or getJSONObject throws and the whole call becomes an
     * Error.
     */
    private fun <T> JSONArray.objects(item: JSONObject.() -> T) = (0 until length()).map { getJSONObject(it).item() }
    private fun roles(a: JSONArray) = a.objects { TrackingRole(getString("id"), getString("label"), getString("color")) }
    private fun summaries(a: JSONArray) = a.objects { RaceSummary(getString("id"), getString("title"), getString("raceDate"), getString("startTime")) }
}
