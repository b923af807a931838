package com.pridato.home.hilink

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

/**
 * JSON 扩展
 */

//JsonObject 转换成 String
fun JsonObject.getAsString(memberName: String): String {
    // Missing members and JSON nulls give the type's default ("", false, 0); a non-primitive
    // value can still throw from the conversion.
    return get(memberName)?.takeUnless { it.isJsonNull }?.asString ?: ""
}

//JsonObject 转换成 boolean
fun JsonObject.getAsBoolean(memberName: String): Boolean {
    return get(memberName)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
}

//JsonObject 转换成 Int
fun JsonObject.getAsInt(memberName: String): Int {
    return get(memberName)?.takeUnless { it.isJsonNull }?.asInt ?: 0
}

//JsonObject 转换成 Float
fun JsonObject.getAsFloat(memberName: String): Float {
    return get(memberName)?.takeUnless { it.isJsonNull }?.asFloat ?: 0f
}

//JsonObject 转换成 Double
fun JsonObject.getAsDouble(memberName: String): Double {
    return get(memberName)?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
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
