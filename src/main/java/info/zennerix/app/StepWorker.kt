package info.zennerix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ✨ Addımlar — telefonun addım sensorundan cari sayı götürür,
 * gün ərzindəki fərqi hesablayır və serverə göndərir.
 */
class StepWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        val c = applicationContext
        // Below API 29 no runtime permission is needed. Returning success keeps the periodic
        // schedule without retries.
        if (Build.VERSION.SDK_INT >= 29 &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACTIVITY_RECOGNITION)
            != PackageManager.PERMISSION_GRANTED) return Result.success()
        val sm = c.getSystemService(SensorManager::class.java) ?: return Result.success()
        val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return Result.success() // telefonda yoxdur

        // sensorun cari dəyəri — 1 dəfə
        val total = withTimeoutOrNull(10_000) {
            suspendCancellableCoroutine<Float> { k ->
                val l = object : SensorEventListener {
                    override fun onSensorChanged(e: SensorEvent) {
                        sm.unregisterListener(this)
                        // This guard stops a reading that arrives after the timeout from resuming
                        // an already cancelled continuation.
                        if (k.isActive) k.resume(e.values[0])
                    }
                    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
                }
                sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                k.invokeOnCancellation { sm.unregisterListener(l) }
            }
        } ?: return Result.success()

        val today = today()
        val last = Prefs.stepLastRaw(c)
        // The tally restarts at 0 on a new day, but the old raw baseline is kept. Steps taken
        // since the last run before midnight therefore count toward the new day.
        var accum = if (Prefs.stepDay(c) == today) Prefs.stepToday(c) else 0L
        // Example: last 1200, total 1500 gives +300. After a reboot, last 1200 and total 40 give
        // +40.
        // ilk dəfə (last < 0) yalnız təməl saxlanır, keçmiş addımlar sayılmır
        if (last >= 0f) {
            // reboot varsa sayaç sıfırlanır — o halda yalnız cari dəyəri say (aşırı artmasın)
            val d = if (total >= last) total - last else total
            // tək dövrədə 30000-dən böyük sıçrayış sayılmır
            if (d in 0f..30_000f) accum += d.toLong()
        }
        // The new reading becomes the baseline even when the jump was rejected.
        Prefs.saveSteps(c, today, accum, total)

        // serverə bildir (günlük yekun)
        val key = Prefs.appKey(c)
        // Nothing is sent without a registration key or while the tally is still zero.
        if (key.isNotBlank() && accum > 0) {
            try {
                // n is the day's running total, so a retried send repeats the same or a larger
                // value.
                val url = "https://steps-api.example/?p=api&do=app_steps&k=$key&day=$today&n=$accum"
                (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 8000; readTimeout = 8000
                    // Reading responseCode makes the request go out. The status itself is not
                    // checked, and the connection is then let go.
                    responseCode
                    disconnect()
                }
            } catch (_: Exception) { return Result.retry() }
        }
        return Result.success()
    }

    companion object {
        /**
         * Days are split by Asia/Baku time, not the device time zone. Locale.US keeps the digits
         * ASCII.
         */
        fun today(): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("Asia/Baku") }
                .format(System.currentTimeMillis())

        /**
         * KEEP leaves an existing schedule untouched. 15 minutes is the shortest period
         * WorkManager allows.
         */
        fun schedule(c: Context) {
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                "steps", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<StepWorker>(15, TimeUnit.MINUTES).build())
        }
        /**
         * A separate unique name means this one-off run never replaces the periodic job. REPLACE
         * drops a pending one-off run.
         */
        fun runNow(c: Context) {
            WorkManager.getInstance(c).enqueueUniqueWork("steps_now",
                ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<StepWorker>().build())
        }
    }
}
