/*
 * Generates random salts, hashes passwords and checks an entered password against a stored hash.
 * hashPassword runs PBKDF2-HMAC-SHA256 with 600,000 iterations. verifyPassword tries several
 * stored formats in turn and returns true on the first match, ignoring hex case.
 */
package com.example.cloudflare

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object CryptoUtils {
    private const val PBKDF2_ITERATIONS = 600_000

    /**
     * The salt is drawn from 62 alphanumeric characters using SecureRandom. A length of zero or
     * less gives an empty string.
     */
    fun generateSalt(length: Int = 16): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        return (1..length)
            .map { chars[random.nextInt(chars.length)] }
            .joinToString("")
    }

    fun hashPassword(password: String, username: String, salt: String): String {
        // Including the username in the salt makes the same password and salt hash differently for
        // different users. The 256-bit key yields 32 bytes, which is 64 hex characters.
        val spec = PBEKeySpec(password.toCharArray(), "$username:$salt".toByteArray(Charsets.UTF_8), PBKDF2_ITERATIONS, 256)
        val hashBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // Each byte gives exactly two lowercase hex digits, because negative bytes are formatted
        // unsigned: -1 becomes "ff".
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    fun verifyPassword(enteredPassword: String, username: String, storedHash: String, storedSalt: String): Boolean {
        // 1. Try our custom salted hashing, then its earlier single-round SHA-256 form
        val customHash = hashPassword(enteredPassword, username, storedSalt)
        if (customHash.equals(storedHash, ignoreCase = true)) return true
        if (sha256("$username:$enteredPassword:$storedSalt").equals(storedHash, ignoreCase = true)) return true

        // 2. Try standard SHA-256 without salt/username
        val shaHash = sha256(enteredPassword)
        if (shaHash.equals(storedHash, ignoreCase = true)) return true

        // 3. Direct comparison, only for stored values that are not in digest form
        if (!isHexDigest(storedHash) && enteredPassword == storedHash) return true

        return false
    }

    /**
     * Exactly 64 hex characters matches the length of both SHA-256 and PBKDF2 output here.
     */
    private fun isHexDigest(value: String): Boolean {
        return value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }
}
