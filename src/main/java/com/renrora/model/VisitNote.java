package com.renrora.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.UUID;

/**
 * Date and time are stored apart without a zone; only createdAt carries an offset.
 */
public record VisitNote(
        UUID id,
        UUID patientId,
        UUID appointmentId,
        UUID doctorId,
        UUID clinicId,
        String author,
        String noteText,
        LocalDate noteDate,
        LocalTime noteTime,
        OffsetDateTime createdAt
) {}
