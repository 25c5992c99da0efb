/*
 * Renders MainActivity once and asserts nothing. It lets wall-clock time pass while the main
 * looper idles, so that network results can land, and it can also sign in and switch tab. It then
 * draws the decor view into a bitmap, saves that as a PNG and prints the screen's texts.
 */
package net.selnotra.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import net.selnotra.stub.HostHttp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: MainActivity under Robolectric against the server named by -Dselnotra.routes,
 * signed in when -Dselnotra.username and -Dselnotra.password are given, on the tab -Dselnotra.tab;
 * what it shows goes to target/screen.png. Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShowApp {
    @Test
    fun show() {
        HostHttp.allowPatch()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the main looper for ms of real time, idling and then sleeping 50 ms each round, so
        // results posted by other threads get handled. settle(1500) gives about 30 rounds.
        fun settle(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        settle(1500)
        val username = System.getProperty("selnotra.username")
        // A saved sign-in is kept as it is. If the password property is missing, the sign-in uses
        // an empty password.
        if (activity.repo.user == null && username != null) {
            activity.repo.authenticate(username, System.getProperty("selnotra.password").orEmpty(), false, null)
            settle(3000)
        }
        System.getProperty("selnotra.tab")?.let { tab ->
            val found = ArrayList<android.view.View>()
            // Tabs are matched by content description only. If nothing matches, no view is
            // clicked.
            activity.window.decorView.findViewsWithText(found, tab, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            found.firstOrNull()?.performClick()
            settle(2000)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png: " + activity.window.decorView.let { texts(it) })
    }

    /**
     * Unlike Ui.texts, this walks hidden views too and reads only TextView text.
     */
    private fun texts(view: android.view.View): List<String> =
        if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? android.widget.TextView)?.text?.toString())
}
