/*
 * Stores the app's small persistent values (push token, app key, daily step tally, prompt flags,
 * skipped update) in one private SharedPreferences file. Every accessor opens it through p, and
 * setters use apply, so writes go to disk in the background but later reads in the process already
 * see them.
 */
package info.zennerix.app

import android.content.Context

object Prefs {
    private fun p(c: Context) = c.getSharedPreferences("zennerix", Context.MODE_PRIVATE)
    fun token(c: Context): String = p(c).getString("fcm_token", "") ?: ""
    fun setToken(c: Context, t: String) { p(c).edit().putString("fcm_token", t).apply() }
    fun appKey(c: Context): String = p(c).getString("app_key", "") ?: ""
    fun setAppKey(c: Context, k: String) { p(c).edit().putString("app_key", k).apply() }

    // ✨ addım (sensorun son xam dəyəri və günün yekunu)
    fun stepDay(c: Context): String = p(c).getString("step_day", "") ?: ""
    fun stepToday(c: Context): Long = p(c).getLong("step_today", 0L)
    /**
     * The -1f default means no reading has been saved yet, since step counter values are never
     * negative.
     */
    fun stepLastRaw(c: Context): Float = p(c).getFloat("step_raw", -1f)
    fun saveSteps(c: Context, day: String, today: Long, raw: Float) {
        // All three values go in one edit, so they are committed together.
        p(c).edit().putString("step_day", day).putLong("step_today", today).putFloat("step_raw", raw).apply()
    }

    // 🔋 batareya icazəsi artıq soruşulub
    fun askedBattery(c: Context): Boolean = p(c).getBoolean("asked_battery", false)
    fun setAskedBattery(c: Context) { p(c).edit().putBoolean("asked_battery", true).apply() }

    // 🔄 güncəlmə: "Sonra" deyilən versiyanın kodu
    fun skippedVersion(c: Context): Int = p(c).getInt("upd_skip", 0)
    fun setSkippedVersion(c: Context, v: Int) { p(c).edit().putInt("upd_skip", v).apply() }

    // ⚠️ icazə artıq soruşulubmu (açar üzrə)
    fun asked(c: Context, k: String): Boolean = p(c).getBoolean("asked_$k", false)
    fun setAsked(c: Context, k: String) { p(c).edit().putBoolean("asked_$k", true).apply() }

    fun askedAuto(c: Context): Boolean = p(c).getBoolean("asked_auto", false)
    fun setAskedAuto(c: Context) { p(c).edit().putBoolean("asked_auto", true).apply() }
}
