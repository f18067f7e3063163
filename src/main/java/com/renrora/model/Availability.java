/*
 * A doctor's hours for a weekday or an override date, with slot, buffer and consultation-type
 * settings and an optional lunch break.
 */
package com.renrora.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

public record Availability(
        UUID id,
        UUID doctorId,
        String dayOfWeek,
        LocalDate overrideDate,
        boolean active,
        LocalTime startTime,
        LocalTime endTime,
        LocalTime lunchStart,
        LocalTime lunchEnd,
        int slotDuration,
        int bufferMinutes,
        List<String> consultationTypes,
        String location
) {
    /**
     * Both bounds must be non-null; one alone means no break.
     */
    public boolean hasLunchBreak() {
        return lunchStart != null && lunchEnd != null;
    }
}
