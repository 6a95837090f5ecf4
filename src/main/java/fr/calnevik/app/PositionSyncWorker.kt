package fr.calnevik.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

internal class PositionSyncWorker(appContext: Context, parameters: WorkerParameters) : Worker(appContext, parameters) {
    override fun doWork(): Result {
        val queue = PositionQueue(applicationContext)
        // Sends the newest positions first.
        val positions = queue.snapshot().sortedByDescending { it.timestamp }
        for (position in positions) {
            when (val result = CalneVikApi.sendPosition(position.token, position.raceId, position.roleId, position.latitude, position.longitude, position.timestamp)) {
                is ApiResult.Success -> queue.removeIfTimestampMatches(position.raceId, position.roleId, position.timestamp)
                is ApiResult.Error -> {
                    // Une position est conservée par (race, role). Seul le même
                    // timestamp est retiré, pour ne pas effacer une position
                    // plus récente capturée pendant l'envoi.
                    if (result.httpCode in setOf(401, 403, 404)) queue.removeIfTimestampMatches(position.raceId, position.roleId, position.timestamp) else return Result.retry()
                }
            }
        }
        // Retries while entries remain, including positions queued while this run was sending.
        return if (queue.count() == 0) Result.success() else Result.retry()
    }
}
