// Stand-in for the app's server, which cannot be had here: REST under /api and the WebSocket /ws
// on one port, all state in memory. Written from the app's own calls (ApiClient, AppRepository,
// RealtimeClient, NativeCallCoordinator, MessesFirebaseMessagingService); start it with
// `mvn -q compile exec:java -Dexec.args=8080`, or in-process with StubServer(0).start().
package net.selnotra.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID

class ApiError(val status: Int, message: String) : RuntimeException(message)

class StubServer(private val requestedPort: Int = 0) {
    class User(
        val id: String, var username: String, var passwordHash: String, var displayName: String,
        var bio: String = "", var contactCode: String, var recoveryCode: String, var recoveryCreatedAt: String,
        var publicKey: String? = null, var avatar: ByteArray? = null, var subscription: String = "inactive",
    )
    class Session(val id: String, val userId: String, val device: String, val createdAt: String, var lastSeenAt: String, var deviceId: String? = null)
    class Device(val id: String, val userId: String, val publicKey: String, var bundle: JsonObject? = null, val prekeys: MutableList<JsonObject> = mutableListOf())
    class Member(var muted: Boolean = false, var pinned: Boolean = false, var unread: Int = 0)
    class ChatRoom(val id: String, val isGroup: Boolean, val title: String, val members: MutableMap<String, Member>, var lastAt: String, var preview: String? = null, val callKey: String)
    class Message(val clientId: String, val chatId: String, val senderId: String, val senderDeviceId: String, val kind: String, val createdAt: String, val readBy: MutableSet<String> = mutableSetOf())
    class Delivery(val id: String, val message: Message, val deviceId: String, var ciphertext: String, var iv: String)
    class Request(val id: String, val fromId: String, val toId: String, val byCode: Boolean)
    class Invite(val id: String, val userId: String, val token: String, val expiresAt: String, var used: Boolean = false)
    class SystemEvent(val id: String, val eventType: String, val title: String, val text: String, val createdAt: String, var read: Boolean = false)
    class Socket(val ws: WsContext, val userId: String, val deviceId: String, val sessionId: String)

    private val gson = Gson()
    private val random = SecureRandom()
    private val lock = Any()
    private val users = linkedMapOf<String, User>()
    private val sessions = linkedMapOf<String, Session>()
    private val devices = linkedMapOf<String, Device>()
    private val chats = linkedMapOf<String, ChatRoom>()
    private val messages = mutableListOf<Message>()
    private val deliveries = linkedMapOf<String, Delivery>()
    private val contacts = mutableSetOf<Pair<String, String>>()
    private val requests = linkedMapOf<String, Request>()
    private val invites = linkedMapOf<String, Invite>()
    private val platformEvents = mutableMapOf<String, MutableList<SystemEvent>>()
    private val accountEvents = mutableMapOf<String, MutableList<SystemEvent>>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>()
    private val uploads = mutableMapOf<String, String>()
    private val realtimeTokens = mutableMapOf<String, String>()
    private val sockets = mutableListOf<Socket>()
    val pushTokens = mutableMapOf<String, MutableSet<String>>()
    val diagnostics = mutableListOf<Map<String, Any?>>()
    private lateinit var app: Javalin

    val port: Int get() = app.port()

    /** Only a test's own call may change a subscription: the billing side is not here. */
    fun setSubscription(username: String, status: String) = synchronized(lock) {
        users.values.first { it.username == username }.subscription = status
    }

    fun start(): StubServer {
        app = Javalin.create { config ->
            config.showJavalinBanner = false
            config.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofHours(1) }
        }
        app.exception(ApiError::class.java) { error, ctx -> ctx.status(error.status).reply(mapOf("error" to error.message)) }
        app.exception(Exception::class.java) { error, ctx -> ctx.status(400).reply(mapOf("error" to (error.message ?: "Некорректный запрос"))) }
        routes()
        app.ws("/ws") { ws ->
            ws.onConnect { ctx -> synchronized(lock) { connect(ctx) } }
            ws.onMessage { ctx -> synchronized(lock) { command(ctx, gson.fromJson(ctx.message(), JsonObject::class.java)) } }
            ws.onClose { ctx -> synchronized(lock) { sockets.removeAll { it.ws.sessionId() == ctx.sessionId() } } }
        }
        app.start("127.0.0.1", requestedPort)
        return this
    }

    fun stop() { app.stop() }

    private fun now() = Instant.now().toString()
    private fun newId() = UUID.randomUUID().toString()
    private fun hash(value: String) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))
    private fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }
    private fun recoveryCode() = (1..4).joinToString("-") { (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") }

    private fun Context.json(): JsonObject = body().takeIf { it.isNotBlank() }?.let { gson.fromJson(it, JsonObject::class.java) } ?: JsonObject()
    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
    private fun Context.reply(value: Any) { result(gson.toJson(value)).contentType("application/json") }
    private fun JsonObject.need(name: String) = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "Не заполнено поле $name")

    private fun Context.session(): Session {
        val session = cookie("sid")?.let { sessions[it] } ?: throw ApiError(401, "Требуется вход")
        session.lastSeenAt = now()
        return session
    }
    private fun Context.me(): User = users.getValue(session().userId)

    // Each handler runs under the one lock, so the state never changes under a request.
    private fun handle(method: String, path: String, block: (Context) -> Unit) {
        val handler = io.javalin.http.Handler { ctx -> synchronized(lock) { block(ctx) } }
        when (method) {
            "GET" -> app.get("/api$path", handler)
            "POST" -> app.post("/api$path", handler)
            "PATCH" -> app.patch("/api$path", handler)
            "DELETE" -> app.delete("/api$path", handler)
        }
    }

    private fun userJson(user: User) = mapOf(
        "id" to user.id, "username" to user.username, "displayName" to user.displayName, "bio" to user.bio,
        "contactCode" to user.contactCode, "hasAvatar" to (user.avatar != null), "isAdmin" to false,
    )

    private fun normalize(username: String?): String {
        val value = username.orEmpty().trim().removePrefix("@").lowercase()
        if (!value.matches(Regex("^[a-z0-9_]{3,32}$"))) throw ApiError(400, "Имя пользователя: 3–32 символа, латинские буквы, цифры и _")
        return value
    }

    private fun checkPassword(password: String?) {
        if (password == null || password.length < 10) throw ApiError(400, "Пароль должен содержать минимум 10 символов")
    }

    private fun signIn(ctx: Context, user: User, publicKey: String?) {
        publicKey?.takeIf { it.isNotBlank() }?.let { key ->
            if (devices.values.none { it.userId == user.id && it.publicKey == key } && devices.values.any { it.userId == user.id }) {
                systemEvent(user.id, account = true, "device.signin", "Вход с нового устройства", ctx.userAgent() ?: "Android")
            }
            user.publicKey = key
        }
        val session = Session(hash(newId() + random.nextLong()).filter(Char::isLetterOrDigit), user.id, ctx.userAgent() ?: "Android", now(), now())
        sessions[session.id] = session
        ctx.header("Set-Cookie", "sid=${session.id}; Path=/; HttpOnly")
    }

    private fun systemEvent(userId: String, account: Boolean, type: String, title: String, text: String) {
        val event = SystemEvent(newId(), type, title, text, now())
        (if (account) accountEvents else platformEvents).getOrPut(userId) { mutableListOf() } += event
        push(userId, mapOf(
            "type" to if (account) "account.new" else "platform.new",
            "chatId" to systemChatId(userId, account),
            "message" to eventJson(event),
        ))
    }

    private fun eventJson(event: SystemEvent) = mapOf(
        "id" to event.id, "eventType" to event.eventType, "createdAt" to event.createdAt,
        "payload" to mapOf("title" to event.title, "text" to event.text),
    )

    private fun systemChatId(userId: String, account: Boolean) = (if (account) "account-" else "platform-") + userId

    private fun isContact(a: String, b: String) = (a to b) in contacts || (b to a) in contacts

    private fun chatFor(ctx: Context, user: User): ChatRoom =
        chats[ctx.pathParam("id")]?.takeIf { user.id in it.members } ?: throw ApiError(404, "Чат не найден")

    private fun routes() {
        handle("POST", "/auth/register") { ctx ->
            val body = ctx.json()
            val username = normalize(body.str("username"))
            checkPassword(body.str("password"))
            val name = body.str("displayName")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "Укажите ваше имя")
            if (users.values.any { it.username == username }) throw ApiError(409, "Это имя пользователя уже занято")
            val code = recoveryCode()
            val user = User(newId(), username, hash(body.need("password")), name, contactCode = digits(6), recoveryCode = hash(code), recoveryCreatedAt = now())
            users[user.id] = user
            signIn(ctx, user, body.str("publicKey"))
            systemEvent(user.id, account = false, "platform.welcome", "Добро пожаловать", "Сообщения в чатах шифруются на устройствах участников.")
            ctx.reply(mapOf("user" to userJson(user), "recoveryCode" to code))
        }
        handle("POST", "/auth/login") { ctx ->
            val body = ctx.json()
            val username = body.str("username").orEmpty().trim().removePrefix("@").lowercase()
            val user = users.values.firstOrNull { it.username == username && it.passwordHash == hash(body.str("password").orEmpty()) }
                ?: throw ApiError(401, "Неверное имя пользователя или пароль")
            signIn(ctx, user, body.str("publicKey"))
            ctx.reply(mapOf("user" to userJson(user)))
        }
        handle("POST", "/auth/recover") { ctx ->
            val body = ctx.json()
            val username = body.str("username").orEmpty().trim().removePrefix("@").lowercase()
            val user = users.values.firstOrNull { it.username == username && it.recoveryCode == hash(body.str("recoveryCode").orEmpty().trim().uppercase()) }
                ?: throw ApiError(401, "Неверное имя пользователя или код восстановления")
            checkPassword(body.str("newPassword"))
            val code = recoveryCode()
            user.passwordHash = hash(body.need("newPassword"))
            user.recoveryCode = hash(code)
            user.recoveryCreatedAt = now()
            signIn(ctx, user, body.str("publicKey"))
            systemEvent(user.id, account = true, "recovery.used", "Аккаунт восстановлен", "Пароль и код восстановления заменены.")
            ctx.reply(mapOf("user" to userJson(user), "recoveryCode" to code, "recoveryCodeReplaced" to true))
        }
        handle("POST", "/auth/logout") { ctx ->
            ctx.cookie("sid")?.let(::endSession)
            ctx.reply(mapOf("ok" to true))
        }
        handle("GET", "/me") { ctx -> ctx.reply(mapOf("user" to userJson(ctx.me()))) }
        handle("DELETE", "/account") { ctx ->
            val user = ctx.me()
            if (user.passwordHash != hash(ctx.json().str("password").orEmpty())) throw ApiError(403, "Неверный пароль")
            sessions.values.filter { it.userId == user.id }.map { it.id }.forEach(::endSession)
            contacts.filter { user.id in it.toList() }.forEach { pair ->
                contacts.remove(pair)
                push(if (pair.first == user.id) pair.second else pair.first, mapOf("type" to "contact.removed", "userId" to user.id))
            }
            chats.values.filter { user.id in it.members }.forEach { chat ->
                chat.members.remove(user.id)
                if (!chat.isGroup || chat.members.size < 2) chats.remove(chat.id)
            }
            requests.values.removeAll { it.fromId == user.id || it.toId == user.id }
            devices.values.removeAll { it.userId == user.id }
            users.remove(user.id)
            ctx.reply(mapOf("ok" to true))
        }
        handle("GET", "/auth/recovery/status") { ctx -> ctx.reply(mapOf("configured" to true, "createdAt" to ctx.me().recoveryCreatedAt)) }
        handle("POST", "/auth/recovery/rotate") { ctx ->
            val user = ctx.me()
            if (user.passwordHash != hash(ctx.json().str("password").orEmpty())) throw ApiError(403, "Неверный пароль")
            val code = recoveryCode()
            user.recoveryCode = hash(code)
            user.recoveryCreatedAt = now()
            systemEvent(user.id, account = true, "recovery.rotated", "Код восстановления заменён", "Старый код больше не действует.")
            ctx.reply(mapOf("recoveryCode" to code, "createdAt" to user.recoveryCreatedAt))
        }

        handle("POST", "/devices") { ctx ->
            val session = ctx.session()
            val key = ctx.json().need("publicKey")
            val device = devices.values.firstOrNull { it.userId == session.userId && it.publicKey == key }
                ?: Device(newId(), session.userId, key).also { devices[it.id] = it }
            session.deviceId = device.id
            users.getValue(session.userId).publicKey = key
            ctx.reply(mapOf("deviceId" to device.id))
        }
        handle("POST", "/signal/prekeys") { ctx ->
            val session = ctx.session()
            val device = session.deviceId?.let { devices[it] } ?: throw ApiError(400, "Устройство не зарегистрировано")
            val bundle = ctx.json()
            device.bundle = bundle
            device.prekeys.clear()
            bundle.getAsJsonArray("oneTimePrekeys")?.forEach { device.prekeys += it.asJsonObject }
            ctx.reply(mapOf("ok" to true, "deviceId" to device.id, "availablePrekeys" to device.prekeys.size))
        }
        handle("GET", "/signal/prekey-bundles/{userId}") { ctx ->
            ctx.session()
            val userId = ctx.pathParam("userId")
            val list = devices.values.filter { it.userId == userId && it.bundle != null }.map { device ->
                val bundle = device.bundle!!
                mapOf(
                    "deviceId" to device.id, "identityKey" to bundle.str("identityKey"), "signingKey" to bundle.str("signingKey"),
                    "signedPrekeyId" to bundle.get("signedPrekeyId")?.asInt, "signedPrekey" to bundle.str("signedPrekey"),
                    "signedPrekeySignature" to bundle.str("signedPrekeySignature"), "fingerprint" to bundle.str("fingerprint"),
                    "keyVersion" to bundle.get("version")?.asInt,
                    "oneTimePrekey" to device.prekeys.removeFirstOrNull()?.let { mapOf("id" to it.get("id").asInt, "publicKey" to it.str("publicKey")) },
                )
            }
            ctx.reply(mapOf("userId" to userId, "devices" to list))
        }

        handle("PATCH", "/profile") { ctx ->
            val user = ctx.me()
            val body = ctx.json()
            val username = normalize(body.str("username"))
            if (users.values.any { it.username == username && it.id != user.id }) throw ApiError(409, "Это имя пользователя уже занято")
            user.username = username
            user.displayName = body.str("displayName")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "Укажите ваше имя")
            user.bio = body.str("bio").orEmpty().trim().take(500)
            ctx.reply(mapOf("user" to userJson(user)))
        }
        handle("POST", "/profile/avatar") { ctx ->
            val user = ctx.me()
            val bytes = ctx.bodyAsBytes()
            if (bytes.isEmpty()) throw ApiError(400, "Пустой файл")
            user.avatar = bytes
            ctx.reply(mapOf("ok" to true))
        }
        handle("GET", "/avatars/{id}") { ctx ->
            ctx.session()
            val bytes = users[ctx.pathParam("id")]?.avatar ?: throw ApiError(404, "Фотографии нет")
            ctx.contentType("image/jpeg").result(bytes)
        }
        handle("GET", "/chat-avatars/{id}") { ctx ->
            ctx.session()
            throw ApiError(404, "Фотографии нет")
        }

        handle("GET", "/contacts") { ctx ->
            val user = ctx.me()
            ctx.reply(mapOf("contacts" to users.values.filter { isContact(user.id, it.id) }.map { peer ->
                mapOf(
                    "id" to peer.id, "username" to peer.username, "displayName" to peer.displayName, "publicKey" to peer.publicKey,
                    "hasAvatar" to (peer.avatar != null), "online" to sockets.any { it.userId == peer.id },
                    "lastSeenAt" to sessions.values.filter { it.userId == peer.id }.maxOfOrNull { it.lastSeenAt },
                )
            }))
        }
        handle("POST", "/contacts/lookup") { ctx ->
            val user = ctx.me()
            val body = ctx.json()
            val username = body.str("username").orEmpty().trim().removePrefix("@").lowercase()
            val found = users.values.firstOrNull { it.username == username && it.contactCode == body.str("code")?.trim() }
                ?: throw ApiError(404, "Пользователь не найден или код неверен")
            ctx.reply(mapOf("user" to lookupJson(user, found)))
        }
        handle("DELETE", "/contacts/{id}") { ctx ->
            val user = ctx.me()
            val peerId = ctx.pathParam("id")
            if (contacts.remove(user.id to peerId) or contacts.remove(peerId to user.id)) {
                chats.values.removeAll { !it.isGroup && user.id in it.members && peerId in it.members }
                push(peerId, mapOf("type" to "contact.removed", "userId" to user.id))
            }
            ctx.reply(mapOf("ok" to true))
        }
        handle("GET", "/contact-requests") { ctx ->
            val user = ctx.me()
            val mine = requests.values.filter { it.fromId == user.id || it.toId == user.id }
            ctx.reply(mapOf(
                "requests" to mine.mapNotNull { request ->
                    val outgoing = request.fromId == user.id
                    val peer = users[if (outgoing) request.toId else request.fromId] ?: return@mapNotNull null
                    mapOf("id" to request.id, "userId" to peer.id, "username" to peer.username, "displayName" to peer.displayName,
                        "outgoing" to outgoing, "hasAvatar" to (peer.avatar != null))
                },
                "incomingCount" to mine.count { it.toId == user.id },
            ))
        }
        handle("POST", "/contact-requests") { ctx ->
            val user = ctx.me()
            val body = ctx.json()
            val target: User
            val byCode: Boolean
            val inviteId = body.str("inviteId")
            if (inviteId != null) {
                val invite = invites[inviteId]?.takeIf { it.token == body.str("inviteToken") } ?: throw ApiError(404, "Приглашение не найдено")
                if (invite.used) throw ApiError(410, "Приглашение уже использовано")
                target = users[invite.userId] ?: throw ApiError(404, "Приглашение не найдено")
                if (target.id == user.id) throw ApiError(400, "Это ваше собственное приглашение")
                invite.used = true
                push(target.id, mapOf("type" to "contact.invite_consumed"))
                byCode = false
            } else {
                target = users[body.str("userId")]?.takeIf { it.contactCode == body.str("contactCode")?.trim() }
                    ?: throw ApiError(404, "Пользователь не найден или код неверен")
                byCode = true
            }
            if (target.id == user.id) throw ApiError(400, "Нельзя добавить самого себя")
            if (isContact(user.id, target.id)) throw ApiError(409, "Уже в контактах")
            if (requests.values.any { it.fromId == user.id && it.toId == target.id || it.fromId == target.id && it.toId == user.id }) throw ApiError(409, "Запрос уже отправлен")
            val request = Request(newId(), user.id, target.id, byCode)
            requests[request.id] = request
            push(target.id, mapOf("type" to "contact.request", "userId" to user.id))
            ctx.reply(mapOf("ok" to true))
        }
        handle("PATCH", "/contact-requests/{id}") { ctx ->
            val user = ctx.me()
            val request = requests[ctx.pathParam("id")] ?: throw ApiError(404, "Запрос не найден")
            val action = ctx.json().str("action")
            val allowed = if (action == "cancel") request.fromId == user.id else action in setOf("accept", "decline") && request.toId == user.id
            if (!allowed) throw ApiError(403, "Действие недоступно")
            requests.remove(request.id)
            var code: String? = null
            if (action == "accept") {
                contacts += request.fromId to request.toId
                // A code that led to a contact is used up: the accepting user gets a new one.
                if (request.byCode) code = digits(6).also { user.contactCode = it }
                push(request.fromId, mapOf("type" to "contact.accepted", "userId" to user.id))
            } else {
                push(if (request.fromId == user.id) request.toId else request.fromId, mapOf("type" to "contact.request.updated", "userId" to user.id))
            }
            ctx.reply(mapOf("ok" to true, "contactCode" to code))
        }
        handle("POST", "/contact-invites") { ctx ->
            val user = ctx.me()
            val token = ctx.json().need("token")
            val existing = invites.values.firstOrNull { it.token == token }
            if (existing != null && (existing.used || existing.userId != user.id)) throw ApiError(409, "Ссылка-приглашение уже использована")
            val invite = existing ?: Invite(newId(), user.id, token, Instant.now().plus(Duration.ofDays(30)).toString()).also { invites[it.id] = it }
            ctx.reply(mapOf("inviteId" to invite.id, "expiresAt" to invite.expiresAt))
        }
        handle("POST", "/contact-invites/resolve") { ctx ->
            val user = ctx.me()
            val invite = invites.values.firstOrNull { it.token == ctx.json().str("token") } ?: throw ApiError(404, "Приглашение не найдено")
            if (invite.used) throw ApiError(410, "Приглашение уже использовано")
            if (invite.userId == user.id) throw ApiError(400, "Это ваше собственное приглашение")
            val owner = users[invite.userId] ?: throw ApiError(404, "Приглашение не найдено")
            ctx.reply(mapOf("user" to lookupJson(user, owner) + ("inviteId" to invite.id)))
        }

        handle("GET", "/chats") { ctx ->
            val user = ctx.me()
            val list = chats.values.filter { user.id in it.members }.map { chat -> chatJson(user, chat) } + listOf(true, false).map { account ->
                val events = (if (account) accountEvents else platformEvents)[user.id].orEmpty()
                mapOf(
                    "id" to systemChatId(user.id, account), "title" to if (account) "Аккаунт" else "Selnotra",
                    "isPlatform" to true, "isAccountSystem" to account, "systemKind" to if (account) "account" else "platform",
                    "unreadCount" to events.count { !it.read }, "lastMessagePreview" to events.lastOrNull()?.title,
                    "lastAt" to events.lastOrNull()?.createdAt, "updatedAt" to events.lastOrNull()?.createdAt,
                )
            }
            ctx.reply(mapOf("chats" to list))
        }
        handle("POST", "/chats") { ctx ->
            val user = ctx.me()
            val body = ctx.json()
            val memberIds = body.getAsJsonArray("memberIds")?.map { it.asString }?.distinct()?.filter { it != user.id }.orEmpty()
            if (memberIds.isEmpty()) throw ApiError(400, "Выберите участников")
            if (memberIds.any { !isContact(user.id, it) }) throw ApiError(403, "Писать можно только контактам")
            if (memberIds.size == 1) {
                chats.values.firstOrNull { !it.isGroup && user.id in it.members && memberIds[0] in it.members }?.let {
                    return@handle ctx.reply(mapOf("chatId" to it.id, "existing" to true))
                }
            }
            val key = ByteArray(32).also(random::nextBytes)
            val chat = ChatRoom(newId(), memberIds.size > 1, body.str("title").orEmpty().trim(),
                (memberIds + user.id).associateWith { Member() }.toMutableMap(), now(), callKey = Base64.getEncoder().encodeToString(key))
            chats[chat.id] = chat
            memberIds.forEach { push(it, mapOf("type" to "chat.created", "chatId" to chat.id)) }
            ctx.reply(mapOf("chatId" to chat.id, "existing" to false))
        }
        handle("DELETE", "/chats/{id}") { ctx ->
            val user = ctx.me()
            val chat = chatFor(ctx, user)
            chats.remove(chat.id)
            messages.removeAll { it.chatId == chat.id }
            deliveries.values.removeAll { it.message.chatId == chat.id }
            chat.members.keys.filter { it != user.id }.forEach { push(it, mapOf("type" to "group.deleted", "chatId" to chat.id)) }
            ctx.reply(mapOf("ok" to true))
        }
        handle("PATCH", "/chats/{id}/settings") { ctx ->
            val user = ctx.me()
            val body = ctx.json()
            if (ctx.pathParam("id") in listOf(false, true).map { systemChatId(user.id, it) }) return@handle ctx.reply(mapOf("ok" to true))
            val member = chatFor(ctx, user).members.getValue(user.id)
            body.get("notificationsMuted")?.let { member.muted = it.asBoolean }
            body.get("pinned")?.let { member.pinned = it.asBoolean }
            if (body.get("unread")?.asBoolean == false) member.unread = 0
            ctx.reply(mapOf("ok" to true))
        }
        handle("GET", "/chats/{id}/profile") { ctx ->
            val chat = chatFor(ctx, ctx.me())
            ctx.reply(mapOf("members" to chat.members.keys.map { mapOf("id" to it) }))
        }
        handle("GET", "/chats/{id}/call-auth-key") { ctx -> ctx.reply(mapOf("key" to chatFor(ctx, ctx.me()).callKey)) }

        listOf(false, true).forEach { account ->
            val base = if (account) "/account-system" else "/platform"
            handle("GET", "$base/messages") { ctx ->
                val user = ctx.me()
                ctx.reply(mapOf("messages" to (if (account) accountEvents else platformEvents)[user.id].orEmpty().map(::eventJson)))
            }
            handle("POST", "$base/read") { ctx ->
                val user = ctx.me()
                val ids = ctx.json().getAsJsonArray("messageIds")?.map { it.asString }.orEmpty().toSet()
                (if (account) accountEvents else platformEvents)[user.id].orEmpty().filter { it.id in ids }.forEach { it.read = true }
                ctx.reply(mapOf("ok" to true))
            }
        }

        handle("POST", "/files") { ctx ->
            val user = ctx.me()
            val chatId = ctx.header("X-Chat-Id").orEmpty()
            if (chats[chatId]?.members?.containsKey(user.id) != true) throw ApiError(404, "Чат не найден")
            val uploadId = ctx.header("X-Upload-Id") ?: newId()
            val bytes = ctx.bodyAsBytes()
            val id = uploads.getOrPut("${user.id}:$uploadId") { newId().also { files[it] = chatId to bytes } }
            ctx.reply(mapOf("id" to id, "byteSize" to files.getValue(id).second.size))
        }
        handle("GET", "/files/{id}") { ctx ->
            val user = ctx.me()
            val file = files[ctx.pathParam("id")]?.takeIf { chats[it.first]?.members?.containsKey(user.id) == true } ?: throw ApiError(404, "Файл не найден")
            ctx.contentType("application/octet-stream").result(file.second)
        }

        handle("GET", "/sessions") { ctx ->
            val current = ctx.session()
            ctx.reply(mapOf("sessions" to sessions.values.filter { it.userId == current.userId }.map {
                mapOf("id" to it.id.take(12), "device" to it.device, "createdAt" to it.createdAt, "lastSeenAt" to it.lastSeenAt, "current" to (it.id == current.id))
            }))
        }
        handle("DELETE", "/sessions/{id}") { ctx ->
            val current = ctx.session()
            val id = ctx.pathParam("id")
            sessions.values.filter { it.userId == current.userId && it.id != current.id && (id == "others" || it.id.take(12) == id) }.map { it.id }.forEach(::endSession)
            ctx.reply(mapOf("ok" to true))
        }
        handle("GET", "/subscription") { ctx ->
            val status = ctx.me().subscription
            ctx.reply(mapOf("subscription" to mapOf("status" to status, "active" to (status == "active"), "exempt" to false, "productId" to "")))
        }
        handle("GET", "/messages/pending") { ctx ->
            val session = ctx.session()
            val chatId = ctx.queryParam("chat")
            ctx.reply(mapOf("deliveries" to deliveries.values.filter { it.deviceId == session.deviceId && (chatId == null || it.message.chatId == chatId) }.map(::deliveryEvent)))
        }
        handle("POST", "/realtime/token") { ctx ->
            val session = ctx.session()
            val token = newId()
            realtimeTokens[token] = session.id
            ctx.reply(mapOf("token" to token))
        }
        handle("GET", "/rtc/config") { ctx ->
            ctx.session()
            ctx.reply(mapOf("iceServers" to listOf(mapOf("urls" to listOf("stun:127.0.0.1:3478")))))
        }
        handle("POST", "/push/native") { ctx ->
            val user = ctx.me()
            pushTokens.getOrPut(user.id) { mutableSetOf() } += ctx.json().need("token")
            ctx.reply(mapOf("ok" to true))
        }
        handle("POST", "/client-diagnostics") { ctx ->
            val userId = ctx.cookie("sid")?.let { sessions[it] }?.userId
            diagnostics += gson.fromJson(ctx.body(), Map::class.java).mapKeys { it.key.toString() } + ("userId" to userId)
            ctx.reply(mapOf("ok" to true))
        }
    }

    private fun lookupJson(viewer: User, user: User) = mapOf(
        "id" to user.id, "username" to user.username, "displayName" to user.displayName, "publicKey" to user.publicKey,
        "hasAvatar" to (user.avatar != null), "contact" to isContact(viewer.id, user.id),
        "pending" to requests.values.any { it.fromId == viewer.id && it.toId == user.id || it.fromId == user.id && it.toId == viewer.id },
    )

    private fun chatJson(user: User, chat: ChatRoom): Map<String, Any?> {
        val member = chat.members.getValue(user.id)
        val peer = if (chat.isGroup) null else users[chat.members.keys.firstOrNull { it != user.id }]
        return mapOf(
            "id" to chat.id, "title" to chat.title, "isGroup" to chat.isGroup, "peerUserId" to peer?.id, "peerUsername" to peer?.username,
            "peerDisplayName" to peer?.displayName, "unreadCount" to member.unread, "lastMessagePreview" to chat.preview,
            "updatedAt" to chat.lastAt, "lastAt" to chat.lastAt, "peerHasAvatar" to (peer?.avatar != null), "groupHasAvatar" to false,
            "notificationsMuted" to member.muted, "pinned" to member.pinned,
        )
    }

    private fun deliveryEvent(delivery: Delivery) = mapOf(
        "type" to "message.new", "deliveryId" to delivery.id,
        "message" to mapOf(
            "id" to delivery.message.clientId, "clientId" to delivery.message.clientId, "chatId" to delivery.message.chatId,
            "senderId" to delivery.message.senderId, "kind" to delivery.message.kind, "ciphertext" to delivery.ciphertext,
            "iv" to delivery.iv, "createdAt" to delivery.message.createdAt,
        ),
    )

    private fun endSession(id: String) {
        sessions.remove(id)
        realtimeTokens.values.removeAll { it == id }
        sockets.filter { it.sessionId == id }.forEach { runCatching { it.ws.closeSession() } }
        sockets.removeAll { it.sessionId == id }
    }

    private fun send(socket: Socket, value: Any) {
        runCatching { socket.ws.send(gson.toJson(value)) }
    }

    private fun push(userId: String, value: Any) = sockets.filter { it.userId == userId }.forEach { send(it, value) }

    private fun connect(ctx: WsContext) {
        val session = realtimeTokens.remove(ctx.queryParam("token"))?.let { sessions[it] }
        val deviceId = session?.deviceId
        if (session == null || deviceId == null) {
            ctx.closeSession(4401, "Требуется вход")
            return
        }
        sockets += Socket(ctx, session.userId, deviceId, session.id)
    }

    private fun command(ctx: WsContext, event: JsonObject) {
        val socket = sockets.firstOrNull { it.ws.sessionId() == ctx.sessionId() } ?: return
        val type = event.str("type").orEmpty()
        fun refuse(message: String) = send(socket, mapOf("type" to "error", "error" to message, "clientId" to event.str("clientId")))
        when {
            type == "message.send" -> {
                val chat = chats[event.str("chatId")]?.takeIf { socket.userId in it.members } ?: return refuse("Чат не найден")
                val clientId = event.str("clientId") ?: return refuse("Нет идентификатора сообщения")
                val message = Message(clientId, chat.id, socket.userId, socket.deviceId, event.str("kind") ?: "text", now())
                messages += message
                chat.lastAt = message.createdAt
                chat.preview = mapOf("image" to "Фото", "voice" to "Голосовое сообщение", "video" to "Видео", "file" to "Файл", "media" to "Медиа")[message.kind] ?: "Сообщение"
                chat.members.forEach { (id, member) -> if (id != socket.userId) member.unread++ }
                send(socket, mapOf("type" to "message.status", "chatId" to chat.id, "clientId" to clientId, "status" to "sent"))
                var waiting = false
                devices.values.filter { it.userId in chat.members && it.id != socket.deviceId }.forEach { device ->
                    val delivery = Delivery(newId(), message, device.id, event.str("ciphertext").orEmpty(), event.str("iv").orEmpty())
                    deliveries[delivery.id] = delivery
                    val targets = sockets.filter { it.deviceId == device.id }
                    if (targets.isEmpty() && device.userId != socket.userId) waiting = true
                    targets.forEach { send(it, deliveryEvent(delivery)) }
                }
                if (waiting) send(socket, mapOf("type" to "message.pending", "chatId" to chat.id, "clientId" to clientId))
            }
            type == "message.received" -> {
                val delivery = deliveries[event.str("deliveryId")]?.takeIf { it.deviceId == socket.deviceId } ?: return
                deliveries.remove(delivery.id)
                if (delivery.message.senderId != socket.userId) {
                    push(delivery.message.senderId, mapOf("type" to "message.ack", "chatId" to delivery.message.chatId, "clientId" to delivery.message.clientId, "status" to "delivered", "deliveredAt" to now()))
                }
            }
            type == "message.read" -> {
                val chatId = event.str("chatId") ?: return
                val ids = event.getAsJsonArray("clientIds")?.map { it.asString }.orEmpty().toSet()
                chats[chatId]?.members?.get(socket.userId)?.unread = 0
                messages.filter { it.chatId == chatId && it.clientId in ids && it.senderId != socket.userId && it.readBy.add(socket.userId) }.forEach {
                    push(it.senderId, mapOf("type" to "message.ack", "chatId" to chatId, "clientId" to it.clientId, "status" to "read", "readAt" to now()))
                }
            }
            type == "message.reencrypt.request" -> {
                val delivery = deliveries[event.str("deliveryId")]?.takeIf { it.deviceId == socket.deviceId } ?: return
                sockets.filter { it.deviceId == delivery.message.senderDeviceId }.forEach {
                    send(it, mapOf("type" to "message.reencrypt.request", "deliveryId" to delivery.id, "clientId" to delivery.message.clientId, "chatId" to delivery.message.chatId))
                }
            }
            type == "message.reencrypt.response" -> {
                val delivery = deliveries[event.str("deliveryId")]?.takeIf { it.message.senderDeviceId == socket.deviceId } ?: return
                delivery.ciphertext = event.str("ciphertext").orEmpty()
                delivery.iv = event.str("iv").orEmpty()
                sockets.filter { it.deviceId == delivery.deviceId }.forEach { send(it, deliveryEvent(delivery)) }
            }
            type == "message.delete" -> {
                val chat = chats[event.str("chatId")]?.takeIf { socket.userId in it.members } ?: return refuse("Чат не найден")
                val target = event.str("targetClientId") ?: return
                val message = messages.firstOrNull { it.chatId == chat.id && it.clientId == target }
                if (message != null && message.senderId != socket.userId) return refuse("Удалить у всех можно только своё сообщение")
                messages.remove(message)
                deliveries.values.removeAll { it.message.chatId == chat.id && it.message.clientId == target }
                sockets.filter { it.userId in chat.members && it !== socket }.forEach {
                    send(it, mapOf("type" to "message.deleted", "chatId" to chat.id, "targetClientId" to target))
                }
                send(socket, mapOf("type" to "message.delete.accepted", "deletionId" to event.str("deletionId"), "chatId" to chat.id))
            }
            type.startsWith("call.") -> {
                val targetId = event.str("targetUserId") ?: event.str("recipientId") ?: return
                val chat = chats[event.str("chatId")]?.takeIf { socket.userId in it.members && targetId in it.members } ?: return refuse("Чат не найден")
                event.addProperty("fromUserId", socket.userId)
                val targets = sockets.filter { it.userId == targetId }
                targets.forEach { send(it, event) }
                if (type == "call.offer" && targets.isNotEmpty() && event.get("upgrade")?.asBoolean != true) {
                    send(socket, mapOf("type" to "call.ringing", "chatId" to chat.id, "callId" to event.str("callId"), "fromUserId" to targetId))
                }
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("Server stand-in on http://127.0.0.1:${server.port}")
}
