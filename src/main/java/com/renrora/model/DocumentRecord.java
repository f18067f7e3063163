/*
 * Immutable metadata for one patient document: type, a display size label, source path, upload
 * date and creation time.
 */
package com.renrora.model;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.UUID;

public record DocumentRecord(
        UUID id,
        UUID patientId,
        String name,
        String type,
        String sizeLabel,
        String sourcePath,
        LocalDate uploadedAt,
        OffsetDateTime createdAt
) {}
