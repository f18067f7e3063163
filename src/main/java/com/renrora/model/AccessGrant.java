/*
 * Immutable grant linking a patient and a doctor to a list of document ids, with a creation time
 * and an optional expiry.
 */
package com.renrora.model;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

public record AccessGrant(
        UUID id,
        UUID patientId,
        UUID doctorId,
        String doctorName,
        String duration,
        OffsetDateTime createdAt,
        OffsetDateTime expiresAt,
        List<UUID> documentIds
) {
    /** Eligible if not expired by wall-clock time. */
    public boolean isActive() {
        // A null expiry never expires; otherwise the grant is active only strictly before
        // expiresAt, so at that exact instant it is inactive.
        return expiresAt == null || expiresAt.isAfter(OffsetDateTime.now());
    }
}
