/*
 * Immutable appointment snapshot joining patient, doctor and clinic names with its schedule,
 * status, reschedule state and cancellation details.
 */
package com.renrora.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.UUID;

public record Appointment(
        UUID id,
        UUID patientId,
        String patientName,
        String mrn,
        UUID doctorId,
        String doctorName,
        UUID clinicId,
        String clinicName,
        UUID requestId,
        LocalDate apptDate,
        LocalTime apptTime,
        int durationMinutes,
        String reason,
        String type,
        String status,
        String rescheduleStatus,
        String cancelReason,
        String cancelNote,
        OffsetDateTime cancelledAt,
        UUID cancelledBy,
        boolean patientDeboarded,
        OffsetDateTime createdAt
) {
    /**
     * Terminal means the status is exactly Cancelled, Completed or No-show; the match is
     * case-sensitive, and a null or any other status is not terminal.
     */
    public boolean isTerminal() {
        return "Cancelled".equals(status) || "Completed".equals(status) || "No-show".equals(status);
    }
}
