/*
 * Covers contacts: requests by username and contact code, cancel and decline, QR invite links,
 * removal and a three-person group. Alice drives the activity while Bob, Carol and in one test
 * Alice herself run as peer clients signed in by signedInPeer. Each step waits on the activity
 * with idle or waitFor and on a peer with await. Rows carry a suffix, "исходящий" (outgoing) or
 * "входящий" (incoming).
 */
package net.selnotra.android

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContactsTest : Ui() {
    private fun signedInPeer(username: String) = peer(username).also {
        // The last argument becomes the display name: "bob" turns into "Bob", the name the rows
        // show.
        it.authenticate(username, PASSWORD, true, username.replaceFirstChar(Char::uppercase))
        await(it) { it.user != null }
    }

    private fun ask(app: MainActivity, username: String, code: String) {
        click(app, "Контакты")
        click(app, "Добавить контакт")
        type(app, "Имя пользователя", username)
        type(app, "Код контакта", code)
        click(app, "Отправить запрос")
        // Opens Контакты (Contacts), then Добавить контакт (Add contact), fills username and code
        // and sends the request.
        idle(app)
    }

    @Test
    fun aliceFindsBobByCodeAndHisAcceptOpensTheirChat() {
        val app = launch()
        register(app, "alice")
        val bob = signedInPeer("bob")
        ask(app, "bob", bob.user!!.contactCode!!)
        waitFor(app, "Bob · исходящий")
        await(bob) { bob.contactRequests.isNotEmpty() }
        // Bob's accept must open the chat on Alice's side with peerUserId set to Bob's id, and the
        // row must lose its outgoing suffix.
        bob.respond(bob.contactRequests.single(), true)
        await(bob) { bob.contacts.any { it.username == "alice" } }
        idle(app) { app.repo.selected?.peerUserId == bob.user!!.id }
        click(app, "Назад")
        waitFor(app, "Ваши контакты")
        assertTrue(shows(app, "Bob") && !shows(app, "исходящий"))
        assertTrue(bob.user!!.contactCode != null)
    }

    @Test
    fun aWrongCodeIsRefused() {
        val app = launch()
        register(app, "alice")
        signedInPeer("bob")
        ask(app, "bob", "000000x")
        // The refusal names neither cause: user not found or code wrong.
        waitFor(app, "Пользователь не найден или код неверен")
    }

    @Test
    fun cancelAndDeclineRemoveTheRequest() {
        val app = launch()
        register(app, "alice")
        val bob = signedInPeer("bob")
        ask(app, "bob", bob.user!!.contactCode!!)
        clickBeside(app, "Bob · исходящий", "Отменить")
        idle(app) { !shows(app, "Bob · исходящий") }
        // Bob reloads between two awaits so his request list reflects the cancellation before it
        // is checked empty.
        await(bob); bob.loadContacts(); await(bob)
        assertTrue(bob.contactRequests.isEmpty())
        // The reverse direction: Bob asks with Alice's code and she declines.
        bob.lookupAndRequest("alice", app.repo.user!!.contactCode!!)
        waitFor(app, "Bob · входящий")
        clickBeside(app, "Bob · входящий", "Отклонить")
        idle(app) { !shows(app, "Bob · входящий") }
        await(bob) { bob.contactRequests.isEmpty() }
    }

    @Test
    fun theQrInviteIsCopiedSharedAndUsedOnce() {
        val app = launch()
        register(app, "alice")
        click(app, "Контакты")
        click(app, "QR-приглашение")
        idle(app) { views(app).any { it is ContactQrView } }
        val link = app.repo.contactInvite!!.shareUrl
        click(app, "Копировать")
        assertEquals(link, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        click(app, "Поделиться")
        // Sharing starts a chooser whose EXTRA_INTENT carries the link as EXTRA_TEXT.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(link, shared.getStringExtra(Intent.EXTRA_TEXT))

        val bob = signedInPeer("bob")
        bob.captureInvite(Uri.parse(link))
        waitFor(app, "Bob · входящий")
        clickBeside(app, "Bob · входящий", "Принять")
        idle(app) { app.repo.contacts.any { it.username == "bob" } }
        val carol = signedInPeer("carol")
        // The invite works once; Carol's later use fails with an error containing "использовано"
        // (used).
        carol.captureInvite(Uri.parse(link))
        await(carol) { carol.error != null }
        assertTrue(carol.error!!.contains("использовано"))
    }

    @Test
    fun anInviteLinkOpenedSignedOutWaitsForSignIn() {
        val alice = signedInPeer("alice")
        alice.ensureContactInvite()
        await(alice) { alice.contactInvite != null }
        val app = launch()
        // The link arrives while signed out; once Carol registers, her request to Alice goes out
        // without further steps.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/invite/" + alice.contactInvite!!.token)))
        register(app, "carol")
        waitFor(app, "Alice · исходящий")
        await(alice) { alice.contactRequests.any { it.username == "carol" } }
    }

    @Test
    fun aStaleInviteLinkIsDroppedAndSignInStillFinishes() {
        val app = launch()
        // A queued crash report plus a stale token: sign-in must finish, show "Приглашение не
        // найдено" (Invitation not found) and still send the report. A second launch must then
        // start without that error.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/invite/no-such-token")))
        register(app, "carol")
        waitFor(app, "Приглашение не найдено")
        idle(app) { server.diagnostics.isNotEmpty() }
        val again = launch()
        idle(again) { shows(again, "Чаты") }
        assertEquals(null, again.repo.error)
    }

    @Test
    fun removingAContactDropsItsChat() {
        val app = launch()
        val bob = friends(app)
        click(app, "Назад")
        clickBeside(app, "Bob", "Удалить")
        idle(app) { !shows(app, "Bob") }
        click(app, "Чаты")
        assertTrue(!shows(app, "Bob"))
        // Removal must drop the chat on both sides.
        await(bob) { bob.contacts.isEmpty() && bob.chats.none { it.peerUserId == app.repo.user!!.id } }
    }

    @Test
    fun aGroupOfThreeCarriesAMessageToBothOthers() {
        val app = launch()
        val bob = friends(app)
        val carol = friend(app, "carol")
        click(app, "Назад")
        click(app, "Группы")
        click(app, "Новая группа")
        type(app, "Название группы", "Троица")
        click(app, "Bob")
        click(app, "Создать группу")
        // With only Bob picked no group is made; adding Carol makes it, and one message must reach
        // both peers.
        idle(app)
        assertTrue(app.repo.chats.none { it.isGroup })
        click(app, "Carol")
        click(app, "Создать группу")
        idle(app) { app.repo.selected?.isGroup == true && shows(app, "Троица") }
        type(app, "Сообщение", "Всем привет")
        click(app, "Отправить")
        val chatId = app.repo.selected!!.id
        listOf(bob, carol).forEach { peer -> await(peer) { peer.messages[chatId].orEmpty().any { it.text == "Всем привет" } } }
    }
}
