/*
 * Drives the profile screen through Ui's helpers against the in-process StubServer: editing name
 * and bio, changing the photo, rotating the recovery code, ending another session and deleting the
 * account. Each test signs up on the screen and then checks what MainActivity shows, the state of
 * app.repo, or a peer repository standing for another device. Checks that follow a network action
 * wait with idle or await, because click runs the main looper only once.
 */
package net.selnotra.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class ProfileTest : Ui() {
    @Test
    fun anEditedNameShowsHereAndToAPeerWithTheSubscriptionAsReported() {
        val app = launch()
        val bob = friends(app)
        click(app, "Назад")
        click(app, "Профиль")
        // A new StubServer user has subscription inactive, so before any change the status line
        // shows that value.
        assertTrue(shows(app, "Статус: inactive · не активна"))
        type(app, "Имя", "Алиса Л.")
        type(app, "О себе", "Пишу редко")
        click(app, "Сохранить профиль")
        idle(app) { app.repo.user?.displayName == "Алиса Л." }
        assertEquals("Пишу редко", app.repo.user?.bio)
        bob.loadChats()
        // Bob's chat title comes from Alice's display name as the server now holds it, so this
        // passes only if the edit reached the server.
        await(bob) { bob.chats.any { it.visibleTitle == "Алиса Л." } }
        server.setSubscription("alice", "active")
        // The second launch must open on the chat list without a new sign-in; its profile then
        // reports the subscription just set on the server.
        val again = launch()
        idle(again) { shows(again, "Чаты") }
        click(again, "Профиль")
        assertTrue(shows(again, "Статус: active · активна"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aNewPhotoShowsOnTheProfile() {
        val app = launch()
        register(app, "alice")
        click(app, "Профиль")
        click(app, "Сменить фото")
        val picker = shadowOf(app).nextStartedActivityForResult
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertEquals("image/*", picker.intent.type)
        // The picker's answer, as the system hands it back.
        MainActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java).apply { isAccessible = true }
            .invoke(app, picker.requestCode, Activity.RESULT_OK, Intent().setData(Files.put("me.png", png)))
        // AvatarView keeps the decoded image in this private field, and reading it by reflection
        // is how the test learns that the new photo arrived.
        val photo = AvatarView::class.java.getDeclaredField("photo").apply { isAccessible = true }
        idle(app) { app.repo.user?.hasAvatar == true && views(app).any { it is AvatarView && photo.get(it) != null } }
        // The photo stays opaque when the avatar draws again.
        val avatar = views(app).first { it is AvatarView && photo.get(it) != null }
        // Each frame is a new bitmap the size of the view. Only the second frame, drawn after a
        // first pass, is checked at its centre.
        val frames = List(2) { Bitmap.createBitmap(avatar.width, avatar.height, Bitmap.Config.ARGB_8888).also { avatar.draw(Canvas(it)) } }
        assertEquals(255, Color.alpha(frames.last().getPixel(avatar.width / 2, avatar.height / 2)))
    }

    @Test
    fun rotationNeedsThePasswordAndTheNewCodeRecovers() {
        val app = launch()
        register(app, "alice")
        click(app, "Профиль")
        type(app, "Пароль", "not-the-password")
        click(app, "Новый код восстановления")
        // The stub's rotate route checks the password first and answers 403 with this text, so no
        // new code is issued.
        waitFor(app, "Неверный пароль")
        type(app, "Пароль", PASSWORD)
        click(app, "Новый код восстановления")
        idle(app) { app.repo.recoveryCodeToShow != null }
        val code = app.repo.recoveryCodeToShow!!
        click(app, "Я сохранил код")
        val other = peer("other")
        other.recoverAccount("alice", code, "another-password")
        await(other) { other.user != null }
        // Recovery replaces the code once more, so the peer is shown a code that differs from the
        // one it used.
        assertNotEquals(code, other.recoveryCodeToShow)
    }

    @Test
    fun endingAnotherSessionSignsItOut() {
        val app = launch()
        register(app, "alice")
        val laptop = peer("laptop")
        laptop.authenticate("alice", PASSWORD, false, null)
        await(laptop) { laptop.user != null }
        click(app, "Профиль")
        idle(app) { app.repo.sessions.size == 2 }
        click(app, "Завершить")
        idle(app) { app.repo.sessions.size == 1 }
        assertTrue(shows(app, "этот сеанс"))
        laptop.loadSessions()
        // Ending the laptop's session removes its cookie id on the server, so its next request
        // gets 401 with this text.
        await(laptop) { laptop.error != null }
        assertEquals("Требуется вход", laptop.error)
    }

    @Test
    fun deletingTheAccountNeedsThePassword() {
        val app = launch()
        register(app, "alice")
        click(app, "Профиль")
        type(app, "Пароль для удаления", "wrong-password")
        click(app, "Удалить аккаунт")
        waitFor(app, "Неверный пароль")
        assertNotNull(app.repo.user)
        type(app, "Пароль для удаления", PASSWORD)
        click(app, "Удалить аккаунт")
        waitFor(app, "Войти")
        type(app, "Имя пользователя", "alice")
        type(app, "Пароль", PASSWORD)
        click(app, "Войти")
        // The stub has removed the user, so the same name and password no longer sign in.
        waitFor(app, "Неверное имя пользователя или пароль")
    }
}
