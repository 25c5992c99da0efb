/*
 * Holds the signed-in client's state (user, chats, contacts, requests, sessions and the local
 * message lists) and runs the server, realtime and encryption work that changes it. Most public
 * methods queue their work through execute onto one single-thread worker, so requests and list
 * changes run in the order they were queued, and changed() is called after each visible change so
 * the UI can redraw. start() runs after a successful sign-in, recovery or restore: it registers
 * the device, publishes prekeys, loads the lists, connects realtime, then replays saved deletions,
 * pending deliveries and invites. Outgoing messages are encrypted for every device of every
 * recipient and sent over realtime, while incoming events come back through handle on the same
 * worker. Failures judged technical do not show an error; they send a diagnostic report and start
 * a bounded reconnect cycle.
 */
package net.selnotra.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * changed is called from the caller's thread and from the worker thread alike, so the callback
 * must cope with calls from a background thread.
 */
class AppRepository(
    private val context: Context,
    private val changed: () -> Unit
) {
    val api = ApiClient(context)
    private val crypto = CryptoEngine(context)
    /**
     * Runs one task at a time, so a blocking retry pause in startChatSync or sendPrepared holds
     * back every task queued after it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Stores the pending contact invite, one invite token per user id and the encoded pending
     * message deletions.
     */
    private val prefs = context.getSharedPreferences("messes.native.app", Context.MODE_PRIVATE)

    var user: User? = null
    var chats: List<Chat> = emptyList()
    var selected: Chat? = null
    var contacts: List<Contact> = emptyList()
    var contactRequests: List<ContactRequest> = emptyList()
    var sessions: List<SessionInfo> = emptyList()
    var subscription: SubscriptionStatus? = null
    var recoveryStatus: RecoveryStatusEnvelope? = null
    /**
     * Set from the auth, recovery and rotation results and cleared only by dismissRecoveryCode.
     */
    var recoveryCodeToShow: String? = null
    /**
     * Taken from the server flag at sign-in, but set to true unconditionally after recoverAccount
     * and rotateRecoveryCode.
     */
    var recoveryCodeReplaced = false
    var contactInvite: ContactInvite? = null
    var sharedContact: ContactLookupUser? = null
    /**
     * One-shot route read by the UI: "chat:<id>", "requests" or "contacts". consumeNavigation
     * clears it without calling changed.
     */
    var navigation: String? = null
    /**
     * Kept next to sharedContact because acceptSharedContact must send the token together with the
     * invite id.
     */
    private var sharedInviteToken: String? = null
    /**
     * Stops a second ensureContactInvite call from queueing another request while one is still
     * running.
     */
    private var inviteLoading = false
    private val localMessages = LocalMessageStore(context)
    /**
     * Keys carry a "user:" or "group:" prefix, so a user and a group that share an id do not
     * collide.
     */
    private val avatarCache = ConcurrentHashMap<String, Bitmap>()
    /**
     * Maps an upload id to the plaintext bytes of an image sent from this device. Cleared on
     * logout and account deletion.
     */
    private val clearAttachmentCache = ConcurrentHashMap<String, ByteArray>()
    /**
     * Keyed by deletionId. Each value is the full message.delete command, kept until a
     * message.delete.accepted event removes it.
     */
    private val pendingDeletions = ConcurrentHashMap<String, Map<String, Any>>()
    /**
     * Runs the resend timers for deletions and the delayed local removal of messages deleted by
     * the server.
     */
    private val deletionScheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Runs the delays between reconnect attempts and the reset from "restored" to "online".
     */
    private val recoveryScheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Volatile because attemptRecovery clears it on the worker while recoverConnectivity reads it
     * from other threads.
     */
    @Volatile private var recoveryRunning = false
    /**
     * Together with lastDiagnosticAt, suppresses a repeat report of the same error text within two
     * minutes.
     */
    private var lastDiagnostic = ""
    private var lastDiagnosticAt = 0L
    /**
     * Loaded once at construction. It maps a chat id to a mutable list of messages, and persist
     * writes the whole map back.
     */
    val messages = localMessages.load()
    /**
     * Set by execute before the task is queued and cleared after the task ends, whether it
     * succeeded or failed.
     */
    var busy = false
    var error: String? = null
    /**
     * Takes one of four values: "online", "recovering", "restored" or "offline". Only the recovery
     * code and markOffline change it.
     */
    @Volatile var connectionState = "online"
    /**
     * Assigned by start() from the device registration. send, sendPayload, repairDelivery and
     * decryption of incoming messages all need it.
     */
    var deviceId: String? = null
    // Realtime events are processed on the worker thread; a failure is reported like any other.
    private val realtime = RealtimeClient(api) { event -> worker.execute { runCatching { handle(event) }.onFailure(::setError) } }
    /**
     * Receives every event whose type starts with "call."; handle processes none of them itself.
     */
    var callEventListener: ((RealtimeEvent) -> Unit)? = null
    /**
     * Called with the target client id as soon as a message.deleted event arrives, 1.1 s before
     * the message leaves the list.
     */
    var messageDeletionListener: ((String) -> Unit)? = null

    /**
     * Asks the server for the current user with the stored session. Any failure is swallowed, so
     * an expired or missing session leaves user null and start() does not run.
     */
    fun restore() {
        execute {
            val restored = runCatching {
                api.request("/me", "GET", null, UserEnvelope::class.java).user
            }.getOrNull()
            if (restored != null) {
                user = restored
                start()
            }
        }
    }

    /**
     * Checks the input on the caller's thread before anything is queued. Each failed check sets
     * error and returns without a request.
     */
    fun authenticate(username: String, password: String, register: Boolean, displayName: String?) {
        // Example: " @Alice_1 " becomes "alice_1". Case is lowered before the pattern check, so
        // upper-case input is accepted.
        val normalized = username.trim().removePrefix("@").lowercase()
        // Accepts 3 to 32 characters from a–z, 0–9 and underscore; "ab" and a 33-character name
        // both fail.
        if (!normalized.matches(Regex("^[a-z0-9_]{3,32}$"))) {
            error = "Имя пользователя: 3–32 символа, латинские буквы, цифры и _"
            changed()
            return
        }
        // Passwords of 9 or fewer characters are rejected locally for both login and registration.
        if (password.length < 10) {
            error = "Пароль должен содержать минимум 10 символов"
            changed()
            return
        }
        val visibleName = displayName?.trim()
        // Only registration needs a display name. On login visibleName may be null and is sent as
        // null.
        if (register && visibleName.isNullOrBlank()) {
            error = "Укажите ваше имя"
            changed()
            return
        }
        execute {
            // The device public key goes with the credentials. An empty key aborts the task before
            // any request is made.
            val devicePublicKey = crypto.legacyPublicKey().trim()
            if (devicePublicKey.isEmpty()) {
                throw IllegalStateException("Не удалось подготовить ключ устройства")
            }
            val body = mapOf(
                "username" to normalized,
                "password" to password,
                "displayName" to visibleName,
                "publicKey" to devicePublicKey
            )
            val path = if (register) "/auth/register" else "/auth/login"
            val result = api.request(path, "POST", body, AuthEnvelope::class.java)
            user = result.user
            // recoveryCode is normally present only when the server issued a new one. A null
            // leaves nothing for the UI to show.
            recoveryCodeToShow = result.recoveryCode
            recoveryCodeReplaced = result.recoveryCodeReplaced == true
            start()
        }
    }

    /**
     * Unlike authenticate, there is no local validation here. The username gets the same trim, "@"
     * strip and lowercase before it is sent.
     */
    fun recoverAccount(username: String, recoveryCode: String, newPassword: String) {
        execute {
            val normalized = username.trim().removePrefix("@").lowercase()
            val result = api.request(
                "/auth/recover",
                "POST",
                mapOf(
                    "username" to normalized,
                    "recoveryCode" to recoveryCode,
                    "newPassword" to newPassword,
                    "publicKey" to crypto.legacyPublicKey()
                ),
                AuthEnvelope::class.java
            )
            user = result.user
            recoveryCodeToShow = result.recoveryCode
            recoveryCodeReplaced = true
            start()
        }
    }

    /**
     * Refreshes only the recovery status. A failure goes to setError through execute.
     */
    fun loadRecoveryStatus() = execute {
        recoveryStatus = api.request("/auth/recovery/status", "GET", null, RecoveryStatusEnvelope::class.java)
        changed()
    }

    /**
     * The server checks the password. On success the new code is queued for display.
     */
    fun rotateRecoveryCode(password: String) = execute {
        val result = api.request(
            "/auth/recovery/rotate",
            "POST",
            mapOf("password" to password),
            RecoveryCodeEnvelope::class.java
        )
        recoveryCodeToShow = result.recoveryCode
        recoveryCodeReplaced = true
        // The status is built locally from the response instead of being fetched again.
        recoveryStatus = RecoveryStatusEnvelope(true, result.createdAt)
        changed()
    }

    fun dismissRecoveryCode() {
        recoveryCodeToShow = null
        changed()
    }

    /**
     * Runs on the worker after user is set. Any uncaught failure aborts the rest of the sequence
     * and reaches setError through execute.
     */
    private fun start() {
        // Registers this device and keeps its id. Sending and decrypting both depend on deviceId.
        val device = api.request("/devices", "POST", mapOf("publicKey" to crypto.legacyPublicKey()), DeviceEnvelope::class.java)
        deviceId = device.deviceId
        // Publishes this device's prekey bundle. When the server reports fewer than 16 prekeys
        // left (for example 10) a replenished set is uploaded; at 16 or more nothing more is sent.
        val registration = api.request("/signal/prekeys", "POST", crypto.publicBundle(), SignalRegistrationEnvelope::class.java)
        if (registration.availablePrekeys < 16) {
            api.request("/signal/prekeys", "POST", crypto.replenish(), SignalRegistrationEnvelope::class.java)
        }
        // These three loads are not wrapped, so a failure in any of them stops start() before
        // realtime connects.
        loadChatsSync()
        loadContactsSync()
        loadRequestsSync()
        // Subscription and recovery status are optional: a failure leaves them null and start()
        // carries on.
        subscription = runCatching { api.request("/subscription", "GET", null, SubscriptionEnvelope::class.java).subscription }.getOrNull()
        recoveryStatus = runCatching {
            api.request("/auth/recovery/status", "GET", null, RecoveryStatusEnvelope::class.java)
        }.getOrNull()
        loadSessionsSync()
        // Realtime connects before pending deliveries are fetched, and the resent deletions need
        // the connection to be open.
        realtime.connect()
        // Resends every deletion saved before the last shutdown and restarts its timer.
        restorePendingDeletions()
        // Fetches queued deliveries for all chats and feeds each one through handle.
        receivePending()
        // Registers a push token saved earlier in a separate preference file, if one exists.
        context.getSharedPreferences("messes.native.push", Context.MODE_PRIVATE)
            .getString("fcm_token", null)
            ?.let(::registerFcmToken)
        // This invite was saved by captureInvite or resolveInvite before login. One that fails for
        // any but a technical reason is dropped, so it neither stops start() nor comes back.
        prefs.getString("pending_contact_invite", null)?.let { pending ->
            runCatching { resolveInviteSync(pending) }.onFailure { problem ->
                if (!isTechnical(problem)) prefs.edit().remove("pending_contact_invite").apply()
                setError(problem)
            }
        }
        // The callback sends one saved diagnostic payload and reports true on success and false on
        // any failure.
        CrashReporter.flush(context) { payload ->
            runCatching {
                api.request("/client-diagnostics", "POST", payload, EmptyEnvelope::class.java)
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Uses the worker directly rather than execute, so busy is not set and a failure is dropped
     * without any error.
     */
    fun registerFcmToken(token: String) {
        worker.execute { runCatching {
            api.request("/push/native", "POST", mapOf(
                "token" to token,
                "platform" to "android",
                "environment" to "production",
                "tokenType" to "alert"
            ), EmptyEnvelope::class.java)
        } }
    }

    fun loadChats() = execute { loadChatsSync() }

    fun loadSessions() = execute { loadSessionsSync() }

    /**
     * Replaces the whole session list with the server's list.
     */
    private fun loadSessionsSync() {
        sessions = api.request("/sessions", "GET", null, SessionsEnvelope::class.java).sessions
        changed()
    }

    /**
     * Both session calls reload the list afterwards so the removed sessions disappear.
     */
    fun endOtherSessions() = execute {
        api.request("/sessions/others", "DELETE", null, EmptyEnvelope::class.java)
        loadSessionsSync()
    }

    fun endSession(id: String) = execute {
        api.request("/sessions/$id", "DELETE", null, EmptyEnvelope::class.java)
        loadSessionsSync()
    }

    /**
     * On a cache hit, done runs at once on the caller's thread. On a miss the bytes are downloaded
     * on the worker and done is posted to the main looper. A failed download passes null and is
     * not cached, so the next call tries again.
     */
    fun loadAvatar(id: String, group: Boolean = false, done: (Bitmap?) -> Unit) {
        val key = (if (group) "group:" else "user:") + id
        avatarCache[key]?.let { done(it); return }
        worker.execute {
            val bitmap = runCatching {
                // Group avatars and user avatars come from separate endpoints. The byte array is
                // decoded as any image format BitmapFactory supports.
                val bytes = api.getBytes(if (group) "/chat-avatars/$id" else "/avatars/$id")
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
            if (bitmap != null) avatarCache[key] = bitmap
            Handler(Looper.getMainLooper()).post { done(bitmap) }
        }
    }

    /**
     * When the response carries no user, the local user is copied with the new values. If there
     * was no local user either, user stays null.
     */
    fun updateProfile(displayName: String, username: String, bio: String) = execute {
        val normalized = username.trim().removePrefix("@").lowercase()
        user = api.request("/profile", "PATCH", mapOf(
            "displayName" to displayName.trim(),
            "username" to normalized,
            "bio" to bio.trim()
        ), UserEnvelope::class.java).user ?: user?.copy(
            username = normalized,
            displayName = displayName.trim(),
            bio = bio.trim()
        )
        // Chats and contacts are reloaded because both can show this user's name.
        loadChatsSync()
        loadContactsSync()
        changed()
    }

    /**
     * Reads the whole image, scales it down and re-encodes it as JPEG under 5 MB before upload.
     */
    fun updateAvatar(uri: Uri) = execute {
        val original = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Не удалось прочитать фотографию")
        val source = BitmapFactory.decodeByteArray(original, 0, original.size)
            ?: throw IllegalStateException("Выберите изображение JPG, PNG или WebP")
        val limit = 1600
        // The longest side is capped at 1600 px. Example: 3200×2400 gives scale 0.5 and a
        // 1600×1200 result; 800×600 gives min(1, 2) = 1, so nothing is scaled.
        val scale = minOf(1f, limit.toFloat() / maxOf(source.width, source.height))
        val prepared = if (scale < 1f) {
            // coerceAtLeast(1) keeps thin images valid: 4000×2 at scale 0.4 would give a height of
            // 0, which becomes 1.
            Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
        } else source
        val output = ByteArrayOutputStream()
        // Lower the JPEG quality step by step until the avatar fits into 5 MB.
        var quality = 90
        // Quality steps through 90, 82, 74, 66, 58 and 50. After the pass at 50, quality becomes
        // 42 and the loop ends whatever the size.
        do {
            output.reset()
            prepared.compress(Bitmap.CompressFormat.JPEG, quality, output)
            quality -= 8
        } while (output.size() > 5 * 1024 * 1024 && quality >= 50)
        // If even quality 50 is over 5 MB, the task fails with an error and nothing is uploaded.
        check(output.size() <= 5 * 1024 * 1024) { "Не удалось уменьшить фотографию до 5 МБ" }
        api.uploadRaw("/profile/avatar", output.toByteArray(), "image/jpeg")
        user?.let {
            // Drops the cached avatar so the next loadAvatar downloads the new one.
            avatarCache.remove("user:${it.id}")
            user = it.copy(hasAvatar = true)
        }
        changed()
    }

    /**
     * Sorted newest first by lastAt, falling back to updatedAt. The values are compared as
     * strings, and a chat with neither uses "" and sorts after all others.
     */
    private fun loadChatsSync() {
        chats = api.request("/chats", "GET", null, ChatsEnvelope::class.java).chats.sortedByDescending { it.lastAt ?: it.updatedAt ?: "" }
        changed()
    }

    /**
     * selected and an empty message list are set at once on the caller's thread, so the chat can
     * show before the worker fetches anything.
     */
    fun open(chat: Chat) {
        selected = chat
        messages.getOrPut(chat.id) { mutableListOf() }
        changed()
        execute {
            // Platform chats get their system messages; other chats fetch their queued deliveries
            // and are then marked read.
            if (chat.isPlatform) loadSystemMessages(chat)
            else {
                receivePending(chat.id)
                markReadSync(chat.id)
            }
        }
    }

    private fun loadSystemMessages(chat: Chat) {
        // Account-system chats and platform chats use separate endpoints with the same message and
        // read routes.
        val endpoint = if (chat.isAccountSystem) "/account-system" else "/platform"
        val platform = api.request(
            "$endpoint/messages",
            "GET",
            null,
            SystemMessagesEnvelope::class.java
        ).messages
        val list = messages.getOrPut(chat.id) { mutableListOf() }
        // Deduplicates by id: known.add returns false for an id already shown, and also for an id
        // repeated in the same response.
        val known = list.map { it.clientId }.toHashSet()
        platform.forEach { item ->
            if (known.add(item.id)) {
                val title = item.payload.title ?: "messes"
                // Example: title "A" and text " hi " give "A\n\nhi"; an empty or missing text
                // gives just "A". A missing title falls back to the fixed sender name.
                val body = item.payload.text?.trim().orEmpty()
                list.add(DisplayMessage(
                    clientId = item.id,
                    senderId = if (chat.isAccountSystem) "messes" else "messes-platform",
                    text = if (body.isEmpty()) title else "$title\n\n$body",
                    createdAt = item.createdAt,
                    status = "delivered",
                    kind = "platform"
                ))
            }
        }
        // Sorted by createdAt as a string, so system messages interleave by timestamp text.
        if (list.size > 1) list.sortBy { it.createdAt }
        persist()
        // Marks every id from the response as read, including ids already shown. A failure here is
        // ignored.
        runCatching {
            api.request(
                "$endpoint/read",
                "POST",
                mapOf("messageIds" to platform.map { it.id }),
                EmptyEnvelope::class.java
            )
        }
        // The unread count is reset locally without waiting for the server.
        chats = chats.map {
            if (it.id == chat.id) it.copy(unreadCount = 0) else it
        }
        changed()
    }

    fun closeChat() {
        selected = null
        changed()
    }

    fun consumeNavigation() { navigation = null }

    /**
     * A non-blank chatId wins over any action. Example: action "contact-requests" with chatId "c1"
     * gives "chat:c1". An unknown action keeps the current route.
     */
    fun route(action: String?, chatId: String?) {
        navigation = when {
            !chatId.isNullOrBlank() -> "chat:$chatId"
            action == "contact-requests" -> "requests"
            action == "contact-accepted" -> "contacts"
            else -> navigation
        }
        changed()
    }

    /**
     * Collects the client ids of every message in the chat not sent by the current user, whatever
     * their status, and sends them as one read receipt.
     */
    private fun markReadSync(chatId: String) {
        val unread = messages[chatId].orEmpty().filter { it.senderId != user?.id }.map { it.clientId }
        realtime.send(mapOf("type" to "message.read", "chatId" to chatId, "clientIds" to unread))
        // The unread flag is also cleared through the chat settings. A failure there is ignored,
        // and the local count is reset anyway.
        runCatching {
            api.request("/chats/$chatId/settings", "PATCH", mapOf("unread" to false), EmptyEnvelope::class.java)
        }
        chats = chats.map {
            if (it.id == chatId) it.copy(unreadCount = 0) else it
        }
        changed()
    }

    fun loadContacts() = execute { loadContactsSync(); loadRequestsSync() }

    private fun loadContactsSync() {
        contacts = api.request("/contacts", "GET", null, ContactsEnvelope::class.java).contacts
        changed()
    }

    private fun loadRequestsSync() {
        contactRequests = api.request("/contact-requests", "GET", null, ContactRequestsEnvelope::class.java).requests
        changed()
    }

    /**
     * Two steps: look up the user by username and contact code, then send a request with that
     * user's id. If the lookup fails, no request is sent.
     */
    fun lookupAndRequest(username: String, code: String) = execute {
        val found = api.request("/contacts/lookup", "POST", mapOf(
            "username" to username.trim().removePrefix("@"),
            "code" to code.trim()
        ), ContactLookupEnvelope::class.java).user
        api.request("/contact-requests", "POST", mapOf(
            "userId" to found.id,
            "contactCode" to code.trim()
        ), EmptyEnvelope::class.java)
        loadRequestsSync()
    }

    /**
     * Returns without work while a request is already running, when an invite already exists, or
     * when signed out. The flag is reset after success and after failure alike.
     */
    fun ensureContactInvite() {
        if (inviteLoading || contactInvite != null || user == null) return
        inviteLoading = true
        worker.execute {
            runCatching { ensureContactInviteSync() }
                .onFailure(::setError)
            inviteLoading = false
            changed()
        }
    }

    /**
     * Does nothing when signed out. The token is stored per user id, so each account on the device
     * keeps its own invite.
     */
    private fun ensureContactInviteSync() {
        val current = user ?: return
        val storageKey = "contact_invite_${current.id}"
        // A used invite token is dropped and replaced once with a fresh one.
        repeat(2) {
            var token = prefs.getString(storageKey, null)
            // Generates 32 random bytes and encodes them as URL-safe Base64 without padding or
            // line breaks, which gives 43 characters.
            if (token == null) {
                val bytes = ByteArray(32)
                SecureRandom().nextBytes(bytes)
                token = Base64.encodeToString(
                    bytes,
                    Base64.URL_SAFE or
                        Base64.NO_WRAP or
                        Base64.NO_PADDING
                )
                // The token is saved before the server sees it, so a failed request is retried
                // later with the same token.
                prefs.edit().putString(storageKey, token).apply()
            }
            runCatching {
                api.request(
                    "/contact-invites",
                    "POST",
                    mapOf("token" to token),
                    InviteEnvelope::class.java
                )
            }.onSuccess { result ->
                contactInvite = ContactInvite(
                    token,
                    result.inviteId,
                    result.expiresAt,
                    "https://invite.example/invite/$token",
                    "https://invite.example/contact/invite/$token"
                )
                changed()
                // A non-local return: it leaves ensureContactInviteSync, not just the lambda.
                return
            }.onFailure { problem ->
                val message = problem.message.orEmpty()
                // A failure whose message contains the server's used-token wording clears the
                // stored token. The second pass then finds no token and generates a new one.
                if (message.contains("использована", true)) {
                    prefs.edit().remove(storageKey).apply()
                    contactInvite = null
                    return@repeat
                }
                // Any other failure leaves the stored token in place and propagates to the caller.
                throw problem
            }
        }
        // Reached only when both passes failed with the used-token message.
        throw IllegalStateException("Не удалось обновить одноразовое приглашение")
    }

    /**
     * Accepts three link forms: /contact/invite/<token>, /invite/<token>, or a query parameter
     * "invite". A null uri, or one matching none of them, returns without any change.
     */
    fun captureInvite(uri: Uri?) {
        val token = when {
            uri?.pathSegments?.size?.let { it >= 3 } == true &&
                uri.pathSegments?.get(0) == "contact" &&
                uri.pathSegments?.get(1) == "invite" -> uri.pathSegments[2]
            uri?.pathSegments?.size?.let { it >= 2 } == true &&
                uri.pathSegments?.get(0) == "invite" -> uri.pathSegments[1]
            else -> uri?.getQueryParameter("invite") ?: return
        }
        // Saved before resolving, so an invite opened while signed out is picked up by start()
        // after sign-in.
        prefs.edit().putString("pending_contact_invite", token).apply()
        if (user != null) execute { resolveInviteSync(token) }
    }

    /**
     * Stores the token, then resolves it on the worker in the same way as captureInvite.
     */
    fun resolveInvite(token: String) {
        prefs.edit().putString("pending_contact_invite", token).apply()
        execute { resolveInviteSync(token) }
    }

    /**
     * Resolves the token to a user preview. If the user is already a contact, it just routes to
     * contacts; otherwise it sends a contact request straight away.
     */
    private fun resolveInviteSync(token: String) {
        val preview = api.request(
            "/contact-invites/resolve",
            "POST",
            mapOf("token" to token),
            ContactLookupEnvelope::class.java
        ).user
        sharedContact = preview
        sharedInviteToken = token
        if (preview.contact == true) {
            // sharedContact stays set in this branch, so the preview remains available after the
            // pending invite is cleared.
            prefs.edit().remove("pending_contact_invite").apply()
            navigation = "contacts"
            changed()
            return
        }
        // When the inviteId is missing, this throws before the pending invite is cleared; start()
        // then drops it.
        val inviteId = preview.inviteId ?: throw IllegalStateException("Сервер не вернул идентификатор приглашения")
        api.request(
            "/contact-requests",
            "POST",
            mapOf("inviteId" to inviteId, "inviteToken" to token),
            EmptyEnvelope::class.java
        )
        // The pending invite is cleared only after the request succeeds.
        prefs.edit().remove("pending_contact_invite").apply()
        sharedContact = null
        sharedInviteToken = null
        loadRequestsSync()
        navigation = "requests"
        changed()
    }

    /**
     * Does nothing at all when the preview, the token or the invite id is missing. Otherwise it
     * sends the same request as the end of resolveInviteSync.
     */
    fun acceptSharedContact() {
        val preview = sharedContact ?: return
        val token = sharedInviteToken ?: return
        val inviteId = preview.inviteId ?: return
        execute {
            api.request(
                "/contact-requests",
                "POST",
                mapOf("inviteId" to inviteId, "inviteToken" to token),
                EmptyEnvelope::class.java
            )
            prefs.edit().remove("pending_contact_invite").apply()
            sharedContact = null
            sharedInviteToken = null
            loadRequestsSync()
            navigation = "requests"
            changed()
        }
    }

    /**
     * Also removes the pending invite, so start() will not resolve it again on the next sign-in.
     */
    fun closeSharedContact() {
        sharedContact = null
        sharedInviteToken = null
        prefs.edit().remove("pending_contact_invite").apply()
        changed()
    }

    /**
     * An outgoing request is always cancelled, whatever accept says. An incoming one is accepted
     * or declined.
     */
    fun respond(request: ContactRequest, accept: Boolean) = execute {
        val action = when {
            request.outgoing -> "cancel"
            accept -> "accept"
            else -> "decline"
        }
        // The request leaves the local list before the server call. A failed call reaches
        // setError, and the next loadRequestsSync restores the list from the server.
        contactRequests = contactRequests.filter { it.id != request.id }
        changed()
        val result = api.request("/contact-requests/${request.id}", "PATCH", mapOf("action" to action), EmptyEnvelope::class.java)
        // The server may return a new contact code, which replaces the one on the local user.
        result.contactCode?.let { user = user?.copy(contactCode = it) }
        // Accepting a request makes the stored one-time invite token stale, so it is dropped.
        if (accept) {
            contactInvite = null
            user?.let { prefs.edit().remove("contact_invite_${it.id}").apply() }
        }
        loadRequestsSync()
        loadContactsSync()
        loadChatsSync()
        if (accept) {
            // After the reload, opens a chat with the newly accepted contact if that contact is in
            // the list.
            contacts.firstOrNull { it.id == request.userId }?.let { startChatSync(it) }
            navigation = "contacts"
        }
        changed()
    }

    /**
     * The contact, its direct chats and the selection are removed locally first. If the server
     * call fails, the lists are not reloaded and the error is shown.
     */
    fun removeContact(contact: Contact) {
        contacts = contacts.filter { it.id != contact.id }
        chats = chats.filter { it.peerUserId != contact.id }
        selected = selected?.takeUnless { it.peerUserId == contact.id }
        changed()
        execute {
            api.request("/contacts/${contact.id}", "DELETE", null, EmptyEnvelope::class.java)
            loadContactsSync()
            loadChatsSync()
        }
    }

    fun startChat(contact: Contact) = execute { startChatSync(contact) }

    /**
     * Creates a direct chat with a fresh 32-byte chat key wrapped for both members. It makes up to
     * five attempts.
     */
    private fun startChatSync(contact: Contact) {
        val me = user ?: throw IllegalStateException("Войдите в аккаунт")
        var target = contact
        var lastError: Throwable? = null
        // Retries with growing pauses while the contact's key is still syncing.
        repeat(5) { attempt ->
            try {
                // A contact with no public key yet is refreshed from the server before the
                // attempt.
                if (target.publicKey.isNullOrBlank()) {
                    loadContactsSync()
                    target = contacts.firstOrNull { it.id == contact.id } ?: target
                }
                val peerPublicKey = target.publicKey
                if (peerPublicKey.isNullOrBlank()) throw IllegalStateException("Ключ контакта ещё синхронизируется")
                val key = ByteArray(32).also(SecureRandom()::nextBytes)
                // The same key is wrapped twice, once with this device's key for the current user
                // and once with the peer's key, and the map is keyed by user id.
                val keys = mapOf(
                    me.id to crypto.wrapStandardChatKey(key, crypto.legacyPublicKey()),
                    target.id to crypto.wrapStandardChatKey(key, peerPublicKey)
                )
                val chat = api.request("/chats", "POST", mapOf(
                    "memberIds" to listOf(target.id),
                    "encryptedKeys" to keys,
                    "title" to ""
                ), ChatCreatedEnvelope::class.java)
                loadChatsSync()
                // Selects the new chat only if the reloaded list already contains it.
                chats.firstOrNull { it.id == chat.chatId }?.let { selected = it }
                changed()
                return
            } catch (error: Throwable) {
                lastError = error
            }
            // Pauses of 300 << attempt: 300, 600, 1200 and 2400 ms after attempts 0 to 3, and none
            // after the fifth. Contacts are reloaded after any kind of failure.
            if (attempt < 4) {
                Thread.sleep(300L shl attempt)
                loadContactsSync()
                target = contacts.firstOrNull { it.id == contact.id } ?: target
            }
        }
        // Throws the last failure once all five attempts have failed.
        throw lastError ?: IllegalStateException("Не удалось подготовить защищённый чат")
    }

    /**
     * Fewer than two members returns silently. A group is created with an empty key map, and a
     * blank title is replaced by a default name.
     */
    fun createGroup(title: String, members: List<Contact>) {
        if (members.size < 2) return
        execute {
            val peerIds = members.map { it.id }
            val result = api.request("/chats", "POST", mapOf(
                "memberIds" to peerIds,
                "encryptedKeys" to emptyMap<String, String>(),
                "title" to title.trim().ifBlank { "Групповой чат" }
            ), ChatCreatedEnvelope::class.java)
            loadChatsSync()
            chats.firstOrNull { it.id == result.chatId }?.let { selected = it }
            changed()
        }
    }

    /**
     * The local message list is dropped only after the server deletion succeeds. The selection is
     * cleared if it was this chat.
     */
    fun deleteChat(chat: Chat) = execute {
        api.request("/chats/${chat.id}", "DELETE", null, EmptyEnvelope::class.java)
        messages.remove(chat.id)
        if (selected?.id == chat.id) selected = null
        loadChatsSync()
    }

    fun setChatMuted(chat: Chat, muted: Boolean) = execute {
        api.request(
            "/chats/${chat.id}/settings",
            "PATCH",
            mapOf("notificationsMuted" to muted),
            EmptyEnvelope::class.java
        )
        loadChatsSync()
    }

    fun setChatPinned(chat: Chat, pinned: Boolean) = execute {
        api.request(
            "/chats/${chat.id}/settings",
            "PATCH",
            mapOf("pinned" to pinned),
            EmptyEnvelope::class.java
        )
        loadChatsSync()
    }

    /**
     * Each queued delivery goes through handle exactly like a realtime event. A chat id limits the
     * fetch to that chat.
     */
    private fun receivePending(chatId: String? = null) {
        val query = if (chatId == null) "" else "?chat=$chatId"
        val pending = api.request("/messages/pending$query", "GET", null, PendingEnvelope::class.java).deliveries
        pending.forEach(::handle)
    }

    /**
     * Returns silently with no selected chat, no user or blank text. The text is trimmed before
     * encryption and display.
     */
    fun send(text: String, replyTo: DisplayMessage? = null) {
        val chat = selected ?: return
        val me = user ?: return
        if (text.isBlank()) return
        execute {
            if (chat.isPlatform) return@execute
            // Recipients are the group members or the direct peer, plus the current user so their
            // other devices receive the message too. The linked set removes the self duplicate
            // inside a group.
            val recipients = linkedSetOf<String>()
            if (chat.isGroup) recipients += api.request("/chats/${chat.id}/profile", "GET", null, GroupProfileEnvelope::class.java).members.map { it.id }
            else chat.peerUserId?.let(recipients::add)
            recipients += me.id
            // Fetches the prekey bundles of every recipient and flattens them into one device list
            // for encryption.
            val devices = recipients.flatMap {
                api.request("/signal/prekey-bundles/$it", "GET", null, SignalBundlesEnvelope::class.java).devices
            }
            val sentAt = Instant.now().toString()
            // A reply quotes the target's client id and sender. Blank text becomes a placeholder
            // word, and longer text is cut to its first 180 characters.
            val reply = replyTo?.let {
                MessageReply(
                    messageId = it.clientId,
                    senderId = it.senderId,
                    text = (if (it.text.isBlank()) "Вложение" else it.text).take(180)
                )
            }
            val payload = MessagePayload(text = text.trim(), sentAt = sentAt, reply = reply)
            // Returns a pair: first is sent as the ciphertext, second as the iv.
            val encrypted = crypto.encrypt(payload, chat.id, me.id, deviceId!!, devices)
            val clientId = UUID.randomUUID().toString()
            // Shown at once with status "sending". Later ack and status events find the message by
            // clientId and update it.
            messages.getOrPut(chat.id) { mutableListOf() }.add(DisplayMessage(clientId, me.id, text.trim(), sentAt, "sending", reply = reply))
            persist()
            changed()
            realtime.send(mapOf("type" to "message.send", "chatId" to chat.id, "clientId" to clientId, "kind" to "text", "ciphertext" to encrypted.first, "iv" to encrypted.second))
        }
    }

    /**
     * Reads at most the first 40 uris. Each file is read fully into memory and capped at
     * 104,857,600 bytes (100 MiB). A single unreadable or oversize file aborts the whole batch.
     */
    fun sendFiles(
        uris: List<Uri>,
        round: Boolean = false,
        duration: Int? = null,
        mediaLayout: String = "carousel"
    ) {
        if (uris.isEmpty()) return
        execute {
            val prepared = uris.take(40).map { uri ->
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("Не удалось прочитать файл")
                check(bytes.size <= 100 * 1024 * 1024) { "Каждый файл должен быть не больше 100 МБ" }
                PreparedUpload(
                    bytes = bytes,
                    type = context.contentResolver.getType(uri) ?: "application/octet-stream",
                    name = queryName(uri) ?: "file-${UUID.randomUUID()}",
                    round = round,
                    duration = duration
                )
            }
            sendPrepared(prepared, mediaLayout)
        }
    }

    /**
     * The recording must exist, be non-empty and be at most 100 MiB. Duration is rounded up with a
     * floor of 1: 2.1 gives 3, and 0.2 or 0 gives 1.
     */
    fun sendRecorded(file: File, type: String, round: Boolean, duration: Double) {
        execute {
            check(file.exists() && file.length() > 0) { "Запись не создана" }
            check(file.length() <= 100 * 1024 * 1024) { "Запись слишком большая" }
            val upload = PreparedUpload(
                bytes = file.readBytes(),
                type = type,
                name = file.name,
                round = round,
                duration = kotlin.math.ceil(duration).toInt().coerceAtLeast(1)
            )
            sendPrepared(listOf(upload))
        }
    }

    /**
     * Uses whatever chat is selected when the worker runs, not when the files were chosen. Returns
     * silently with no chat or user.
     */
    private fun sendPrepared(
        prepared: List<PreparedUpload>,
        mediaLayout: String = "carousel"
    ) {
        val chat = selected ?: return
        val me = user ?: return
        val attachments = prepared.map { item ->
            val plain = item.bytes
                // Each file is encrypted with its own random AES-GCM key before upload.
                val fileKey = ByteArray(32).also(SecureRandom()::nextBytes)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // Initialised without an IV, so the provider generates a random one. It is read
                // back through cipher.iv for the attachment.
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(fileKey, "AES"))
                val encrypted = cipher.doFinal(plain)
                var uploaded: FileUploadEnvelope? = null
                var uploadError: Throwable? = null
                // Up to four upload attempts, with pauses of 1, 2 and 4 s after the first three
                // failures and none after the fourth. Later passes do nothing once an upload has
                // succeeded.
                repeat(4) { attempt ->
                    if (uploaded == null) {
                        try {
                            uploaded = api.upload("/files", encrypted, chat.id)
                        } catch (error: Throwable) {
                            uploadError = error
                            if (attempt < 3) Thread.sleep(1_000L shl attempt)
                        }
                    }
                }
                // Throws the last upload error if all four attempts failed.
                val response = uploaded ?: throw uploadError ?: IllegalStateException("Не удалось загрузить файл")
                // An image's plaintext is kept in memory under the upload id until sign-out.
                // clearAttachment can then return it without downloading and decrypting the file
                // again. Other files show by name and size alone, so theirs is not kept.
                if (item.type.startsWith("image/")) clearAttachmentCache[response.id] = plain
                // size records the plaintext length, not the encrypted length. Key and iv travel
                // inside the encrypted message payload.
                MessageAttachment(
                    id = response.id,
                    name = item.name.take(240),
                    type = item.type,
                    size = plain.size,
                    iv = CryptoEngine.attachmentB64(cipher.iv),
                    key = CryptoEngine.attachmentB64(fileKey),
                    duration = item.duration,
                    round = item.round
                )
        }
        val sentAt = Instant.now().toString()
        // A single file goes in attachment and several go in attachments, so exactly one of the
        // two is set.
        val payload = MessagePayload(
            sentAt = sentAt,
            attachment = attachments.singleOrNull(),
            attachments = if (attachments.size > 1) attachments else null,
            mediaLayout = mediaLayout
        )
        // Several files are sent as kind "media". A single file's kind is chosen by mediaKind.
        val kind = if (attachments.size > 1) "media" else mediaKind(attachments[0])
        sendPayload(chat, me, payload, kind)
    }

    /**
     * Collects recipients and devices as send does, encrypts the payload, then adds the local
     * "sending" entry before the realtime send.
     */
    private fun sendPayload(
        chat: Chat,
        me: User,
        payload: MessagePayload,
        kind: String
    ) {
            val recipients = linkedSetOf<String>()
            if (chat.isGroup) recipients += api.request(
                "/chats/${chat.id}/profile",
                "GET",
                null,
                GroupProfileEnvelope::class.java
            ).members.map { it.id }
            else chat.peerUserId?.let(recipients::add)
            recipients += me.id
            val devices = recipients.flatMap {
                api.request(
                    "/signal/prekey-bundles/$it",
                    "GET",
                    null,
                    SignalBundlesEnvelope::class.java
                ).devices
            }
            // Without a registered device id the send fails before anything is added locally.
            val encrypted = crypto.encrypt(payload, chat.id, me.id, deviceId ?: throw IllegalStateException("Устройство не зарегистрировано"), devices)
            val clientId = UUID.randomUUID().toString()
            messages.getOrPut(chat.id) { mutableListOf() }.add(
                DisplayMessage(
                    clientId = clientId,
                    senderId = me.id,
                    text = payload.text.orEmpty(),
                    createdAt = payload.sentAt,
                    status = "sending",
                    kind = kind,
                    attachments = payload.allAttachments,
                    mediaLayout = payload.mediaLayout,
                    reply = payload.reply
                )
            )
            persist()
            changed()
            realtime.send(mapOf("type" to "message.send", "chatId" to chat.id, "clientId" to clientId, "kind" to kind, "ciphertext" to encrypted.first, "iv" to encrypted.second))
    }

    /**
     * The round flag forces "video" even for an audio type. Otherwise the MIME prefix decides:
     * image/png gives "image", audio/ogg gives "voice", application/pdf gives "file".
     */
    private fun mediaKind(attachment: MessageAttachment) =
        if (attachment.round == true) "video" else when {
            attachment.type.startsWith("image/") -> "image"
            attachment.type.startsWith("video/") -> "video"
            attachment.type.startsWith("audio/") -> "voice"
            else -> "file"
        }

    /**
     * Returns plaintext only for images uploaded by sendPrepared since the last logout, and null
     * for anything else.
     */
    fun clearAttachment(id: String): ByteArray? = clearAttachmentCache[id]

    /**
     * Reads the display name from the first row. The result is null when the provider returns no
     * cursor or no rows.
     */
    private fun queryName(uri: Uri): String? = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }

    /**
     * Runs on the worker, both for realtime events and for deliveries fetched by receivePending.
     */
    private fun handle(event: RealtimeEvent) {
        if (event.type.startsWith("call.")) {
            callEventListener?.invoke(event)
            return
        }
        when (event.type) {
            "message.delete.accepted" -> {
                // Removing the entry ends the resend loop, because sendDeleteUntilAccepted returns
                // once the command is gone.
                event.deletionId?.let {
                    pendingDeletions.remove(it)
                    persistPendingDeletions()
                }
            }
            "contact.request" -> {
                loadRequestsSync()
                navigation = "requests"
                changed()
            }
            "contact.accepted" -> {
                loadContactsSync()
                loadRequestsSync()
                loadChatsSync()
                navigation = "contacts"
                event.userId?.let { peerId ->
                    contacts.firstOrNull { it.id == peerId }?.let(::startChatSync)
                }
                changed()
            }
            "contact.removed" -> {
                // Drops the contact, its direct chats, their stored messages and the selection if
                // it pointed at one of those chats.
                val peerId = event.userId ?: return
                contacts = contacts.filter { it.id != peerId }
                val removedChats = chats.filter { it.peerUserId == peerId }.map { it.id }.toSet()
                chats = chats.filter { it.peerUserId != peerId }
                removedChats.forEach { messages.remove(it) }
                selected = selected?.takeUnless { it.peerUserId == peerId }
                persist()
                changed()
            }
            "contact.request.updated" -> {
                loadRequestsSync()
                changed()
            }
            "contact.invite_consumed", "contact.code_changed" -> {
                contactInvite = null
                user?.let { prefs.edit().remove("contact_invite_${it.id}").apply() }
                loadContactsSync()
            }
            "message.new" -> {
                val wire = event.message ?: return
                // Without a registered device, the message is ignored and no receipt or
                // re-encryption request is sent.
                val current = deviceId ?: return
                runCatching { crypto.decrypt(wire, current) }.onSuccess { payload ->
                    val list = messages.getOrPut(wire.chatId) { mutableListOf() }
                    // The server's createdAt is preferred; the sender's sentAt is used only when
                    // the server value is blank.
                    val sentAt = wire.createdAt.takeIf { it.isNotBlank() } ?: payload.sentAt
                    // A message already in the list, such as a repeated delivery or the sender's
                    // own echo, has its time and status updated instead of being added again.
                    val existing = list.firstOrNull { it.clientId == wire.clientId }
                    if (existing == null) list.add(DisplayMessage(
                        wire.clientId,
                        wire.senderId,
                        payload.text.orEmpty(),
                        sentAt,
                        "delivered",
                        wire.kind,
                        payload.allAttachments,
                        receivedAt = Instant.now().toString(),
                        mediaLayout = payload.mediaLayout,
                        reply = payload.reply
                    )) else {
                        existing.createdAt = sentAt
                        existing.receivedAt = existing.receivedAt ?: Instant.now().toString()
                        existing.status = "delivered"
                    }
                    // Confirms successful decryption of this delivery for this device.
                    event.deliveryId?.let { realtime.send(mapOf("type" to "message.received", "deliveryId" to it, "deviceId" to (deviceId ?: ""), "decrypted" to true)) }
                    persist()
                    changed()
                    loadChatsSync()
                    // A message arriving in the open chat is marked read at once.
                    if (selected?.id == wire.chatId) markReadSync(wire.chatId)
                }.onFailure {
                    // Ask the sender to encrypt the message again for this device.
                    event.deliveryId?.let { deliveryId ->
                        realtime.send(mapOf("type" to "message.reencrypt.request", "deliveryId" to deliveryId))
                    }
                }
            }
            "message.reencrypt.request" -> repairDelivery(event)
            "message.ack", "message.status" -> {
                // Uses the event's status when present, otherwise "delivered" for message.ack and
                // "sent" for message.status. Only the first message with that clientId across all
                // chats is changed.
                messages.values.flatten().firstOrNull { it.clientId == event.clientId }?.status = event.status ?: if (event.type == "message.ack") "delivered" else "sent"
                persist()
                changed()
            }
            "message.pending" -> {
                // Sets the matching message to "sent", whatever status the event carries.
                messages.values.flatten().firstOrNull { it.clientId == event.clientId }?.status = "sent"
                persist()
                changed()
            }
            "chat.created", "group.deleted" -> loadChatsSync()
            "platform.new", "account.new" -> {
                val item = event.message
                val chatId = event.chatId
                // An event missing the item, the chat id or the item id adds nothing, but chats
                // are still reloaded below.
                if (item != null && chatId != null && item.id != null) {
                    val list = messages.getOrPut(chatId) { mutableListOf() }
                    if (list.none { it.clientId == item.id }) {
                        val title = item.payload.title ?: "messes"
                        val body = item.payload.text?.trim().orEmpty()
                        list.add(DisplayMessage(
                            clientId = item.id,
                            senderId = if (event.type == "account.new") "messes" else "messes-platform",
                            text = if (body.isEmpty()) title else "$title\n\n$body",
                            createdAt = item.createdAt,
                            status = "delivered",
                            kind = "platform"
                        ))
                        // A duplicate id adds nothing and skips the sort and persist, but is still
                        // marked read.
                        if (list.size > 1) list.sortBy { it.createdAt }
                        persist()
                    }
                    val endpoint = if (event.type == "account.new") "/account-system" else "/platform"
                    runCatching {
                        api.request(
                            "$endpoint/read",
                            "POST",
                            mapOf("messageIds" to listOf(item.id)),
                            EmptyEnvelope::class.java
                        )
                    }
                }
                loadChatsSync()
                changed()
            }
            "message.deleted" -> {
                val id = event.targetClientId ?: return
                messageDeletionListener?.invoke(id)
                // Removal is delayed so the listener can animate the deletion first. It runs on the
                // worker, as every other change to the message lists does.
                deletionScheduler.schedule({
                    worker.execute {
                        messages.values.forEach { list -> list.removeAll { it.clientId == id } }
                        persist()
                        changed()
                    }
                }, 1100, TimeUnit.MILLISECONDS)
            }
            "error" -> setError(IllegalStateException(event.error ?: "Ошибка сервера"))
        }
    }

    /**
     * Re-encrypts one of this user's stored messages for the current device list and answers the
     * request. It returns silently when the delivery, the chat, the message, the user or the
     * device id is missing.
     */
    private fun repairDelivery(event: RealtimeEvent) {
        val deliveryId = event.deliveryId ?: return
        val clientId = event.clientId ?: return
        val chat = chats.firstOrNull { it.id == event.chatId } ?: return
        val stored = messages[chat.id]?.firstOrNull { it.clientId == clientId } ?: return
        // Failures here are swallowed, so a failed repair shows no error.
        runCatching {
            val me = user ?: return
            // Arguments are positional: blank text is sent as null, and a single attachment or a
            // list is chosen as in sendPrepared.
            val payload = MessagePayload(
                stored.text.takeIf { it.isNotBlank() },
                stored.createdAt,
                stored.attachments.singleOrNull(),
                if (stored.attachments.size > 1) stored.attachments else null,
                mediaLayout = stored.mediaLayout,
                reply = stored.reply
            )
            val recipients = linkedSetOf<String>()
            if (chat.isGroup) recipients += api.request(
                "/chats/${chat.id}/profile",
                "GET",
                null,
                GroupProfileEnvelope::class.java
            ).members.map { it.id }
            else chat.peerUserId?.let(recipients::add)
            recipients += me.id
            val devices = recipients.flatMap {
                api.request(
                    "/signal/prekey-bundles/$it",
                    "GET",
                    null,
                    SignalBundlesEnvelope::class.java
                ).devices
            }
            val capsule = crypto.encrypt(payload, chat.id, me.id, deviceId ?: return, devices)
            realtime.send(mapOf(
                "type" to "message.reencrypt.response",
                "deliveryId" to deliveryId,
                "ciphertext" to capsule.first,
                "iv" to capsule.second
            ))
            // When the request carries a security event id, its receipt is confirmed after the
            // response is sent.
            event.securityEventId?.let {
                realtime.send(mapOf("type" to "security.event.received", "eventId" to it))
            }
        }
    }

    /**
     * Local state is cleared only after the server accepts the password and deletes the account. A
     * failure leaves everything in place.
     */
    fun deleteAccount(password: String) = execute {
        api.request("/account", "DELETE", mapOf("password" to password), EmptyEnvelope::class.java)
        api.clearSession()
        realtime.close()
        user = null
        chats = emptyList()
        contacts = emptyList()
        messages.clear()
        localMessages.clear()
        clearAttachmentCache.clear()
        changed()
    }

    /**
     * Sends on the worker without touching busy. A failure goes to setError.
     */
    fun sendRealtime(value: Any) {
        worker.execute { runCatching { realtime.send(value) }.onFailure(::setError) }
    }

    /**
     * Only the sender can delete for everyone. The message leaves the local list at once, and the
     * command is saved so its resends survive a restart.
     */
    fun deleteMessage(message: DisplayMessage) {
        val chat = selected ?: return
        if (message.senderId != user?.id) {
            setError(IllegalStateException("Удалить у всех можно только своё сообщение"))
            return
        }
        messages[chat.id]?.removeAll { it.clientId == message.clientId }
        persist(); changed()
        val deletionId = UUID.randomUUID().toString()
        val command = mapOf(
            "type" to "message.delete",
            "chatId" to chat.id,
            "targetClientId" to message.clientId,
            "deletionId" to deletionId
        )
        pendingDeletions[deletionId] = command
        persistPendingDeletions()
        sendDeleteUntilAccepted(deletionId, 0)
    }

    /**
     * Each entry is encoded as "deletionId|chatId|targetClientId". Commands missing either string
     * are left out of the saved set.
     */
    private fun persistPendingDeletions() {
        prefs.edit().putStringSet(
            "pending_message_deletions",
            pendingDeletions.mapNotNull { (id, command) ->
                val chatId = command["chatId"] as? String
                val targetClientId = command["targetClientId"] as? String
                if (chatId == null || targetClientId == null) null
                else "$id|$chatId|$targetClientId"
            }.toSet()
        ).apply()
    }

    /**
     * Rebuilds each command from its saved string and restarts its timer from attempt 0. Entries
     * that do not split into exactly three parts are skipped.
     */
    private fun restorePendingDeletions() {
        prefs.getStringSet("pending_message_deletions", emptySet())
            .orEmpty()
            .forEach { item ->
                val parts = item.split('|')
                if (parts.size == 3) {
                    pendingDeletions[parts[0]] = mapOf(
                        "type" to "message.delete",
                        "chatId" to parts[1],
                        "targetClientId" to parts[2],
                        "deletionId" to parts[0]
                    )
                    sendDeleteUntilAccepted(parts[0], 0)
                }
            }
    }

    // Resends the deletion with backoff until the server confirms it.
    private fun sendDeleteUntilAccepted(deletionId: String, attempt: Int) {
        // Stops once a message.delete.accepted event has removed the entry.
        val command = pendingDeletions[deletionId] ?: return
        // A failed send is ignored; the timer still schedules the next try.
        runCatching { realtime.send(command) }
        // Waits 1, 2, 4, 8, 15, 30 and 45 s after attempts 0 to 6. After attempt 7 it waits 120 s
        // and starts again from attempt 0.
        if (attempt >= 7) {
            deletionScheduler.schedule({ sendDeleteUntilAccepted(deletionId, 0) }, 120, TimeUnit.SECONDS)
            return
        }
        deletionScheduler.schedule(
            { sendDeleteUntilAccepted(deletionId, attempt + 1) },
            listOf(1L, 2L, 4L, 8L, 15L, 30L, 45L, 60L)[attempt],
            TimeUnit.SECONDS
        )
    }

    /**
     * A failed logout request is ignored. The local session, realtime connection and state are
     * cleared regardless.
     */
    fun logout() = execute {
        runCatching { api.request("/auth/logout", "POST", null, Map::class.java) }
        api.clearSession()
        realtime.close()
        user = null; contactInvite = null; sharedContact = null; chats = emptyList(); selected = null; messages.clear(); localMessages.clear(); clearAttachmentCache.clear(); changed()
    }

    /**
     * Writes the whole message map to local storage. Callers run it after each change to the
     * lists.
     */
    private fun persist() = localMessages.save(messages)

    /**
     * busy is set and changed is called on the caller's thread before the block is queued. The
     * block's failure is routed to setError, and busy is cleared afterwards.
     */
    private fun execute(block: () -> Unit) {
        busy = true
        changed()
        worker.execute {
            runCatching(block).onFailure(::setError)
            busy = false
            changed()
        }
    }

    /**
     * Searches the lower-cased message plus the exception's simple class name for connectivity
     * keywords. Example: a SocketTimeoutException matches through "socket" and "timeout" even with
     * no message.
     */
    private fun isTechnical(error: Throwable): Boolean {
        val text = ((error.message ?: "") + " " + error.javaClass.simpleName).lowercase()
        return listOf("timed out", "timeout", "время ожидания", "нет соединения", "network", "socket", "connection", "host", "route", "маршрут", "reset", "refused", "unreachable", "offline").any(text::contains)
    }

    /**
     * A technical failure hides any shown error, reports a diagnostic and starts reconnecting. Any
     * other failure shows its message, or a fixed text when it has none.
     */
    private fun setError(error: Throwable) {
        if (isTechnical(error)) {
            this.error = null
            reportTechnical(error)
            recoverConnectivity()
            changed()
            return
        }
        this.error = error.message ?: "Неизвестная ошибка"
        changed()
    }

    /**
     * The detail is capped at 1,200 characters. The same detail within 120,000 ms (2 minutes) of
     * the last report is skipped. The report runs on the worker, and its failure is dropped.
     */
    private fun reportTechnical(error: Throwable) {
        val detail = (error.message ?: error.javaClass.simpleName).take(1_200)
        val now = System.currentTimeMillis()
        if (detail == lastDiagnostic && now - lastDiagnosticAt < 120_000) return
        lastDiagnostic = detail
        lastDiagnosticAt = now
        worker.execute {
            runCatching {
                val version = runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }.getOrNull()
                api.request(
                    "/client-diagnostics",
                    "POST",
                    mapOf(
                        "platform" to "android",
                        "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
                        "system" to "Android ${Build.VERSION.RELEASE}",
                        "appVersion" to version.orEmpty(),
                        "context" to "automatic_recovery",
                        "error" to detail
                    ),
                    EmptyEnvelope::class.java
                )
            }
        }
    }

    /**
     * Does nothing when signed out or while a recovery cycle is already running.
     */
    fun recoverConnectivity() {
        if (user == null || recoveryRunning) return
        recoveryRunning = true
        connectionState = "recovering"
        changed()
        attemptRecovery(1)
    }

    /**
     * Attempts 1, 2 and 3 start after 0, 900 and 2,000 ms. Each one reconnects realtime, fetches
     * pending deliveries and reloads chats.
     */
    private fun attemptRecovery(number: Int) {
        val delay = listOf(0L, 900L, 2_000L)[number - 1]
        recoveryScheduler.schedule({
            worker.execute {
                // Failures inside this block are caught here rather than passed to setError, so a
                // failed attempt does not start another recovery cycle.
                val recovered = runCatching {
                    realtime.close()
                    realtime.connect()
                    receivePending()
                    loadChatsSync()
                    true
                }.getOrDefault(false)
                if (recovered) {
                    recoveryRunning = false
                    connectionState = "restored"
                    changed()
                    // State goes from "restored" back to "online" 1.8 s after a successful
                    // attempt.
                    recoveryScheduler.schedule({ connectionState = "online"; changed() }, 1_800, TimeUnit.MILLISECONDS)
                } else if (number < 3) {
                    attemptRecovery(number + 1)
                } else {
                    // After the third failure the state becomes "offline" and the cycle ends, so a
                    // later recoverConnectivity can start a new one.
                    recoveryRunning = false
                    connectionState = "offline"
                    changed()
                }
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * Ignored while signed out, so the signed-out screen never shows an offline state.
     */
    fun markOffline() {
        if (user != null) {
            connectionState = "offline"
            changed()
        }
    }

    fun clearError() {
        error = null
        changed()
    }

    /**
     * clientId is the key every update looks up. createdAt, status and receivedAt are mutable so
     * incoming events can update a message in place.
     */
    data class DisplayMessage(
        val clientId: String,
        val senderId: String,
        val text: String,
        var createdAt: String,
        var status: String = "sent",
        val kind: String = "text",
        val attachments: List<MessageAttachment> = emptyList(),
        var receivedAt: String? = null,
        val mediaLayout: String? = null,
        val reply: MessageReply? = null
    )

    /**
     * Holds one file's bytes and metadata between reading and encryption. It is used only inside
     * this class.
     */
    private data class PreparedUpload(
        val bytes: ByteArray,
        val type: String,
        val name: String,
        val round: Boolean = false,
        val duration: Int? = null
    )
}
