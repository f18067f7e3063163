/*
 * Immutable doctor record tied to a clinic by clinicId.
 */
package com.renrora.model;

import java.time.OffsetDateTime;
import java.util.UUID;

public record Doctor(
        UUID id,
        String name,
        String specialty,
        UUID clinicId,
        String status,
        OffsetDateTime createdAt
) {
    /**
     * True only for the exact status On Duty.
     */
    public boolean isOnDuty() {
        return "On Duty".equals(status);
    }
}
