/*
 * Base class for the Robolectric UI tests. Each test gets a StubServer on a free port and drives
 * MainActivity by finding views through their text, hint or content description, then clicking
 * them or typing into them. Every wait loops over main-looper idles with a deadline: idle for the
 * screen's repository, await for peer repositories. register, peer and friend build on these to
 * give a signed-up user, a second user with separate preferences, and an accepted contact with an
 * open chat.
 */
package net.selnotra.android

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import net.selnotra.stub.HostHttp
import net.selnotra.stub.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the server stand-in on a free loopback port and drives MainActivity as a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class Ui {
    lateinit var server: StubServer
    private val peers = mutableListOf<AppRepository>()

    @Before
    fun startServer() {
        HostHttp.allowPatch()
        server = StubServer(0).start()
        // Port 0 above lets the system pick a free port. Both routes listed here point at that
        // same port.
        System.setProperty("selnotra.routes", "http://127.0.0.1:${server.port},http://localhost:${server.port}")
    }

    @After
    fun stopServer() {
        // runCatching keeps one failing logout from skipping the other peers or the server stop.
        peers.forEach { runCatching { it.logout() } }
        server.stop()
    }

    lateinit var controller: ActivityController<MainActivity>

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get().also { idle(it) }
    }

    /** Idles the main looper until the condition holds and the repository's worker is done. */
    fun idle(activity: MainActivity, seconds: Int = 15, condition: () -> Boolean = { true }) {
        // Each round idles the main looper first, so posted results are applied before busy and
        // the condition are read. With the defaults it fails after 15 s and lists every visible
        // text.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!activity.repo.busy && condition()) return
            assertTrue("timed out; the screen shows: " + texts(activity), System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    fun waitFor(activity: MainActivity, text: String) = idle(activity) { shows(activity, text) }

    fun views(activity: MainActivity): List<View> {
        val out = mutableListOf<View>()
        fun walk(view: View) {
            // A view that is not VISIBLE is skipped together with its whole subtree, so INVISIBLE
            // or GONE parts of the screen never match.
            if (view.visibility != View.VISIBLE) return
            out += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return out
    }

    /**
     * A TextView gives its text and other views give their content description. Views with neither
     * are dropped.
     */
    fun texts(activity: MainActivity) = views(activity).mapNotNull { (it as? TextView)?.text?.toString() ?: it.contentDescription?.toString() }

    fun shows(activity: MainActivity, text: String) = texts(activity).any { it.contains(text) }

    /**
     * An exact match on text or description wins over a substring of a TextView's text. Among
     * several matches, the last one in tree order is taken.
     */
    fun find(activity: MainActivity, text: String): View =
        views(activity).lastOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
            ?: views(activity).lastOrNull { (it as? TextView)?.text?.toString()?.contains(text) == true }
            ?: throw AssertionError("no «$text» on the screen: " + texts(activity))

    fun click(activity: MainActivity, text: String) {
        var view: View? = find(activity, text)
        // The matching view may be a label inside a clickable row, so the click goes to the
        // nearest clickable view on the way up.
        while (view != null && !view.isClickable) view = view.parent as? View
        assertTrue("«$text» is not clickable: " + texts(activity), view != null)
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: MainActivity, hint: String, value: String) {
        val field = views(activity).filterIsInstance<EditText>().lastOrNull { it.hint?.toString() == hint }
            ?: throw AssertionError("no field «$hint»: " + texts(activity))
        field.setText(value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the «button» that stands beside «anchor»: in the nearest group that holds both. */
    fun clickBeside(activity: MainActivity, anchor: String, button: String) {
        // Starts at the anchor's parent and widens by one group at a time, so the button nearest
        // the anchor wins over another with the same label.
        var group = find(activity, anchor).parent as? ViewGroup
        while (group != null) {
            val found = ArrayList<View>()
            group.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            // findViewsWithText matches case-insensitive substrings, so this keeps only an exact
            // match. performClick must report that a listener handled the click.
            found.firstOrNull { (it as? TextView)?.text?.toString() ?: it.contentDescription?.toString() == button }?.let {
                assertTrue(it.performClick())
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
            group = group.parent as? ViewGroup
        }
        throw AssertionError("no «$button» beside «$anchor»")
    }

    /** Alice signs in on the screen, Bob on his own repository; Bob asks by code, Alice accepts: their chat opens. */
    fun friends(app: MainActivity): AppRepository {
        register(app, "alice")
        return friend(app, "bob")
    }

    /** A peer signs up and asks signed-in Alice by her code; she accepts on the screen. */
    fun friend(app: MainActivity, username: String): AppRepository {
        val name = username.replaceFirstChar(Char::uppercase)
        val peer = peer(username)
        peer.authenticate(username, PASSWORD, true, name)
        await(peer) { peer.user != null }
        // Alice's code is read at the time of the call, because the stub gives her a new code
        // whenever she accepts a request made by code.
        peer.lookupAndRequest("alice", app.repo.user!!.contactCode!!)
        await(peer)
        waitFor(app, "$name · входящий")
        clickBeside(app, "$name · входящий", "Принять")
        // The chat counts as open when the selected chat's peer is this user and the send button
        // is showing.
        idle(app) { app.repo.selected?.peerUserId == peer.user!!.id && shows(app, "Отправить") }
        await(peer) { peer.selected != null }
        return peer
    }

    /** Registers through the sign-in screen and dismisses the recovery code; returns the code. */
    fun register(activity: MainActivity, username: String, name: String = username.replaceFirstChar(Char::uppercase)): String {
        click(activity, "Регистрация")
        type(activity, "Имя пользователя", username)
        type(activity, "Пароль", PASSWORD)
        type(activity, "Ваше имя", name)
        click(activity, "Создать аккаунт")
        idle(activity) { activity.repo.recoveryCodeToShow != null }
        val code = activity.repo.recoveryCodeToShow!!
        click(activity, "Я сохранил код")
        idle(activity) { shows(activity, "Чаты") }
        return code
    }

    /** A second user: its own repository with its own preferences, as on another phone. */
    fun peer(username: String): AppRepository {
        val base = RuntimeEnvironment.getApplication()
        val context = object : ContextWrapper(base) {
            // Preference names get the username as a prefix, so bob's preference files stay apart
            // from those of the screen's app and of other peers.
            override fun getSharedPreferences(name: String, mode: Int) = base.getSharedPreferences("$username.$name", mode)
            override fun getApplicationContext(): Context = this
        }
        return AppRepository(context) {}.also { peers += it }
    }

    /** Waits until the peer's repository is idle and the condition holds. */
    fun await(repo: AppRepository, seconds: Int = 15, condition: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        // Unlike idle, busy and the condition are tested before the first looper idle, so a
        // repository that is already idle returns at once.
        while (repo.busy || !condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("peer timed out: " + repo.error, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    companion object {
        const val PASSWORD = "correct-horse-1"
    }
}
