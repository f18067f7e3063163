/*
 * Immutable form of one access_audit row, built by AccessAuditRepository with one field per
 * column.
 */
package com.renrora.model;

import java.time.OffsetDateTime;
import java.util.UUID;

public record AccessAudit(
        UUID id,
        UUID patientId,
        UUID doctorId,
        String doctorName,
        UUID documentId,
        UUID grantId,
        String action,
        OffsetDateTime createdAt
) {}
