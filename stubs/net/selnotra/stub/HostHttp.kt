// Host shim, not app code: Android's HttpURLConnection accepts PATCH, which the app's ApiClient
// uses; the JVM's, which Robolectric hands the app here, refuses it. This lets PATCH through in
// place of TRACE, which the app never sends. Needs --add-opens java.base/java.net=ALL-UNNAMED.
package net.selnotra.stub

import java.net.HttpURLConnection

object HostHttp {
    fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
