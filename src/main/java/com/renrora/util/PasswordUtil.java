package com.renrora.util;

import com.renrora.exception.ValidationException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password and security-answer hashing utilities, based on PBKDF2-HMAC-SHA256
 * with a random salt per hash, stored as {@code saltHex$hashHex}. Hashes stored
 * earlier as one SHA-256 with a fixed salt per domain still match.
 */
public final class PasswordUtil {

    /** Domain prefix used only for password hashing. */
    private static final String PASSWORD_SALT = "renrora::password::v1";

    /** Separate prefix for security-question answers so they never share a namespace with passwords. */
    private static final String ANSWER_SALT = "renrora::recovery::v1";

    private static final int ITERATIONS = 600_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtil() {
        // utility class
    }

    // -----------------------------------------------------------------------
    // Hashing
    // -----------------------------------------------------------------------

    /** Hashes a plaintext password using PBKDF2 with a new random salt. */
    public static String hashPassword(String plainPassword) {
        return pbkdf2(plainPassword, PASSWORD_SALT, newSalt());
    }

    /** Returns {@code true} when {@code plainPassword} hashes to {@code storedHash}. */
    public static boolean matchesPassword(String plainPassword, String storedHash) {
        return matches(plainPassword, PASSWORD_SALT, storedHash);
    }

    /**
     * Hashes a security-question answer. Answers are trimmed and
     * lower-cased so that "New Delhi" and "new delhi" match.
     */
    public static String hashAnswer(String answer) {
        return pbkdf2(answer.trim().toLowerCase(), ANSWER_SALT, newSalt());
    }

    /** Returns {@code true} when {@code answer} hashes to {@code storedHash}. */
    public static boolean matchesAnswer(String answer, String storedHash) {
        return matches(answer.trim().toLowerCase(), ANSWER_SALT, storedHash);
    }

    // -----------------------------------------------------------------------
    // Password policy
    // -----------------------------------------------------------------------

    /**
     * Returns {@code true} if {@code password} contains three consecutive
     * digits in sequence (either ascending or descending).
     */
    public static boolean hasSequentialDigits(String password) {
        if (password == null || password.length() < 3) {
            return false;
        }

        for (int i = 0; i <= password.length() - 3; i++) {
            char c1 = password.charAt(i);
            char c2 = password.charAt(i + 1);
            char c3 = password.charAt(i + 2);

            if (Character.isDigit(c1) && Character.isDigit(c2) && Character.isDigit(c3)) {
                int d1 = c1 - '0';
                int d2 = c2 - '0';
                int d3 = c3 - '0';

                // Check ascending (123) or descending (321)
                if ((d2 - d1 == 1 && d3 - d2 == 1) || (d1 - d2 == 1 && d2 - d3 == 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throws a {@link ValidationException} with a friendly message if
     * {@code password} does not satisfy the complexity policy:
     * <ul>
     *   <li>At least 8 characters</li>
     *   <li>At least one uppercase letter</li>
     *   <li>At least one lowercase letter</li>
     *   <li>At least one digit</li>
     *   <li>At least one special symbol</li>
     *   <li>No sequential digits (e.g., 123, 321)</li>
     * </ul>
     */
    public static void validatePolicy(String password) {
        if (password == null || password.length() < 8) {
            throw new ValidationException("Password must be at least 8 characters long.");
        }
        boolean hasUpper = password.chars().anyMatch(Character::isUpperCase);
        if (!hasUpper) {
            throw new ValidationException("Password must contain at least one uppercase letter.");
        }
        boolean hasLower = password.chars().anyMatch(Character::isLowerCase);
        if (!hasLower) {
            throw new ValidationException("Password must contain at least one lowercase letter.");
        }
        boolean hasDigit = password.chars().anyMatch(Character::isDigit);
        if (!hasDigit) {
            throw new ValidationException("Password must contain at least one digit.");
        }
        boolean hasSymbol = password.chars().anyMatch(c -> !Character.isLetterOrDigit(c));
        if (!hasSymbol) {
            throw new ValidationException("Password must contain at least one special symbol (e.g. !@#$%^&*).");
        }
        if (hasSequentialDigits(password)) {
            throw new ValidationException("Password must not contain sequential digits (e.g., 123, 321).");
        }
    }

    /** Convenience: returns {@code true} if {@code password} passes {@link #validatePolicy(String)}. */
    public static boolean meetsPolicy(String password) {
        try {
            validatePolicy(password);
            return true;
        } catch (ValidationException ex) {
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    private static byte[] newSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return salt;
    }

    /** Rehashes {@code value} with the salt stored in {@code storedHash}; a hash without one is the older SHA-256 form. */
    private static boolean matches(String value, String domain, String storedHash) {
        int split = storedHash.indexOf('$');
        String expected = split < 0 ? digest(value, domain)
                : pbkdf2(value, domain, HexFormat.of().parseHex(storedHash.substring(0, split)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), storedHash.getBytes(StandardCharsets.UTF_8));
    }

    private static String pbkdf2(String value, String domain, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec((domain + "::" + value).toCharArray(), salt, ITERATIONS, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return toHex(salt) + "$" + toHex(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available on this JVM", e);
        }
    }

    private static String digest(String value, String salt) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] bytes = sha256.digest((salt + "::" + value).getBytes(StandardCharsets.UTF_8));
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform.
            throw new IllegalStateException("SHA-256 is not available on this JVM", e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
