/*
 * Runs chat scenarios between Alice's activity and Bob's peer client on the shared test server:
 * text, replies, the chat list menu, attachments, voice notes, deletion and the account chat. say
 * types and sends, then waits until the repository's list for the selected chat holds that text.
 * Bob's side is waited on separately with await.
 */
package net.selnotra.android

import android.Manifest
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : Ui() {
    private fun say(app: MainActivity, text: String) {
        type(app, "Сообщение", text)
        click(app, "Отправить")
        idle(app) { app.repo.messages[app.repo.selected!!.id].orEmpty().any { it.text == text } }
    }

    @Test
    fun messagesArriveDecryptedAndTheirChecksGoToRead() {
        val app = launch()
        val bob = friends(app)
        say(app, "Привет, Боб")
        say(app, "Как дела?")
        val chatId = app.repo.selected!!.id
        // Bob must see the plaintext in send order before Alice's messages turn "read"; one
        // check-mark view per sent message gives the count of 2.
        await(bob) { bob.messages[chatId].orEmpty().map { it.text } == listOf("Привет, Боб", "Как дела?") }
        idle(app) { app.repo.messages[chatId]!!.all { it.status == "read" } }
        assertEquals(2, views(app).count { it is MessageChecksView })
        bob.send("И у меня всё хорошо")
        waitFor(app, "И у меня всё хорошо")
    }

    @Test
    fun aReplyCarriesItsQuote() {
        val app = launch()
        val bob = friends(app)
        bob.send("Вопрос от Боба")
        waitFor(app, "Вопрос от Боба")
        // Tapping Bob's message starts a reply shown as "Ответ: …" (Reply: …); the sent bubble
        // then quotes it after ↪, and Bob's copy carries reply.text.
        click(app, "Вопрос от Боба")
        assertTrue(shows(app, "Ответ: Вопрос от Боба"))
        say(app, "Ответ Алисы")
        assertTrue(shows(app, "↪ Вопрос от Боба"))
        val chatId = app.repo.selected!!.id
        await(bob) { bob.messages[chatId].orEmpty().any { it.text == "Ответ Алисы" && it.reply?.text == "Вопрос от Боба" } }
    }

    @Test
    fun searchFiltersAndTheMenuMutesPinsAndDeletes() {
        val app = launch()
        friends(app)
        click(app, "Назад")
        click(app, "Чаты")
        waitFor(app, "Bob")
        // "bo" keeps Bob's row and hides the "Аккаунт" (Account) chat; an empty query shows it
        // again.
        type(app, "Поиск", "bo")
        assertTrue(shows(app, "Bob") && !shows(app, "Аккаунт"))
        type(app, "Поиск", "")
        assertTrue(shows(app, "Аккаунт"))
        // The ⋯ menu on Bob's row is reopened before each choice: Без звука (Mute), Закрепить
        // (Pin, then labelled Закреплён) and Удалить чат (Delete chat).
        clickBeside(app, "Bob", "⋯")
        click(app, "Без звука")
        waitFor(app, "Без звука")
        clickBeside(app, "Bob", "⋯")
        click(app, "Закрепить")
        waitFor(app, "Закреплён")
        clickBeside(app, "Bob", "⋯")
        click(app, "Удалить чат")
        idle(app) { !shows(app, "Bob") }
    }

    @Test
    fun aPictureFromBobIsShownDecryptedAndAFileByName() {
        val app = launch()
        val bob = friends(app)
        // A 7×5 PNG checks that the image is decoded at its real width; the 2048-byte PDF is
        // listed by name and size, 2048 / 1024 = 2 КБ.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        bob.sendFiles(listOf(Files.put("photo.png", png)))
        bob.sendFiles(listOf(Files.put("report.pdf", ByteArray(2048))))
        idle(app) { views(app).any { it is ImageView && it.contentDescription == "photo.png" } && shows(app, "report.pdf · 2 КБ") }
        val image = views(app).filterIsInstance<ImageView>().first { it.contentDescription == "photo.png" }
        assertEquals(7, (image.drawable as BitmapDrawable).bitmap.width)
        // Only an own image's plaintext stays in memory, and only until sign-out.
        val sent = bob.messages.values.flatten().flatMap { it.attachments }
        // Of Bob's two attachments only photo.png returns from clearAttachment before logout, and
        // none does after it.
        assertEquals(listOf("photo.png"), sent.filter { bob.clearAttachment(it.id) != null }.map { it.name })
        bob.logout()
        await(bob) { bob.user == null }
        assertTrue(sent.all { bob.clearAttachment(it.id) == null })
    }

    @Test
    fun aRecordingGoesOutAsAVoiceMessage() {
        val app = launch()
        val bob = friends(app)
        // Recording needs RECORD_AUDIO; pressing "Голосовое сообщение" (Voice message) must show
        // the live waveform.
        shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(app, "Голосовое сообщение")
        assertTrue(views(app).any { it is RecordingWaveView })
        // The shadow recorder writes no file: what a phone's recorder would have written goes in its place.
        (MainActivity::class.java.getDeclaredField("recordFile").apply { isAccessible = true }.get(app) as java.io.File).writeBytes(ByteArray(900) { it.toByte() })
        click(app, "Остановить и отправить")
        val chatId = app.repo.selected!!.id
        await(bob) { bob.messages[chatId].orEmpty().any { it.kind == "voice" } }
        // Bob gets a "voice" message whose single attachment is typed audio/mp4, and Alice's
        // bubble reads one second.
        assertEquals("audio/mp4", bob.messages[chatId]!!.single().attachments.single().type)
        waitFor(app, "Голосовое сообщение · 1 с")
    }

    @Test
    fun deletingForEveryoneRemovesTheMessageOnBothSides() {
        val app = launch()
        val bob = friends(app)
        say(app, "Лишнее")
        val chatId = app.repo.selected!!.id
        await(bob) { bob.messages[chatId].orEmpty().any { it.text == "Лишнее" } }
        // The bubble is the text view's parent; performLongClick returns true only when a listener
        // handled it, and on an own message it removes the message on both sides.
        assertTrue(find(app, "Лишнее").parent.let { it as android.view.View }.performLongClick())
        idle(app) { !shows(app, "Лишнее") }
        await(bob) { bob.messages[chatId].orEmpty().none { it.text == "Лишнее" } }

        bob.send("Сообщение Боба")
        waitFor(app, "Сообщение Боба")
        val bubble = find(app, "Сообщение Боба").parent as android.view.View
        // On Bob's message the same gesture is refused, since only one's own message can be
        // deleted for everyone.
        bubble.performLongClick()
        waitFor(app, "Удалить у всех можно только своё сообщение")
        val played = mutableListOf<android.view.View>()
        // Relies on the activity's root holding the effects layer as its second child; the
        // listener goes on before Bob deletes so the added MessageDeletionBurstView is caught.
        val effects = (app.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        effects.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: android.view.View?, child: android.view.View) { played += child }
            override fun onChildViewRemoved(parent: android.view.View?, child: android.view.View?) = Unit
        })
        bob.deleteMessage(bob.messages[chatId]!!.first { it.text == "Сообщение Боба" })
        idle(app) { played.any { it is MessageDeletionBurstView } }
        idle(app) { !shows(app, "Сообщение Боба") }
    }

    @Test
    fun theAccountChatShowsAnEvent() {
        val app = launch()
        register(app, "alice")
        click(app, "Профиль")
        // A new recovery code from the profile needs the password; the event then shows as the
        // account chat's preview, "Код восстановления заменён" (Recovery code replaced), and
        // inside that chat, which has no Отправить (Send) button.
        type(app, "Пароль", PASSWORD)
        click(app, "Новый код восстановления")
        idle(app) { app.repo.recoveryCodeToShow != null }
        click(app, "Я сохранил код")
        click(app, "Чаты")
        idle(app) { shows(app, "Код восстановления заменён") }
        click(app, "Аккаунт")
        idle(app) { shows(app, "Старый код больше не действует") }
        assertFalse(shows(app, "Отправить"))
    }
}
