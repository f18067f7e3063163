package com.renrora.util;

import com.renrora.exception.ValidationException;

import java.time.LocalDate;
import java.time.LocalTime;

/** Input checks shared by the menus and services; each failure names the field it refuses. */
public class ValidationUtil {

    public static String validateName(String name, String label) {
        if (name == null || name.isBlank()) {
            throw new ValidationException(label + " is required.");
        }
        String trimmed = name.trim();
        if (trimmed.length() < 2) {
            throw new ValidationException(label + " must be at least 2 characters long.");
        }
        if (!trimmed.matches("[\\p{L} ]+")) {
            throw new ValidationException(label
                    + " may contain letters and spaces only (no numbers or special characters allowed).");
        }
        return trimmed;
    }

    public static String validateEmail(String email) {
        if (email == null || !email.trim().matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")) {
            throw new ValidationException("Email must look like name@example.com.");
        }
        return email.trim();
    }

    public static void validatePassword(String password) {
        PasswordUtil.validatePolicy(password);
    }

    /** Drops spaces and dashes; null for a blank answer that is not required. */
    public static String validatePhone(String raw, boolean required) {
        if (raw == null || raw.isBlank()) {
            if (required) {
                throw new ValidationException("Phone number is required.");
            }
            return null;
        }
        String phone = raw.replaceAll("[\\s-]", "");
        if (!phone.matches("\\+?\\d{10,15}")) {
            throw new ValidationException("Phone number must have 10 to 15 digits, optionally after a leading +.");
        }
        return phone;
    }

    public static void validateDateNotInPast(LocalDate date, String label) {
        if (date.isBefore(LocalDate.now())) {
            throw new ValidationException(label + " cannot be in the past.");
        }
    }

    public static void validateDateNotInFuture(LocalDate date, String label) {
        if (date.isAfter(LocalDate.now())) {
            throw new ValidationException(label + " cannot be in the future.");
        }
    }

    public static void validateTimeOrder(LocalTime start, LocalTime end, String label) {
        if (!start.isBefore(end)) {
            throw new ValidationException(label + ": the start must be before the end.");
        }
    }
}
