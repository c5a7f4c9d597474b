/*
 * Extension helpers that hash strings with MD5 and render bytes as uppercase hex.
 */
package com.zennotec.videolibrary.tools

import java.security.MessageDigest

fun ByteArray.hex(): String = joinToString("") { String.format("%02X", it) }

fun String.md5(): String {
    // The 16-byte digest of the UTF-8 bytes becomes 32 hex characters.
    return MessageDigest.getInstance("MD5").digest(this.toByteArray()).hex()
}
