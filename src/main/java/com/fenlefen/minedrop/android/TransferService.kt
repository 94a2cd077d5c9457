/*
 * A foreground service that mirrors the controller's active foreground transfer as an ongoing
 * notification with pause and cancel actions. Each start carries a generation. onStartCommand
 * checks it against controller.foregroundWork, enters the foreground and passes notification
 * actions to the controller. It then restarts a single collector that redraws the notification and
 * stops the service once the work becomes null. A wake-lock loop runs from the first accepted
 * start until onDestroy cancels the scope and reports the last accepted generation as stopped.
 */
package com.fenlefen.minedrop.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.fenlefen.minedrop.ui.jobStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class TransferService : Service() {
    /**
     * Main.immediate keeps the collector, the wake loop and the lifecycle callbacks on one thread,
     * so the mutable fields below are not raced. The SupervisorJob keeps one failing child from
     * cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val manager by lazy { checkNotNull(getSystemService(NotificationManager::class.java)) }
    private val controller: AndroidTransferController get() = (application as MineDropApplication).transfers
    private var observer: Job? = null
    private var wake: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Generation of the last accepted start, 0 before any. Notices from other generations are
     * ignored, and onDestroy reports this value.
     */
    private var generation = 0L
    /**
     * Latest startId seen, accepted or not. It is used by stopSelfResult in the collector.
     */
    private var lastStart = 0

    override fun onCreate() {
        super.onCreate()
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.transfer_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStart = startId
        val active = controller.foregroundWork.value
        // A missing intent or a generation that differs from the active one marks a stale start;
        // the service stops only if no observer is already serving a transfer. Started through
        // startForegroundService, it still enters the foreground before it stops.
        if (active == null || intent?.getLongExtra(GENERATION, 0) != active.generation) {
            if (observer == null) {
                // The placeholder has no job, so it shows the preparing text with no actions.
                // runCatching keeps a refused promotion from throwing here.
                runCatching { startForeground(NOTIFICATION, notification(ForegroundTransfer(generation, null)), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) }
                stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        generation = active.generation
        try {
            startForeground(NOTIFICATION, notification(active), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } catch (failure: Exception) {
            // Refusing foreground promotion must not crash the process.
            Log.e("MineDropTransfer", "Transfer service could not enter foreground", failure)
            // The controller is told this generation's service is gone even though the service
            // never ran.
            controller.serviceStopped(generation)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Only actions whose generation matched the active one reach this point, so a tap on an
        // outdated notification is dropped by the check above.
        if (intent.action == PAUSE || intent.action == CANCEL) {
            intent.getStringExtra(JOB)?.let {
                controller.stopFromNotification(generation, it, intent.action == CANCEL)
            }
        }

        // Only one collector may run.
        observer?.cancel()
        observer = scope.launch {
            // Each work value becomes a Notice of just the fields shown, so distinctUntilChanged
            // skips redraws that change nothing visible. For example, 41.2% and 41.7% both give
            // progress 41.
            controller.foregroundWork
                .map { work -> work?.let { Notice(it.generation, it.job?.job?.id, it.job?.deviceName, it.job?.job?.let { job -> jobStatus(job) }, progress(it)) } }
                .distinctUntilChanged()
                .collect {
                    // The notification is rebuilt from the current controller value, not from the
                    // Notice, so it always shows the newest bytes and status.
                    if (it == null) {
                        // stopSelfResult stops only if lastStart is the latest start, so a start
                        // still on its way keeps the service alive, and a stale one that came does not.
                        stopForeground(STOP_FOREGROUND_REMOVE); stopSelfResult(lastStart)
                    } else if (it.generation == generation) controller.foregroundWork.value?.let { current -> manager.notify(NOTIFICATION, notification(current)) }
                }
        }
        // The wake lock is reacquired with a timeout in short intervals, so it lapses on its own
        // once the loop stops.
        if (wake == null) {
            wakeLock = checkNotNull(getSystemService(PowerManager::class.java)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "$packageName:transfer",
            ).apply { setReferenceCounted(false) }
            // The lock is taken for 60 seconds and renewed every 30, so it never expires while the
            // loop runs. Because it is not reference counted, the repeated acquires do not stack.
            wake = scope.launch { while (true) { wakeLock?.acquire(60_000); delay(30_000) } }
        }
        return START_NOT_STICKY
    }

    private fun notification(active: ForegroundTransfer): Notification {
        val job = active.job?.job
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one tap intent that reopens the existing
        // activity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Without a known percentage, the bar is shown as indeterminate at 0.
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_transfer)
            .setContentTitle(getString(R.string.transfer_channel))
            .setContentText(active.job?.let { "${it.deviceName} · ${jobStatus(it.job)}" } ?: getString(R.string.transfer_preparing))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_PROGRESS).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setProgress(100, progress(active) ?: 0, progress(active) == null)
        // Pause and cancel actions carry the transfer generation and the job id.
        if (job != null) listOf(PAUSE to R.string.transfer_pause, CANCEL to R.string.transfer_cancel).forEach { (action, label) ->
            val intent = Intent(this, TransferService::class.java).setAction(action)
                .putExtra(GENERATION, active.generation)
                .putExtra(JOB, job.id)
            // Extras are not part of PendingIntent identity, so FLAG_UPDATE_CURRENT replaces the
            // stored generation and job id with the latest ones.
            builder.addAction(Notification.Action.Builder(null, getString(label), PendingIntent.getService(
                this, if (action == PAUSE) 1 else 2, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )).build())
        }
        return builder.build()
    }

    /**
     * Holds only what the notification displays, giving distinctUntilChanged a value-based
     * comparison.
     */
    private data class Notice(val generation: Long, val id: String?, val name: String?, val status: String?, val progress: Int?)
    override fun onDestroy() {
        /**
         * The scope is cancelled first, so neither the collector nor the wake loop can act after
         * the lock is released and the stop is reported.
         */
        scope.cancel(); wakeLock?.takeIf { it.isHeld }?.release(); stopForeground(STOP_FOREGROUND_REMOVE); controller.serviceStopped(generation); super.onDestroy()
    }

    companion object {
        const val NOTIFICATION = 1
        private const val CHANNEL = "transfers"
        private const val PAUSE = "com.fenlefen.minedrop.PAUSE_TRANSFER"
        private const val CANCEL = "com.fenlefen.minedrop.CANCEL_TRANSFER"
        private const val GENERATION = "generation"
        private const val JOB = "job"
        internal fun start(context: Context, generation: Long) {
            // The generation extra is what onStartCommand compares with the active work before
            // accepting the start.
            context.startForegroundService(Intent(context, TransferService::class.java).putExtra(GENERATION, generation))
        }
        private fun progress(active: ForegroundTransfer): Int? {
            val job = active.job?.job ?: return null
            // A missing or zero total returns null, giving an indeterminate bar and avoiding a
            // division by zero.
            val total = job.manifest.totalBytes?.takeIf { it > 0 } ?: return null
            // For example, 250 of 1000 bytes gives 25. A byte count above the total is clamped to
            // 100.
            return ((job.progress.bytes.toDouble() / total) * 100.0).toInt().coerceIn(0, 100)
        }
    }
}
