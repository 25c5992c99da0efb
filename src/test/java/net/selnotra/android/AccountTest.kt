/*
 * Runs the account flows end to end against a test server, from registration and sign-in through
 * recovery, bare error codes, session restore, push, crash reports and the network banner. Each
 * test launches the activity, fills fields found by hint and clicks views by Russian label. It
 * then waits on the app's repository or on state the server recorded.
 */
package net.selnotra.android

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccountTest : Ui() {
    @Test
    fun registerSignOutAndSignInAgain() {
        val app = launch()
        val code = register(app, "alice")
        assertTrue(code.isNotBlank())
        assertFalse(shows(app, code))
        click(app, "Профиль")
        click(app, "Выйти")
        waitFor(app, "Войти")
        // Typing "@Alice" still signs in as "alice", as the assertion below checks, so the leading
        // @ and the capital are accepted.
        type(app, "Имя пользователя", "@Alice")
        type(app, "Пароль", PASSWORD)
        click(app, "Войти")
        waitFor(app, "Чаты")
        assertEquals("alice", app.repo.user?.username)
    }

    @Test
    fun badInputShowsTheRepositoryAndServerMessages() {
        val app = launch()
        type(app, "Имя пользователя", "a!")
        type(app, "Пароль", PASSWORD)
        click(app, "Войти")
        // "a!" is refused with "3–32 символа" (3–32 characters), asserted right after the click
        // with no wait, and "short" likewise with "минимум 10 символов" (at least 10 characters).
        assertTrue(shows(app, "3–32 символа"))
        type(app, "Имя пользователя", "alice")
        type(app, "Пароль", "short")
        click(app, "Войти")
        assertTrue(shows(app, "минимум 10 символов"))
        // "wrong-password" has 14 characters, so it passes the length rule and reaches the server,
        // whose refusal needs waitFor before "Закрыть" (Close) dismisses it.
        type(app, "Пароль", "wrong-password")
        click(app, "Войти")
        waitFor(app, "Неверное имя пользователя или пароль")
        click(app, "Закрыть")
        assertFalse(shows(app, "Неверное имя"))
    }

    @Test
    fun recoveryWithTheShownCodeAndRefusalOfAWrongOne() {
        val app = launch()
        val code = register(app, "alice")
        click(app, "Профиль")
        click(app, "Выйти")
        waitFor(app, "Войти")
        click(app, "Восстановление")
        type(app, "Имя пользователя", "alice")
        // A well-formed but wrong code must be refused and leave no user signed in.
        type(app, "Код восстановления", "AAAA-BBBB-CCCC-DDDD")
        type(app, "Новый пароль", "new-password-2")
        click(app, "Восстановить доступ")
        waitFor(app, "код восстановления")
        assertEquals(null, app.repo.user)
        type(app, "Код восстановления", code)
        click(app, "Восстановить доступ")
        idle(app) { app.repo.recoveryCodeToShow != null }
        assertNotEquals(code, app.repo.recoveryCodeToShow)
        assertTrue(shows(app, "Прежний код больше не действует"))
        click(app, "Я сохранил код")
        assertEquals("alice", app.repo.user?.username)
    }

    @Test
    fun aBareErrorStatusIsShownWithItsCode() {
        // Port 0 lets the system choose a free port; every request gets 401 with -1, meaning no
        // body, so the client has only the status to report.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { it.sendResponseHeaders(401, -1); it.close() }; start() }
        // Set before launch, so both route entries, under two host names, point at this bare
        // server.
        System.setProperty("selnotra.routes", "http://127.0.0.1:${bare.address.port},http://localhost:${bare.address.port}")
        val app = launch()
        type(app, "Имя пользователя", "alice")
        type(app, "Пароль", PASSWORD)
        click(app, "Войти")
        waitFor(app, "Ошибка сервера (401)")
        // Uploads word the same status as "Ошибка загрузки" (upload error), unlike "Ошибка
        // сервера" (server error) at sign-in; runCatching catches the exception so its message can
        // be compared.
        assertEquals("Ошибка загрузки (401)", runCatching { app.repo.api.upload("/files", ByteArray(1), "chat") }.exceptionOrNull()?.message)
        assertEquals("Ошибка загрузки (401)", runCatching { app.repo.api.uploadRaw("/profile/avatar", ByteArray(1)) }.exceptionOrNull()?.message)
        bare.stop(0)
    }

    @Test
    fun aSecondLaunchRestoresTheSession() {
        register(launch(), "alice")
        // A fresh activity must come up signed in from what the first launch stored.
        val again = launch()
        idle(again) { again.repo.user != null }
        assertTrue(shows(again, "Чаты") && !shows(again, "Войти"))
    }

    @Test
    fun theStoredPushTokenIsRegisteredAndAPushOpensItsChat() {
        val app = launch()
        val service = Robolectric.buildService(MessesFirebaseMessagingService::class.java).create().get()
        // The token arrives before sign-in, so the app must keep it and register it with the
        // server once the user exists.
        service.onNewToken("fcm-token-1")
        register(app, "alice")
        idle(app) { server.pushTokens[app.repo.user!!.id]?.contains("fcm-token-1") == true }
        val account = app.repo.chats.first { it.isAccountSystem }
        // A data push naming the account chat must post exactly one notification; handing its
        // content intent to the activity acts as a tap and must open that chat.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("chatId", account.id); putString("title", "Аккаунт") }))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        idle(app) { app.repo.selected?.id == account.id }
        assertTrue(shows(app, "Назад"))
    }

    @Test
    fun aQueuedCrashReportIsSentAfterSignIn() {
        val app = launch()
        // Calling the default handler raises a crash report, and runCatching keeps whatever it
        // does next from failing the test. Nothing reaches the server before sign-in, so the
        // report must wait until then.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }
        assertTrue(server.diagnostics.isEmpty())
        register(app, "alice")
        idle(app) { server.diagnostics.isNotEmpty() }
        assertTrue(server.diagnostics.single()["error"].toString().contains("boom"))
    }

    @Test
    fun networkLossAndReturnShowInTheBanner() {
        val app = launch()
        register(app, "alice")
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Robolectric records the callbacks the app registered; onLost then onAvailable on each
        // drive the banner through "Нет соединения" (No connection) and "Соединение восстановлено"
        // (Connection restored).
        val callbacks = shadowOf(manager).networkCallbacks
        assertTrue(callbacks.isNotEmpty())
        callbacks.forEach { it.onLost(manager.activeNetwork!!) }
        waitFor(app, "Нет соединения")
        callbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        waitFor(app, "Соединение восстановлено")
    }
}
