/*
 * Keeps this device's key material and uses it to seal message payloads for other devices and to
 * open those sent here. At construction a State of raw X25519 and Ed25519 secrets is loaded from
 * SecureDeviceStore, or created and saved. publicBundle derives from it the public keys, prekey
 * signature and fingerprint to publish, and replenish swaps in new one-time keys. encrypt seals
 * one AES-GCM envelope per recipient device under an HKDF key from an ephemeral X25519 exchange;
 * decrypt picks this device's envelope, checks the fingerprint and reverses the sealing. A
 * separate, lazily created P-256 pair wraps standard chat keys.
 */
package net.selnotra.android

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class CryptoEngine(private val androidContext: Context) {
    /**
     * Each string holds a 32-byte secret in unpadded URL-safe Base64, and oneTime maps a prekey id
     * to its private value. Public halves are never stored and are rederived on demand.
     */
    data class State(
        val identity: String,
        val signing: String,
        val signedPrekey: String,
        val signedPrekeyId: Int,
        val oneTime: MutableMap<Int, String>,
    )

    private val gson = Gson()
    private val random = SecureRandom()
    private val store = SecureDeviceStore(androidContext)
    private val standardKeyStore = SecureDeviceStore(androidContext, "messes.net.standard-chat-wrap.v3", "keypair")
    private var state: State

    @Volatile
    private var standardPair: KeyPair? = null

    init {
        // If nothing is stored or the JSON fails to parse, a fresh State is created and saved over
        // the stored data. The device then gets a new fingerprint, so older envelopes fail
        // decrypt's fingerprint check.
        state = store.load()?.let { runCatching { gson.fromJson(it, State::class.java) }.getOrNull() } ?: create()
    }

    private fun create(): State {
        val identity = b64(random32())
        val signing = b64(random32())
        val spk = b64(random32())
        val spkId = randomId()
        val next = State(identity, signing, spk, spkId, mutableMapOf())
        // Ids come from randomId, so a repeated id overwrites an entry and the map can hold fewer
        // than 32 keys.
        repeat(32) { next.oneTime[randomId()] = b64(random32()) }
        persist(next)
        return next
    }

    private fun persist(value: State) = store.save(gson.toJson(value))

    private fun random32(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /**
     * nextInt(Int.MAX_VALUE - 1) yields 0 to Int.MAX_VALUE - 2, so adding 1 gives ids from 1 to
     * Int.MAX_VALUE - 1 and never 0.
     */
    private fun randomId(): Int = 1 + random.nextInt(Int.MAX_VALUE - 1)

    /**
     * The decoded secret must be exactly 32 bytes, read from offset 0.
     */
    private fun xPrivate(raw: String): X25519PrivateKeyParameters =
        X25519PrivateKeyParameters(unb64(raw), 0)

    /**
     * The public key is recomputed from the secret on every call rather than cached.
     */
    private fun xPublic(raw: String): ByteArray = xPrivate(raw).generatePublicKey().encoded

    private fun signPrivate(raw: String): Ed25519PrivateKeyParameters =
        Ed25519PrivateKeyParameters(unb64(raw), 0)

    fun publicBundle(): SignalPublicBundle {
        val identity = xPublic(state.identity)
        val signing = signPrivate(state.signing).generatePublicKey().encoded
        val spk = xPublic(state.signedPrekey)
        val signer = Ed25519Signer()
        // The signature covers the raw 32-byte public half of the signed prekey.
        signer.init(true, signPrivate(state.signing))
        signer.update(spk, 0, spk.size)
        val signature = signer.generateSignature()
        // SHA-256 over the identity public key followed by the signing public key (64 bytes in
        // all); decrypt recomputes this same value to check envelopes.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(identity + signing)
        return SignalPublicBundle(
            identityKey = b64(identity),
            signingKey = b64(signing),
            signedPrekeyId = state.signedPrekeyId,
            signedPrekey = b64(spk),
            signedPrekeySignature = b64(signature),
            fingerprint = b64(fingerprint),
            oneTimePrekeys = state.oneTime.map { SignalOneTimePublic(it.key, b64(xPublic(it.value))) },
        )
    }

    fun replenish(): SignalPublicBundle {
        // Clearing first drops every earlier one-time private key, so ids published before this
        // call no longer match any key.
        state.oneTime.clear()
        repeat(32) { state.oneTime[randomId()] = b64(random32()) }
        persist(state)
        return publicBundle()
    }

    fun legacyPublicKey(): String = b64(standardChatPair().public.encoded)

    /** P-256 key pair for standard server chats, cached in memory and persisted in [standardKeyStore]. */
    @Synchronized
    private fun standardChatPair(): KeyPair {
        // The cache check runs inside the synchronized method, so concurrent first calls produce
        // at most one pair.
        standardPair?.let { return it }
        val factory = KeyFactory.getInstance("EC")
        val stored = standardKeyStore.load()
        val pair = stored?.let {
            runCatching {
                // The stored form is the X.509 public key, a dot, then the PKCS#8 private key. Any
                // split or decode failure falls through to generating and saving a new pair, which
                // replaces the stored one.
                val parts = it.split('.', limit = 2)
                require(parts.size == 2)
                KeyPair(
                    factory.generatePublic(X509EncodedKeySpec(unb64(parts[0]))),
                    factory.generatePrivate(PKCS8EncodedKeySpec(unb64(parts[1]))),
                )
            }.getOrNull()
        } ?: KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), random)
        }.generateKeyPair().also {
            standardKeyStore.save(b64(it.public.encoded) + "." + b64(it.private.encoded))
        }
        standardPair = pair
        return pair
    }

    /** Seals the chat key with AES-GCM under the ECDH secret shared with the recipient. */
    fun wrapStandardChatKey(chatKey: ByteArray, recipientPublicKey: String): WrappedChatKey {
        require(chatKey.size == 32) { "Некорректный ключ чата" }
        val pair = standardChatPair()
        val recipient = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(unb64(recipientPublicKey)))
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(pair.private)
            doPhase(recipient, true)
            generateSecret()
        }
        val nonce = ByteArray(12).also(random::nextBytes)
        // The plaintext is the unpadded URL-safe text of the key, not the raw bytes. The 32 key
        // bytes become 43 characters, and with the 16-byte GCM tag the sealed output is 59 bytes.
        val clear = b64(chatKey).toByteArray(Charsets.UTF_8)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            // P-256 ECDH yields 32 bytes, so copyOf(32) uses the whole secret as an AES-256 key;
            // no AAD is bound here.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret.copyOf(32), "AES"), GCMParameterSpec(128, nonce))
            doFinal(clear)
        }
        // The sender key uses unpadded URL-safe Base64, while the nonce and ciphertext use the
        // padded standard alphabet.
        return WrappedChatKey(b64(pair.public.encoded), attachmentB64(nonce), attachmentB64(sealed))
    }

    private fun shared(privateRaw: String, publicRaw: String): ByteArray {
        val out = ByteArray(32)
        // Throws if publicRaw does not decode to 32 bytes.
        xPrivate(privateRaw).generateSecret(X25519PublicKeyParameters(unb64(publicRaw), 0), out, 0)
        return out
    }

    private fun hkdf(material: ByteArray, info: String): ByteArray {
        val out = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).apply {
            // Output is fixed at 32 bytes to serve as an AES-256 key, and the info label ties the
            // key to its use.
            init(HKDFParameters(material, ByteArray(32), info.toByteArray(Charsets.UTF_8)))
        }.generateBytes(out, 0, out.size)
        return out
    }

    fun encrypt(
        payload: MessagePayload,
        chatId: String,
        senderId: String,
        senderDeviceId: String,
        bundles: List<SignalDeviceBundle>,
    ): Pair<String, String> {
        val envelopes = JsonArray()
        bundles.forEach { recipient ->
            if (recipient.identityKey.isBlank()) return@forEach
            // A fresh ephemeral secret per recipient gives each envelope its own key, and only its
            // public half is sent.
            val ephemeral = b64(random32())
            val ephemeralPublic = b64(xPublic(ephemeral))
            val key = hkdf(shared(ephemeral, recipient.identityKey), "selnotra.net/e2ee-v2/device-envelope")
            // decrypt rebuilds this exact string from the message and envelope fields. Changing
            // the order, the separator or any field on one side makes GCM authentication fail.
            val aad = "selnotra.net/e2ee-v2|$chatId|$senderId|$senderDeviceId|${recipient.deviceId}|${recipient.fingerprint}|$ephemeralPublic"
                .toByteArray(Charsets.UTF_8)
            val iv = ByteArray(12).also(random::nextBytes)
            val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                updateAAD(aad)
                doFinal(gson.toJson(payload).toByteArray(Charsets.UTF_8))
            }
            envelopes.add(JsonObject().apply {
                addProperty("version", 2)
                addProperty("recovery", true)
                addProperty("recipientDeviceId", recipient.deviceId)
                addProperty("senderDeviceId", senderDeviceId)
                addProperty("ephemeralKey", ephemeralPublic)
                addProperty("recipientFingerprint", recipient.fingerprint)
                recipient.keyVersion?.let { addProperty("recipientKeyVersion", it) }
                addProperty("iv", b64(iv))
                addProperty("ciphertext", b64(sealed))
            })
        }
        // Reached when the bundle list was empty or every bundle had a blank identity key.
        require(envelopes.size() > 0) { "Устройства контакта ещё не опубликовали ключи" }
        return gson.toJson(JsonObject().apply {
            addProperty("version", 5)
            addProperty("negotiated", "e2ee-v2")
            add("envelopes", envelopes)
        }) to "e2ee-v2"
    }

    fun decrypt(message: WireMessage, deviceId: String): MessagePayload {
        val envelopes = gson.fromJson(message.ciphertext, JsonObject::class.java).getAsJsonArray("envelopes")
        // The first matching envelope wins, and envelopes of any other version are ignored.
        val envelope = envelopes.map { it.asJsonObject }.firstOrNull {
            it.get("version")?.asInt == 2 && it.get("recipientDeviceId").asString == deviceId
        } ?: error("Сообщение предназначено другому устройству")
        val ephemeral = envelope.get("ephemeralKey").asString
        val expectedFingerprint = envelope.get("recipientFingerprint").asString
        val localFingerprint = b64(
            MessageDigest.getInstance("SHA-256").digest(
                xPublic(state.identity) + signPrivate(state.signing).generatePublicKey().encoded,
            ),
        )
        // This check runs before decryption, so an envelope sealed for an earlier identity of this
        // device fails with this error rather than a tag failure.
        require(expectedFingerprint == localFingerprint) { "Ключ устройства изменился" }
        // X25519 gives the same value either way round: the identity secret with the sender's
        // ephemeral public key matches the ephemeral secret with the identity public key used in
        // encrypt.
        val key = hkdf(shared(state.identity, ephemeral), "selnotra.net/e2ee-v2/device-envelope")
        val aad = "selnotra.net/e2ee-v2|${message.chatId}|${message.senderId}|${envelope.get("senderDeviceId").asString}|$deviceId|$expectedFingerprint|$ephemeral"
            .toByteArray(Charsets.UTF_8)
        val clear = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, unb64(envelope.get("iv").asString)))
            updateAAD(aad)
            // doFinal throws if the ciphertext, the iv or any AAD field was altered.
            doFinal(unb64(envelope.get("ciphertext").asString))
        }
        return gson.fromJson(String(clear, Charsets.UTF_8), MessagePayload::class.java)
    }

    companion object {
        /**
         * Output has no padding, so 32 bytes become 43 characters. unb64 also reads attachmentB64
         * output, because the URL decoder rejects '+' and '/' and the standard decoder then takes
         * over.
         */
        fun b64(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

        /** Decodes URL-safe Base64, falling back to the standard alphabet. */
        fun unb64(value: String): ByteArray =
            runCatching { Base64.getUrlDecoder().decode(value) }
                .getOrElse { Base64.getDecoder().decode(value) }

        /**
         * Uses the standard alphabet with padding; a 12-byte nonce becomes 16 characters.
         */
        fun attachmentB64(data: ByteArray): String =
            Base64.getEncoder().encodeToString(data)
    }
}
