/*
 * Records the signed-in employee's location while their shift is on, as a foreground service of
 * type location. A status check (TaskRunnable kind 1) asks the server for the shift window, then
 * ShiftStartTask starts sampling inside it: one current-location fix per 10-minute bucket, queued
 * in the "minilomezh_background_location" preferences and uploaded by LocationUploadTask. A wake
 * alarm repeats the check every 10 minutes. The ongoing notification shows the latest notice.
 */
package com.bririlix.minierp

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.tasks.TaskRunnable
import app.ui.ApiResponse
import app.ui.DeviceInfo
import app.ui.LocationForwarder
import app.ui.LocationUploadTask
import app.ui.PushRegistry
import app.ui.SystemEventReceiver
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class BackgroundLocationService : Service() {
    /**
     * Main-thread handler for the start and sample posts; onDestroy removes every callback and
     * message on it, so nothing posted runs after destruction.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /** One status check at a time. */
    @JvmField val sending = AtomicBoolean(false)
    /** One upload drain at a time. */
    @JvmField val uploadScheduled = AtomicBoolean(false)
    /**
     * True from startSampling until stopSampling; volatile, so a write on one thread is seen on
     * the others.
     */
    @JvmField @Volatile var requesting = false
    @JvmField @Volatile var tracking = false
    @JvmField var windowStart = 0L
    @JvmField var windowEnd = 0L
    /**
     * Set first in onDestroy, before sampling stops and posts are dropped; volatile for reads on
     * other threads.
     */
    @JvmField @Volatile var destroyed = false
    /**
     * Signal of the one outstanding current-location request: startSampling cancels any earlier
     * one before replacing it, and stopSampling cancels and clears it.
     */
    private var pendingFix: CancellationSignal? = null
    /**
     * Registered in onCreate and unregistered in onDestroy; the two must stay paired, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private val wakeReceiver = SystemEventReceiver(this, 0)

    /**
     * compareAndSet lets only one status check be queued on the worker; a post while the flag is
     * still set does nothing, so the flag must be cleared before another check can start.
     */
    @JvmField val startRunnable = Runnable {
        if (sending.compareAndSet(false, true)) worker.execute(TaskRunnable(1, this, LocationUploadTask(this, 1)))
    }

    @JvmField val sampleRunnable = LocationUploadTask(this, 2)

    /**
     * A getter, so each use looks the preferences file up again by name.
     */
    private val state get() = getSharedPreferences(PREFS, MODE_PRIVATE)

    override fun onCreate() {
        super.onCreate()
        running = true
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "ثبت موقعیت شیفت", NotificationManager.IMPORTANCE_LOW)
        )
        // The service is started with startForegroundService, so it must enter the foreground
        // promptly; the location type is passed only from Android Q on, and 0 before.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(state.getString("last_notice", null) ?: "بررسی ساعات شیفت…"),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        )
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the wake receiver.
        ContextCompat.registerReceiver(
            this, wakeReceiver, IntentFilter("com.bririlix.minierp.solar.SAMPLE_WAKE"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start command posts a status check; START_STICKY lets the system recreate the
        // service after a kill, with a null intent.
        handler.post(startRunnable)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        destroyed = true
        // Cancels any pending fix before the handler is cleared and the receiver unregistered.
        stopSampling()
        handler.removeCallbacksAndMessages(null)
        unregisterReceiver(wakeReceiver)
        running = false
        super.onDestroy()
    }

    private fun notification(text: String) = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("ثبت موقعیت شیفت")
        .setContentText(text)
        .setOngoing(true)
        .build()

    fun showNotice(text: String) {
        // Stored so that a recreated service and statusJson show the same text; notify with the
        // same ID replaces the ongoing notification.
        state.edit().putString("last_notice", text).apply()
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    fun stopSampling() {
        requesting = false
        pendingFix?.cancel()
        pendingFix = null
    }

    fun scheduleUpload() {
        if (uploadScheduled.compareAndSet(false, true)) worker.execute(LocationUploadTask(this, 0))
    }

    fun onLocationChanged(location: Location) {
        // Ten-minute bucket of the current time; for example 1,700,000,123,456 ms divided by
        // 600,000 gives bucket 2,833,333.
        val bucket = System.currentTimeMillis() / 600000
        synchronized(queueLock) {
            val queue = queue()
            val queued = (0 until queue.length()).any { queue.getJSONObject(it).optLong("bucket") == bucket }
            // At most one entry per bucket; a bucket already uploaded is skipped, and with no
            // upload yet the default -1 accepts any bucket.
            if (!queued && bucket > state.getLong("last_uploaded_bucket", -1)) {
                queue.put(
                    JSONObject().put("bucket", bucket).put("latitude", location.latitude)
                        .put("longitude", location.longitude).put("accuracy", location.accuracy.toDouble())
                        .put("recorded_at", Instant.ofEpochMilli(location.time.takeIf { it > 0 } ?: System.currentTimeMillis()).toString())
                )
                state.edit().putString("queue", queue.toString()).apply()
            }
        }
        // Sampling stops and an upload is scheduled even when the fix was not queued.
        stopSampling()
        scheduleUpload()
    }

    /**
     * Parses the stored queue on each call; callers hold queueLock so the read and the write back
     * form one step.
     */
    private fun queue() = JSONArray(state.getString("queue", "[]"))

    /**
     * Null when the queue is empty.
     */
    fun peekFirstQueued(): JSONObject? = synchronized(queueLock) { queue().optJSONObject(0) }

    fun removeBucket(bucket: Long) {
        synchronized(queueLock) {
            val queue = queue()
            val kept = JSONArray()
            // Entries without a bucket read as -1 and are kept unless -1 itself is removed.
            for (i in 0 until queue.length()) queue.getJSONObject(i).takeIf { it.optLong("bucket", -1) != bucket }?.let(kept::put)
            state.edit().putString("queue", kept.toString()).apply()
        }
    }

    /** POSTs the body with the device token and device description; the reply's code and JSON. */
    fun postTracking(json: JSONObject): ApiResponse {
        // A missing token is sent as an empty field rather than JSON null.
        json.put("token", PushRegistry.getStateStore(this).getString("notification_token", null).orEmpty())
            .put("device", DeviceInfo.buildDeviceInfo(this))
        val connection = URL("https://erp.company.example/minilomezh/api/background-location.php").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            // Reading the code sends the request and waits for the reply.
            val code = connection.responseCode
            // Error replies are read from errorStream, which can be null; the body is then empty.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is not JSON becomes an empty object, so the caller always gets an object
            // and reads the outcome from the code.
            val parsed = try { JSONObject(body) } catch (e: JSONException) { JSONObject() }
            return ApiResponse(code, parsed)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val PREFS = "minilomezh_background_location"
        private const val CHANNEL = "minilomezh_background_location"
        private const val NOTIFICATION_ID = 7301
        /**
         * A single thread shared by every service instance in the process, so status checks and
         * uploads run one at a time in submission order.
         */
        private val worker = Executors.newSingleThreadExecutor()
        private val queueLock = Any()

        /**
         * True between onCreate and onDestroy; reported by statusJson.
         */
        @JvmField @Volatile var running = false

        @JvmStatic
        fun hasLocationPermissions(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        @JvmStatic
        fun setTrackingEnabled(enabled: Boolean, context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("tracking_enabled", enabled).apply()
        }

        @JvmStatic
        fun isTrackingEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("tracking_enabled", false)

        @JvmStatic
        fun startIfAllowed(context: Context): Boolean {
            // Starts only with tracking turned on, fine location granted, a stored notification
            // token and, from Android 13, notification permission; otherwise returns false without
            // starting.
            if (!isTrackingEnabled(context) || !hasLocationPermissions(context)) return false
            if (PushRegistry.getStateStore(context).getString("notification_token", null).isNullOrBlank()) return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
            ContextCompat.startForegroundService(context, Intent(context, BackgroundLocationService::class.java))
            return true
        }

        @JvmStatic
        fun stopBackgroundLocation(context: Context) {
            // The flag is cleared first, so startIfAllowed refuses until tracking is turned on
            // again.
            setTrackingEnabled(false, context)
            context.stopService(Intent(context, BackgroundLocationService::class.java))
        }

        @JvmStatic
        fun statusJson(context: Context): JSONObject {
            val json = JSONObject().put("enabled", isTrackingEnabled(context)).put("running", running)
                .put("permission", hasLocationPermissions(context))
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_notice", null)?.let { json.put("message", it) }
            return json
        }

        @JvmStatic
        @SuppressLint("MissingPermission")
        fun startSampling(service: BackgroundLocationService) {
            service.requesting = true
            service.pendingFix?.cancel()
            val signal = CancellationSignal().also { service.pendingFix = it }
            LocationManagerCompat.getCurrentLocation(
                service.getSystemService(LocationManager::class.java), LocationManager.GPS_PROVIDER, signal,
                ContextCompat.getMainExecutor(service), LocationForwarder(service)::accept
            )
        }
    }
}
