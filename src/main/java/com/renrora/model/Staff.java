/*
 * Immutable staff member record with clinic, role, specialty, onboarding date and status.
 */
package com.renrora.model;

import java.time.LocalDate;
import java.util.UUID;

public record Staff(
        UUID id,
        String name,
        String email,
        UUID clinicId,
        String role,
        String specialty,
        LocalDate onboardDate,
        String status
) {}
