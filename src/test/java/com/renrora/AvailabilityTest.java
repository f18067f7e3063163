/*
 * Checks how slot start times are derived from an Availability. The local helper walks from the
 * start time in steps of slot length plus buffer, keeps each slot that ends by the end time and
 * does not touch the lunch window, and each test compares its output with a hand-worked list or
 * count.
 */
package com.renrora;

import com.renrora.model.Availability;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * ═══════════════════════════════════════════════════════════
 *  Availability & Slot Generation Tests
 *  Verifies lunch break exclusion, buffer gaps and slot count.
 * ═══════════════════════════════════════════════════════════
 */
@DisplayName("Doctor Availability & Slot Computation Tests")
class AvailabilityTest {

    /**
     * Computes slot start times, skipping slots that overlap the lunch break.
     */
    private List<LocalTime> computeSlots(Availability a) {
        List<LocalTime> slots = new ArrayList<>();
        // An inactive schedule returns the empty list before any time field is read.
        if (!a.active()) return slots;

        int dur = a.slotDuration();
        LocalTime cursor = a.startTime();

        // A slot is kept while its end is not after the end time, so one ending exactly at the
        // boundary still counts: 11:30 plus 30 minutes is 12:00, which equals the 12:00 end.
        while (!cursor.plusMinutes(dur).isAfter(a.endTime())) {
            LocalTime slotEnd = cursor.plusMinutes(dur);
            // The check treats the slot and the lunch window as half-open, so touching edges are
            // not overlaps: with lunch 12:00 to 13:00, the 11:30 slot ends at 12:00, which is not
            // after 12:00, and the 13:00 slot starts at 13:00, which is not before 13:00.
            boolean lunch = a.hasLunchBreak()
                    && cursor.isBefore(a.lunchEnd())
                    && slotEnd.isAfter(a.lunchStart());
            if (!lunch) {
                slots.add(cursor);
            }
            // The cursor advances by slot plus buffer even for skipped lunch slots, so slots after
            // lunch stay on the same grid.
            cursor = cursor.plusMinutes(dur + a.bufferMinutes());
        }
        return slots;
    }

    @Test
    @DisplayName("Standard 9:00 - 12:00 schedule with 30-min slots produces 6 slots")
    void testStandardSlots() {
        Availability a = new Availability(
                UUID.randomUUID(), UUID.randomUUID(), "Mon",
                null, true, LocalTime.of(9, 0), LocalTime.of(12, 0),
                null, null, 30, 0, List.of("In-person"), "Room 101");
        
        List<LocalTime> slots = computeSlots(a);
        // Three hours at 30 minutes each with no buffer gives 180 / 30 = 6 starts, the last at
        // 11:30.
        Assertions.assertEquals(6, slots.size());
        Assertions.assertEquals(List.of(
                LocalTime.of(9, 0),
                LocalTime.of(9, 30),
                LocalTime.of(10, 0),
                LocalTime.of(10, 30),
                LocalTime.of(11, 0),
                LocalTime.of(11, 30)
        ), slots);
    }

    @Test
    @DisplayName("Lunch break from 12:00 to 13:00 is properly excluded from slots")
    void testLunchBreakExclusion() {
        Availability a = new Availability(
                UUID.randomUUID(), UUID.randomUUID(), "Mon",
                null, true, LocalTime.of(11, 0), LocalTime.of(14, 0),
                LocalTime.of(12, 0), LocalTime.of(13, 0), 30, 0, List.of("In-person"), "Room 101");
        
        List<LocalTime> slots = computeSlots(a);
        // Slots overlapping [12:00, 13:00) are skipped:
        // 11:00 (kept), 11:30 (kept), 12:00 (skipped), 12:30 (skipped)
        // 13:00 (kept), 13:30 (kept)
        // Result count should be 4
        Assertions.assertEquals(4, slots.size());
        Assertions.assertFalse(slots.contains(LocalTime.of(12, 0)));
        Assertions.assertFalse(slots.contains(LocalTime.of(12, 30)));
        Assertions.assertTrue(slots.contains(LocalTime.of(11, 30)));
        Assertions.assertTrue(slots.contains(LocalTime.of(13, 0)));
    }

    @Test
    @DisplayName("Buffer of 15 minutes spaces slots appropriately")
    void testBufferMinutes() {
        Availability a = new Availability(
                UUID.randomUUID(), UUID.randomUUID(), "Mon",
                null, true, LocalTime.of(9, 0), LocalTime.of(11, 0),
                null, null, 30, 15, List.of("In-person"), "Room 101");

        List<LocalTime> slots = computeSlots(a);
        // Step is 30 + 15 = 45 min
        // 9:00, 9:45, 10:30 (11:15 is past 11:00 end boundary)
        Assertions.assertEquals(3, slots.size());
        Assertions.assertEquals(List.of(
                LocalTime.of(9, 0),
                LocalTime.of(9, 45),
                LocalTime.of(10, 30)
        ), slots);
    }

    @Test
    @DisplayName("Inactive availability produces 0 slots")
    void testInactiveAvailability() {
        Availability a = new Availability(
                UUID.randomUUID(), UUID.randomUUID(), "Sun",
                null, false, LocalTime.of(9, 0), LocalTime.of(17, 0),
                null, null, 30, 0, List.of("In-person"), null);

        // The false active flag alone empties the result; with it set, the same 9:00 to 17:00
        // range would give 16 slots.
        List<LocalTime> slots = computeSlots(a);
        Assertions.assertTrue(slots.isEmpty());
    }
}
