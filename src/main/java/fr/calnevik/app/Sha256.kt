package fr.calnevik.app

import java.security.MessageDigest

/** SHA-256 of the UTF-8 text, as lowercase hex. */
internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
