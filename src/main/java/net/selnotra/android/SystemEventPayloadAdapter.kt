package net.selnotra.android

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * Accepts a payload as an object, a JSON-encoded string or any other JSON value.
 */
internal class SystemEventPayloadAdapter : JsonDeserializer<SystemEventPayload> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): SystemEventPayload {
        // Null or JSON null gives a payload with both fields null.
        if (json == null || json.isJsonNull) return SystemEventPayload()
        // The payload may arrive as a JSON-encoded string; try to parse it, else keep it as plain text
        val payloadElement = when {
            json.isJsonPrimitive && json.asJsonPrimitive.isString ->
                runCatching { JsonParser.parseString(json.asString) }.getOrNull()
                    ?: return SystemEventPayload(text = json.asString)
            else -> json
        }
        // Arrays keep their JSON text, e.g. [1,2] becomes text "[1,2]"; a parsed word or number
        // keeps its plain text.
        if (!payloadElement.isJsonObject) return SystemEventPayload(text = if (payloadElement.isJsonPrimitive) payloadElement.asString else payloadElement.toString())
        val obj = payloadElement.asJsonObject
        return SystemEventPayload(
            title = obj.deserializeString("title"),
            text = obj.deserializeString("text"),
        )
    }

    /**
     * Missing or null keys give null; primitives use their string form (5 becomes "5"); nested
     * values keep their JSON text.
     */
    private fun JsonObject.deserializeString(name: String): String? =
        get(name)?.takeUnless { it.isJsonNull }?.let { value ->
            if (value.isJsonPrimitive) value.asString else value.toString()
        }
}
