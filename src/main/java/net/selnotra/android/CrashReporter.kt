/*
 * Records crashes as JSON reports in private shared preferences and later hands them to a
 * caller-supplied sender. install puts its handler in front of whatever handler was set before, so
 * the report is saved first and the earlier handler still runs. enqueue appends one report and
 * keeps only the newest eight. flush must be called separately to drain the queue, and it keeps
 * every report whose send failed or threw.
 */
package net.selnotra.android

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID

object CrashReporter {
    private const val PREFS = "messes.crash.reports"
    private const val KEY = "pending"

    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Saving is wrapped in runCatching so that a failure while recording never stops the
        // previous handler from receiving the crash.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { enqueue(app, error, "uncaught:${thread.name.take(48)}") }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun enqueue(context: Context, error: Throwable, source: String) {
        val stack = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        // If the stored JSON is missing or corrupt, the queue starts empty and those old reports
        // are dropped instead of failing.
        val queue = runCatching {
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]").orEmpty())
        }.getOrElse { JSONArray() }
        queue.put(JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("createdAt", System.currentTimeMillis())
            .put("platform", "android")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
            .put("system", "Android ${Build.VERSION.RELEASE}".take(120))
            .put("appVersion", runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty())
            .put("context", source.take(300))
            .put("error", "${error.javaClass.name}: ${error.message.orEmpty()}\n$stack".take(900))
        )
        // Keep only the newest eight reports.
        val retained = JSONArray()
        // With ten entries after the append, indices two through nine are kept. With five, the
        // start index is raised to zero and all five are kept.
        for (index in (queue.length() - 8).coerceAtLeast(0) until queue.length()) retained.put(queue.get(index))
        // commit writes synchronously, so the report is stored before the previous handler is
        // called.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, retained.toString()).commit()
    }

    fun flush(context: Context, sender: (Map<String, String>) -> Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = runCatching { JSONArray(prefs.getString(KEY, "[]").orEmpty()) }.getOrElse { JSONArray() }
        val remaining = JSONArray()
        for (index in 0 until queue.length()) {
            val item = queue.optJSONObject(index) ?: continue
            val sent = runCatching {
                // Only these six fields reach the sender; id and createdAt are not passed. A
                // sender that throws counts as not sent.
                sender(listOf("platform", "device", "system", "appVersion", "context", "error").associateWith { item.optString(it) })
            }.getOrDefault(false)
            // Reports that could not be sent stay queued.
            if (!sent) remaining.put(item)
        }
        // The unsent reports replace the stored queue, and apply writes them asynchronously.
        prefs.edit().putString(KEY, remaining.toString()).apply()
    }
}
