/*
 * Immutable clinic row with its status, staff count and offboarding time.
 */
package com.renrora.model;

import java.time.OffsetDateTime;
import java.util.UUID;

public record Clinic(
        UUID id,
        String name,
        String specialty,
        String address,
        String code,
        String status,
        int staffCount,
        OffsetDateTime offboardedAt,
        OffsetDateTime createdAt
) {
    /**
     * Only the exact, case-sensitive status Active counts; null is inactive.
     */
    public boolean isActive() {
        return "Active".equals(status);
    }
}
