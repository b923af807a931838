package com.pridato.home.hilink

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

/**
 * JSON 扩展
 */

// 成员不存在或为 JSON null 时为 null
private fun JsonObject.valueOf(memberName: String): JsonElement? = get(memberName)?.takeUnless { it.isJsonNull }

//JsonObject 转换成 String
fun JsonObject.getAsString(memberName: String): String {
    // Missing members and JSON nulls give the type's default ("", false, 0); a non-primitive
    // value can still throw from the conversion.
    return valueOf(memberName)?.asString ?: ""
}

//JsonObject 转换成 boolean
fun JsonObject.getAsBoolean(memberName: String): Boolean {
    return valueOf(memberName)?.asBoolean ?: false
}

//JsonObject 转换成 Int
fun JsonObject.getAsInt(memberName: String): Int {
    return valueOf(memberName)?.asInt ?: 0
}

//JsonObject 转换成 Float
fun JsonObject.getAsFloat(memberName: String): Float {
    return valueOf(memberName)?.asFloat ?: 0f
}

//JsonObject 转换成 Double
fun JsonObject.getAsDouble(memberName: String): Double {
    return valueOf(memberName)?.asDouble ?: 0.0
}

fun JsonObject.getJsonObject(memberName: String): JsonObject? {
    // get returns null for a missing member, which gives null here.
    return get(memberName)?.let {
        when {
            it.isJsonObject -> it.asJsonObject
            else -> null
        }
    }
}

fun JsonObject.getJsonArray(memberName: String): JsonArray? {
    return get(memberName)?.let {
        when {
            it.isJsonArray -> it.asJsonArray
            else -> null
        }
    }
}

fun String.toJsonObject(): JsonObject? {
    return try {
        // Only malformed JSON yields null; valid JSON that is not an object may still throw.
        Gson().fromJson(this, JsonObject::class.java)
    } catch (e: JsonSyntaxException) {
        null
    }
}
