package com.renrora;

import com.renrora.util.PasswordUtil;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@DisplayName("Password & Security Question Hashing Tests")
class PasswordUtilTest {

    @Test
    @DisplayName("Password hashing produces consistent SHA-256 hex digests with salt")
    void testPasswordHashing() {
        String plain = "Secure831!@";
        
        String hash1 = PasswordUtil.hashPassword(plain);
        String hash2 = PasswordUtil.hashPassword(plain);
        
        assertNotNull(hash1);
        // Equal digests for equal input mean any salt is fixed, not drawn per call; a random
        // per-hash salt would fail this assertion.
        assertEquals(hash1, hash2, "Hashing must be deterministic for identical input and salt");
        // SHA-256 yields 32 bytes, and at two hex characters per byte that is 64 characters.
        assertEquals(64, hash1.length(), "SHA-256 hex string should be 64 characters");
        
        // Ensure matches utility works
        assertTrue(PasswordUtil.matchesPassword(plain, hash1));
        assertFalse(PasswordUtil.matchesPassword("WrongPassword1!", hash1));
    }

    @Test
    @DisplayName("Security question answers should be case-insensitive and trimmed before hashing")
    void testSecurityAnswerHashing() {
        String answer = "Fluffy";
        
        String hash = PasswordUtil.hashAnswer(answer);
        
        // Validate that these match (case-and-space insensitive)
        assertTrue(PasswordUtil.matchesAnswer("fluffy", hash), "Lowercase answer should match");
        assertTrue(PasswordUtil.matchesAnswer("FLUFFY", hash), "Uppercase answer should match");
        // Only leading and trailing spaces are exercised; inner whitespace is not covered here.
        assertTrue(PasswordUtil.matchesAnswer("  Fluffy  ", hash), "Trimmed answer should match");
        assertFalse(PasswordUtil.matchesAnswer("Spot", hash), "Different answer should not match");
    }
}
