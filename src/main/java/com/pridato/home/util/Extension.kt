/*
 * String helpers for regex format checks, MD5 hashing, AES encryption and decryption, and hex
 * conversion. The AES pair shares one fixed key built from aesPassword, so text from encryptAES
 * can only be read back by decryptAES. Failures return an empty string or array instead of
 * throwing, except where noted below.
 */
package com.pridato.home.util

import android.util.Base64
import java.security.Key
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec

/**
 * 手机号码校验
 */
fun String.isMobile(): Boolean {
    // Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits.
    return this.checkStringFormat("[1][3456789]\\d{9}")
}

fun String.isEmail(): Boolean {
    return this.checkStringFormat("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]\$")
}

/**
 * 密码是6-20位包含数字、字母校验
 */
fun String.isPasswordFormat(): Boolean {
    return this.checkStringFormat("^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{6,20}\$")
}

/**
 * 字符串正则表达式校验
 */
fun String.checkStringFormat(regex: String): Boolean {
    // Empty input is always rejected, even by a pattern that would match an empty string.
    if (this.isEmpty()) {
        return false
    }
    return this.matches(regex.toRegex())
}

fun String.md5(): String {
    // Empty input returns "" without computing a digest.
    if (length == 0) return ""
    return try {
        val digest = MessageDigest.getInstance("MD5")
        digest.digest(this.toByteArray()).joinToString("") {
            (it.toInt() and 0xFF).toByte().toString().let { s ->
                if (s.length == 1) "0$s" else s
            }
        }
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        ""
    }
}

private const val aesPassword = "PLACEHOLDER_KEY!"

private fun createAESKey(): Key {
    val keyGenerator = KeyGenerator.getInstance("AES")
    keyGenerator.init(128, SecureRandom(aesPassword.toByteArray()))
    return keyGenerator.generateKey()
}

fun String.encryptAES(): String {
    // The key is the raw bytes of aesPassword, so their length must be a valid AES key size (16,
    // 24 or 32 bytes). The output is Base64 with no line breaks.
    val key = SecretKeySpec(aesPassword.toByteArray(), "AES")
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    return try {
        val bytes = cipher.doFinal(this.toByteArray())
        Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.decryptAES(): String {
    val key = SecretKeySpec(aesPassword.toByteArray(), "AES")
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, key)
    // This decode runs outside the try, so malformed Base64 throws instead of returning "".
    val decodedBytes = Base64.decode(this.toByteArray(), Base64.NO_WRAP)
    return try {
        val decryptedBytes = cipher.doFinal(decodedBytes)
        String(decryptedBytes)
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

fun String.hexToByteArray(): ByteArray {
    return try {
        // Reads two characters per byte, so "0aFF" gives 0x0A and 0xFF. With odd length, the last
        // single character becomes its own byte. Any non-hex character returns an empty array.
        this.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    } catch (e: NumberFormatException) {
        byteArrayOf()
    }
}

fun ByteArray.toHexString(): String {
    return joinToString("") {
        // Each byte becomes two uppercase digits, so -1 gives "FF" and 10 gives "0A".
        if (it.toInt() == 0) "00" else String.format("%02X", it.toInt() and 0xFF)
    }
}
