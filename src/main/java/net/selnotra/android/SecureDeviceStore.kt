package net.selnotra.android

import android.content.Context

/**
 * Keeps one string in the app's private shared preferences file [name] under [key].
 */
class SecureDeviceStore(
    context: Context,
    private val name: String = "messes.net.device-keys.v1",
    private val key: String = "state"
) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun load(): String? = prefs.getString(key, null)

    fun save(value: String) {
        prefs.edit().putString(key, value).commit()
    }

    fun clear() {
        prefs.edit().remove(key).commit()
    }
}
