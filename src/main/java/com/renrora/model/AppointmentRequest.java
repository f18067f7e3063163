/*
 * Immutable patient request for an appointment with a doctor at a clinic, holding the preferred
 * date, time and window, the request kind, an optional linked appointment id, and the response or
 * withdrawal details with who responded and when.
 */
package com.renrora.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.UUID;

public record AppointmentRequest(
        UUID id,
        UUID patientId,
        String patientName,
        String mrn,
        UUID doctorId,
        String doctorName,
        UUID clinicId,
        String clinicName,
        LocalDate preferredDate,
        LocalTime preferredTime,
        String windowPref,
        String type,
        String reason,
        String notes,
        String requestKind,
        UUID appointmentId,
        String status,
        String responseReason,
        OffsetDateTime respondedAt,
        UUID respondedBy,
        OffsetDateTime withdrawnAt,
        boolean patientDeboarded,
        OffsetDateTime createdAt
) {}
