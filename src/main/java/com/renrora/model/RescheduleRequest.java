/*
 * Immutable proposal to move an appointment, possibly to another doctor, date, time or duration;
 * proposedDurationMinutes is a boxed Integer, so unlike the appointment's plain int duration it
 * can be null.
 */
package com.renrora.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.UUID;

public record RescheduleRequest(
        UUID id,
        UUID appointmentId,
        UUID patientId,
        UUID clinicId,
        UUID sourceRequestId,
        UUID proposedDoctorId,
        String proposedDoctorName,
        Integer proposedDurationMinutes,
        LocalDate proposedDate,
        LocalTime proposedTime,
        String reason,
        String status,
        UUID requestedBy,
        OffsetDateTime respondedAt,
        boolean patientDeboarded,
        OffsetDateTime createdAt
) {}
