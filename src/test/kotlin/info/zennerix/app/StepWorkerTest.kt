/*
 * Checks the step sync worker under Robolectric by feeding a shadow step-counter sensor fixed raw
 * readings, then reading what SiteStub received and what Prefs kept. Each test starts the stub,
 * grants activity recognition and sets a fresh app key before any sync. sync() drives one run of
 * the "steps_now" unique work to an end state. The tests cover the first-reading baseline, a
 * counter that restarts, a large jump, a new day, scheduling at app start, and a missing server or
 * key.
 */
package info.zennerix.app

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class StepWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensor: Sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Unique per instance because SiteStub.steps is a shared map that outlives each test, and the
     * assertions look only at entries under this prefix.
     */
    private val key = "k" + System.nanoTime()
    /**
     * The worker must report under this same date string, since the assertions read
     * SiteStub.steps["key/day"].
     */
    private val day = LocalDate.now(ZoneId.of("Asia/Baku")).toString()

    @Before fun setUp() {
        SiteStub.start()
        Host.providers()
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        sensors.addSensor(sensor)
        Prefs.setAppKey(app, key)
    }

    /** runs the app's one-off step sync while the step counter reads raw; gives how it ended */
    private fun sync(raw: Float): WorkInfo.State {
        StepWorker.runNow(app)
        val reading = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(raw)).build()
        var info: WorkInfo? = null
        Host.waitFor("the step sync") {
            // Re-sends the reading to a copy of the listener list on every poll, so a listener the
            // worker registers after the first pass still gets it.
            sensors.listeners.toList().forEach { it.onSensorChanged(reading) }
            info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("steps_now").get().firstOrNull()
            // ENQUEUED after a run attempt means the worker asked for a retry, a state that would
            // never count as finished.
            info?.state?.isFinished == true || (info?.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0)
        }
        return info!!.state
    }

    @Test fun reportsTodaysCountAfterTheBaseline() {
        // The first run only sets the baseline of 1000 and sends nothing; 1300 then sends 1300 −
        // 1000 = 300.
        assertEquals(WorkInfo.State.SUCCEEDED, sync(1000f))
        assertEquals(1000f, Prefs.stepLastRaw(app))
        assertTrue(SiteStub.steps.keys.none { it.startsWith(key) })
        sync(1300f)
        assertEquals(300L, SiteStub.steps["$key/$day"])
    }

    @Test fun rebootJumpAndNewDayRules() {
        Prefs.saveSteps(app, day, 300, 1300f)
        // 40 is below the saved 1300, so it counts as a counter restarted from zero: 300 + 40 =
        // 340.
        sync(40f)
        assertEquals(340L, SiteStub.steps["$key/$day"])
        // A rise of 40 000 is not counted: today stays 340, but 40 040 becomes the base, so 40 100
        // adds only 60.
        sync(40_040f)
        assertEquals(340L, Prefs.stepToday(app))
        assertEquals(40_040f, Prefs.stepLastRaw(app))
        sync(40_100f)
        assertEquals(400L, SiteStub.steps["$key/$day"])

        // A stored day other than today drops its 900, and only the 50 since 40 100 counts for
        // today.
        Prefs.saveSteps(app, "2000-01-01", 900, 40_100f)
        sync(40_150f)
        assertEquals(50L, SiteStub.steps["$key/$day"])
    }

    @Test fun appStartSchedulesTheQuarterHourSync() {
        Host.start()
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("steps").get().size)
    }

    @Test fun noKeySendsNothingAndNoServerRetries() {
        Prefs.saveSteps(app, day, 0, 100f)
        SiteStub.stop()
        try {
            // With the server down the work stays ENQUEUED for a retry; with an empty key it
            // succeeds without sending.
            assertEquals(WorkInfo.State.ENQUEUED, sync(150f))
        } finally { SiteStub.start() }
        Prefs.setAppKey(app, "")
        assertEquals(WorkInfo.State.SUCCEEDED, sync(200f))
        assertTrue(SiteStub.steps.keys.none { it.startsWith(key) })
    }
}
