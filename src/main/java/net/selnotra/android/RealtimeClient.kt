/*
 * Keeps one WebSocket to the realtime endpoint. connect fetches a token over HTTP and opens the
 * socket, blocking until the socket opens, fails, or times out. Text frames that parse as
 * RealtimeEvent are passed to onEvent. The three methods synchronize on the instance, so send's
 * lazy reconnect never overlaps close or another connect.
 */
package net.selnotra.android

import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class RealtimeClient(
  private val api: ApiClient,
  private val onEvent: (RealtimeEvent) -> Unit,
) {
  private var socket: WebSocketClient? = null

  @Synchronized
  fun connect() {
    // Returning early here makes repeated calls from send cheap while the socket is open.
    if (socket?.isOpen == true) return
    val token = api.request("/realtime/token", "POST", null, TokenEnvelope::class.java).token
    // Released by onOpen or onError; if neither fires within 15 seconds, the pending socket is
    // closed and the isOpen check below throws.
    val ready = CountDownLatch(1)
    var problem: Exception? = null
    var routeAdvanced = false

    // Switches to the next route at most once per connection attempt.
    fun advanceOnce() {
      if (!routeAdvanced) {
        routeAdvanced = true
        api.advanceRoute()
      }
    }

    val webSocket = object : WebSocketClient(URI(api.webSocketBase() + "/ws?token=" + token)) {
      override fun onOpen(handshakedata: ServerHandshake?) {
        ready.countDown()
      }

      override fun onMessage(message: String) {
        // Frames that fail to parse, or parse to null, are dropped without notice.
        val event = runCatching { api.gson.fromJson(message, RealtimeEvent::class.java) }.getOrNull()
        if (event != null) onEvent(event)
      }

      override fun onClose(code: Int, reason: String?, remote: Boolean) {
        // Only a close initiated by the server advances the route; close() and the timeout close
        // do not.
        if (remote) advanceOnce()
      }

      override fun onError(ex: Exception) {
        problem = ex
        advanceOnce()
        ready.countDown()
      }
    }
    webSocket.connect()
    socket = webSocket
    if (!ready.await(15, TimeUnit.SECONDS)) webSocket.close()
    // An error from onError takes precedence over the generic no-connection error below.
    problem?.let { throw it }
    if (socket?.isOpen != true) throw IllegalStateException("Нет соединения с сервером")
  }

  @Synchronized
  fun send(value: Any) {
    if (socket?.isOpen != true) connect()
    // The socket is non-null here because connect either leaves an open socket or throws.
    socket!!.send(api.gson.toJson(value))
  }

  @Synchronized
  fun close() {
    socket?.close()
    socket = null
  }
}
