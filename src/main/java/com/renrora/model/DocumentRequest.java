/*
 * Immutable doctor-to-patient request with a message and status, plus a flag for a deboarded
 * patient.
 */
package com.renrora.model;

import java.time.OffsetDateTime;
import java.util.UUID;

public record DocumentRequest(
        UUID id,
        UUID doctorId,
        String doctorName,
        UUID patientId,
        String patientName,
        String message,
        String status,
        boolean patientDeboarded,
        OffsetDateTime createdAt
) {}
