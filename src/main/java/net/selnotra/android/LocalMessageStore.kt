/*
 * Persists messages grouped under string keys by serializing them to JSON with Gson through
 * SecureDeviceStore, using a type token for the nested generic map. Every method is synchronized
 * on the instance, so loads, saves and clears never interleave.
 */
package net.selnotra.android

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class LocalMessageStore(context: Context) {
    private val store = SecureDeviceStore(context, "messes.net.messages.v1", "messages")
    private val gson = Gson()
    private val type = object : TypeToken<MutableMap<String, MutableList<AppRepository.DisplayMessage>>>() {}.type

    @Synchronized
    fun load(): MutableMap<String, MutableList<AppRepository.DisplayMessage>> = runCatching {
        // A read or parse failure, or a null result, gives a new empty mutable map.
        gson.fromJson<MutableMap<String, MutableList<AppRepository.DisplayMessage>>>(store.load(), type)
    }.getOrNull() ?: mutableMapOf()

    @Synchronized
    fun save(messages: Map<String, MutableList<AppRepository.DisplayMessage>>) {
        store.save(gson.toJson(messages))
    }

    @Synchronized
    fun clear() {
        store.clear()
    }
}
