package com.renrora;

import com.renrora.util.PasswordUtil;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@DisplayName("Password & Security Question Hashing Tests")
class PasswordUtilTest {

    @Test
    @DisplayName("Password hashing draws a random salt per hash, and older SHA-256 hashes still match")
    void testPasswordHashing() {
        String plain = "Secure831!@";
        
        String hash1 = PasswordUtil.hashPassword(plain);
        String hash2 = PasswordUtil.hashPassword(plain);
        
        assertNotNull(hash1);
        // A random salt per hash means equal passwords never store equal hashes.
        assertNotEquals(hash1, hash2, "Each hash must carry its own random salt");
        // A 16-byte salt and a 32-byte PBKDF2 key, two hex characters per byte, joined by '$'.
        assertEquals(32 + 1 + 64, hash1.length(), "Stored form is saltHex$hashHex");
        
        // Ensure matches utility works
        assertTrue(PasswordUtil.matchesPassword(plain, hash1));
        assertTrue(PasswordUtil.matchesPassword(plain, hash2));
        assertFalse(PasswordUtil.matchesPassword("WrongPassword1!", hash1));
        // A hash stored before salting: one SHA-256 of the fixed password salt and the password.
        assertTrue(PasswordUtil.matchesPassword(plain, "72d2f6496cdc7f6076a74de4e5e44852535eeda966d381d2b4e0bb45898afb86"));
    }

    @Test
    @DisplayName("Security question answers should be case-insensitive and trimmed before hashing")
    void testSecurityAnswerHashing() {
        String answer = "Fluffy";
        
        String hash = PasswordUtil.hashAnswer(answer);
        assertNotEquals(hash, PasswordUtil.hashAnswer(answer), "Each answer hash must carry its own random salt");
        
        // Validate that these match (case-and-space insensitive)
        assertTrue(PasswordUtil.matchesAnswer("fluffy", hash), "Lowercase answer should match");
        assertTrue(PasswordUtil.matchesAnswer("FLUFFY", hash), "Uppercase answer should match");
        // Only leading and trailing spaces are exercised; inner whitespace is not covered here.
        assertTrue(PasswordUtil.matchesAnswer("  Fluffy  ", hash), "Trimmed answer should match");
        assertFalse(PasswordUtil.matchesAnswer("Spot", hash), "Different answer should not match");
    }
}
