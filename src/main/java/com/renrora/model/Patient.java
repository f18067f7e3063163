/*
 * Immutable patient record with identifiers, contact and medical notes, status, and who deboarded
 * the patient, when and why.
 */
package com.renrora.model;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.UUID;

public record Patient(
        UUID id,
        String name,
        String mrn,
        LocalDate dob,
        String phone,
        String allergies,
        String alerts,
        String status,
        OffsetDateTime deboardedAt,
        UUID deboardedBy,
        String deboardReason,
        OffsetDateTime createdAt
) {}
