package fr.calnevik.app

/** One position waiting to be sent, with the token it is sent under. */
internal data class PendingPosition(
    val token: String,
    val raceId: String,
    val roleId: String,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
)

/** Guards every read and write of the pending positions, across queues and the sync worker. */
internal val POSITION_QUEUE_LOCK = Any()
