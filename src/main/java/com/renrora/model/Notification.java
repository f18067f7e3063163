/*
 * Immutable notification for a patient or clinic, with an audience, type, title, message and read
 * flag.
 */
package com.renrora.model;

import java.time.OffsetDateTime;
import java.util.UUID;

public record Notification(
        UUID id,
        UUID patientId,
        UUID clinicId,
        String audience,
        String type,
        String title,
        String message,
        boolean read,
        OffsetDateTime createdAt
) {}
