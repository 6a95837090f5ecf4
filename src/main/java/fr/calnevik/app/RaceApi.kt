/*
 * Posts one race position as a JSON object over HTTPS and returns the outcome as a
 * PositionSendResult; exceptions are caught and turned into a failed result, never rethrown.
 */
package fr.calnevik.app

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object RaceApi {
    fun sendPosition(
        endpointUrl: String,
        race: String,
        role: String,
        latitude: Double,
        longitude: Double,
        timestamp: Long,
    ): PositionSendResult {
        // Declared outside the try so the finally block can disconnect it even when a later step
        // throws.
        var connection: HttpsURLConnection? = null
        return try {
            val payload = JSONObject()
                .put("race", race)
                .put("role", role)
                .put("lat", latitude)
                .put("lng", longitude)
                .put("t", timestamp)
                .toString()

            // A non-HTTPS URL makes this cast throw, which lands in the catch branch with a null
            // httpCode.
            connection = (URL(endpointUrl).openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }

            // Closing the writer through use completes the request body before the response code
            // is read.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload)
            }

            val responseCode = connection.responseCode
            // Only 2xx codes count as success; any other code is still reported through httpCode.
            val success = responseCode in 200..299
            // Error responses carry their body on the error stream
            val stream = if (success) connection.inputStream else connection.errorStream
            // errorStream can be null, so the body falls back to empty and the message becomes the
            // placeholder text.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.trim().orEmpty()

            PositionSendResult(
                success = success,
                httpCode = responseCode,
                message = body.ifEmpty { "Réponse vide" },
            )
        } catch (e: Exception) {
            e.printStackTrace()
            PositionSendResult(
                success = false,
                httpCode = null,
                message = e.message ?: "Erreur réseau inconnue",
            )
        } finally {
            connection?.disconnect()
        }
    }

}
