package com.renrora.util;

import java.security.SecureRandom;

/** Random, readable codes: patient MRNs and clinic codes for staff registration. */
public final class CodeGenerator {

    /** No 0/O or 1/I, so a code read aloud or typed is not mistaken. */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private CodeGenerator() {}

    public static String generateMrn() {
        return "MRN-" + randomCode(8);
    }

    public static String generateClinicCode() {
        return randomCode(6);
    }

    private static String randomCode(int length) {
        StringBuilder code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return code.toString();
    }
}
