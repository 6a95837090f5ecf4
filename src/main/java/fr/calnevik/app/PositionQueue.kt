/*
 * Keeps at most one unsent position per race and role as JSON in a private SharedPreferences file,
 * so each upsert replaces the previous one, and every access is guarded by POSITION_QUEUE_LOCK.
 * PositionSyncWorker, queued by scheduleSync, sends a snapshot and removes each entry only if its
 * timestamp is unchanged.
 */
package fr.calnevik.app

import android.content.Context
import android.content.SharedPreferences
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class PositionQueue(context: Context) {
    private val appContext = context.applicationContext
    /**
     * snapshot and clear act on every entry of this file, not only on position keys.
     */
    private val preferences: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun upsert(position: PendingPosition) {
        synchronized(POSITION_QUEUE_LOCK) {
            // apply() updates memory at once and writes to disk later; the same race and role
            // always map to the same key, so the older position is overwritten.
            preferences.edit().putString(key(position.raceId, position.roleId), toJson(position)).apply()
        }
    }

    fun latest(raceId: String, roleId: String): PendingPosition? = synchronized(POSITION_QUEUE_LOCK) {
        val json = preferences.getString(key(raceId, roleId), null) ?: return null
        return fromJson(json)
    }

    fun snapshot(): List<PendingPosition> = synchronized(POSITION_QUEUE_LOCK) {
        // Non-string values and JSON that fromJson rejects are skipped, and the order is not
        // defined.
        preferences.all.values
            .mapNotNull { (it as? String)?.let(::fromJson) }
    }

    fun removeIfTimestampMatches(raceId: String, roleId: String, timestamp: Long) {
        synchronized(POSITION_QUEUE_LOCK) {
            val queuedKey = key(raceId, roleId)
            val queued = preferences.getString(queuedKey, null)?.let(::fromJson)
            // A missing entry gives null, which never equals the timestamp, so nothing is removed;
            // a newer position with another timestamp stays.
            if (queued?.timestamp == timestamp) preferences.edit().remove(queuedKey).apply()
        }
    }

    fun clear() = synchronized(POSITION_QUEUE_LOCK) {
        preferences.edit().clear().apply()
    }
    fun count(): Int = snapshot().size
    fun pendingLabel(): String {
        val count = count()
        // For example, 1 gives the singular label, while 0 or 3 give the plural form.
        return if (count == 1) "1 position en attente" else "$count positions en attente"
    }

    fun scheduleSync() {
        val request = OneTimeWorkRequestBuilder<PositionSyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        // KEEP drops this request while work of the same name is pending or running; retries wait
        // 10 s at first, then grow exponentially.
        WorkManager.getInstance(appContext).enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    private fun key(raceId: String, roleId: String) = "position_${sha256("$raceId|$roleId")}"
    private fun toJson(position: PendingPosition): String = JSONObject()
        .put("token", position.token).put("race", position.raceId).put("role", position.roleId)
        .put("lat", position.latitude).put("lng", position.longitude).put("t", position.timestamp).toString()

    /**
     * Missing fields, wrong types or broken JSON return null instead of throwing.
     */
    private fun fromJson(text: String): PendingPosition? = try {
        val item = JSONObject(text)
        PendingPosition(item.getString("token"), item.getString("race"), item.getString("role"), item.getDouble("lat"), item.getDouble("lng"), item.getLong("t"))
    } catch (_: Exception) { null }

    companion object {
        private const val PREFS_NAME = "race_center_pending_positions"
        const val UNIQUE_WORK_NAME = "race_center_pending_position_sync"
    }
}
