/*
 * Account record linking a role to optional clinic, doctor and patient ids, with a session version
 * and recovery lockout counters.
 */
package com.renrora.model;

import java.time.OffsetDateTime;
import java.util.UUID;

public record User(
        UUID id,
        String name,
        String email,
        String passwordHash,
        String role,
        String status,
        UUID clinicId,
        UUID doctorId,
        UUID patientId,
        int sessionVersion,
        int recoveryFailedAttempts,
        OffsetDateTime recoveryLockedUntil,
        OffsetDateTime createdAt,
        String securityQuestions
) {
    /**
     * Exact, case-sensitive matches of Inactive, Revoked or Deboarded count; null or any other
     * status does not.
     */
    public boolean isInactive() {
        return "Inactive".equals(status) || "Revoked".equals(status) || "Deboarded".equals(status);
    }
}
