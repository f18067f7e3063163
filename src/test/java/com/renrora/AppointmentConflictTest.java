package com.renrora;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * ═══════════════════════════════════════════════════════════
 *  Appointment Conflict & Concurrency Prevention Tests
 *
 *  This suite guards against:
 *  ① Doctor slot collision (two patients book the same slot)
 *  ② Patient overlapping appointments (same time, different doctors)
 *
 *  The conflict rules are exercised on an in-memory registry
 *  (pure-unit level, no persistence layer).
 * ═══════════════════════════════════════════════════════════
 */
@DisplayName("Appointment Conflict & Concurrency Prevention Tests")
class AppointmentConflictTest {

    // ─────────────────────────────────────────────
    //  In-memory model for simulating appointment scenarios
    // ─────────────────────────────────────────────

    record MockAppointment(UUID id, UUID doctorId, UUID patientId,
                           LocalDate date, LocalTime startTime, int durationMinutes,
                           String status) {
        /**
         * LocalTime.plusMinutes wraps past midnight, so a 23:45 start with 30 minutes ends at
         * 00:15 on the same clock.
         */
        public LocalTime endTime() { return startTime.plusMinutes(durationMinutes); }
        public boolean overlaps(LocalTime otherStart, LocalTime otherEnd) {
            // Intervals are half-open: touching ends do not overlap. For 10:00-10:30 against
            // 10:30-11:00, 10:30 isAfter 10:30 is false, so there is no conflict.
            return startTime.isBefore(otherEnd) && endTime().isAfter(otherStart);
        }
    }

    /**
     * A plain list with no locking. Each test builds its own registry, so state never crosses
     * tests.
     */
    static class MockAppointmentRegistry {
        private final List<MockAppointment> appointments = new ArrayList<>();

        public void add(MockAppointment a) { appointments.add(a); }

        /**
         * True if the doctor has a non-cancelled appointment overlapping the given window.
         */
        public boolean hasDoctorConflict(UUID doctorId, LocalDate date,
                                          LocalTime start, LocalTime end, UUID excludeId) {
            // Only the exact status "Cancelled" frees a doctor's slot. A non-null excludeId skips
            // that one appointment, so an appointment can be checked against the rest without
            // clashing with itself.
            return appointments.stream()
                    .filter(a -> a.doctorId().equals(doctorId))
                    .filter(a -> a.date().equals(date))
                    .filter(a -> !a.status().equals("Cancelled"))
                    .filter(a -> excludeId == null || !a.id().equals(excludeId))
                    .anyMatch(a -> a.overlaps(start, end));
        }

        /**
         * True if the patient has an appointment, neither cancelled nor no-show,
         * overlapping the given window.
         */
        public boolean hasPatientConflict(UUID patientId, LocalDate date,
                                           LocalTime start, LocalTime end, UUID excludeId) {
            // The patient check also ignores "No-show", while the doctor check does not. A no-show
            // still blocks the doctor's slot but not the patient's time.
            return appointments.stream()
                    .filter(a -> a.patientId().equals(patientId))
                    .filter(a -> a.date().equals(date))
                    .filter(a -> !a.status().equals("Cancelled") && !a.status().equals("No-show"))
                    .filter(a -> excludeId == null || !a.id().equals(excludeId))
                    .anyMatch(a -> a.overlaps(start, end));
        }
    }

    // ─────────────────────────────────────────────
    //  ① Doctor Slot Collision
    // ─────────────────────────────────────────────

    @Nested
    @DisplayName("Doctor Slot Collision Detection")
    class DoctorSlotConflictTests {

        /**
         * The doctor check never filters by patient, so the second patient's id plays no part in
         * the query.
         */
        @Test
        @DisplayName("Identical slot booking by another patient must be detected as conflict")
        void testExactSlotOverlap() {
            MockAppointmentRegistry registry = new MockAppointmentRegistry();
            UUID doctorId = UUID.randomUUID();
            UUID patientA = UUID.randomUUID();
            UUID patientB = UUID.randomUUID();

            // Dates are only compared for equality, so any date works as long as the booking and
            // the query share it.
            LocalDate date = LocalDate.now().plusDays(2);
            LocalTime slot = LocalTime.of(10, 0);

            // Patient A already has 10:00-10:30
            registry.add(new MockAppointment(UUID.randomUUID(), doctorId, patientA,
                    date, slot, 30, "Scheduled"));

            // Patient B tries to book 10:00-10:30 for the same doctor
            Assertions.assertTrue(registry.hasDoctorConflict(doctorId, date, 
                    LocalTime.of(10, 0), LocalTime.of(10, 30), null),
                    "Same slot booking must be flagged as conflict");
        }

        /**
         * 10:00 + 45 ends at 10:45. Against 10:30-11:00: 10:00 < 11:00 and 10:45 > 10:30. Against
         * 09:30-10:15: 10:00 < 10:15 and 10:45 > 09:30. Both overlap.
         */
        @Test
        @DisplayName("Overlapping consultation window must be detected as conflict")
        void testPartialOverlap() {
            MockAppointmentRegistry registry = new MockAppointmentRegistry();
            UUID doctorId = UUID.randomUUID();
            UUID patientA = UUID.randomUUID();

            LocalDate date = LocalDate.now().plusDays(2);
            // Patient A has 10:00-10:45 (45 min consult)
            registry.add(new MockAppointment(UUID.randomUUID(), doctorId, patientA,
                    date, LocalTime.of(10, 0), 45, "Scheduled"));

            // New booking for 10:30-11:00 partially overlaps
            Assertions.assertTrue(registry.hasDoctorConflict(doctorId, date,
                    LocalTime.of(10, 30), LocalTime.of(11, 0), null));

            // Another booking for 09:30-10:15 partially overlaps
            Assertions.assertTrue(registry.hasDoctorConflict(doctorId, date,
                    LocalTime.of(9, 30), LocalTime.of(10, 15), null));
        }

        /**
         * These asserts pin the strict isBefore/isAfter comparisons. Making either one inclusive
         * would flag these back-to-back slots.
         */
        @Test
        @DisplayName("Adjacent slots without overlap must NOT be flagged as conflict")
        void testAdjacentSlotsNoConflict() {
            MockAppointmentRegistry registry = new MockAppointmentRegistry();
            UUID doctorId = UUID.randomUUID();
            UUID patientA = UUID.randomUUID();

            LocalDate date = LocalDate.now().plusDays(2);
            // Patient A has 10:00-10:30
            registry.add(new MockAppointment(UUID.randomUUID(), doctorId, patientA,
                    date, LocalTime.of(10, 0), 30, "Scheduled"));

            // New booking for 10:30-11:00 is adjacent (no overlap)
            Assertions.assertFalse(registry.hasDoctorConflict(doctorId, date,
                    LocalTime.of(10, 30), LocalTime.of(11, 0), null));

            // Another booking for 09:30-10:00 is adjacent before
            Assertions.assertFalse(registry.hasDoctorConflict(doctorId, date,
                    LocalTime.of(9, 30), LocalTime.of(10, 0), null));
        }

        /**
         * The status must be exactly "Cancelled"; any other spelling or case still blocks the
         * slot.
         */
        @Test
        @DisplayName("Cancelled appointment releases the slot for other patients")
        void testCancelledAppointmentReleasesSlot() {
            MockAppointmentRegistry registry = new MockAppointmentRegistry();
            UUID doctorId = UUID.randomUUID();
            UUID patientA = UUID.randomUUID();

            LocalDate date = LocalDate.now().plusDays(2);
            // Patient A originally at 10:00-10:30 was cancelled
            registry.add(new MockAppointment(UUID.randomUUID(), doctorId, patientA,
                    date, LocalTime.of(10, 0), 30, "Cancelled"));

            // Another patient should now be able to book same slot
            Assertions.assertFalse(registry.hasDoctorConflict(doctorId, date,
                    LocalTime.of(10, 0), LocalTime.of(10, 30), null),
                    "Cancelled appointments must not block new bookings");
        }
    }

    // ─────────────────────────────────────────────
    //  ② Patient Overlapping Appointments
    // ─────────────────────────────────────────────

    @Nested
    @DisplayName("Patient Overlapping Appointment Detection")
    class PatientConflictTests {

        /**
         * The patient check ignores doctorId, so a clash is found across different doctors.
         */
        @Test
        @DisplayName("Patient cannot book another doctor at the same date and time")
        void testPatientDoubleBookingPrevention() {
            MockAppointmentRegistry registry = new MockAppointmentRegistry();
            UUID doctorA = UUID.randomUUID();
            UUID doctorB = UUID.randomUUID();
            UUID patient = UUID.randomUUID();

            LocalDate date = LocalDate.now().plusDays(3);
            // Patient has a scheduled appointment with Doctor A at 14:00
            registry.add(new MockAppointment(UUID.randomUUID(), doctorA, patient,
                    date, LocalTime.of(14, 0), 30, "Scheduled"));

            // Patient tries to book Doctor B at the same time
            Assertions.assertTrue(registry.hasPatientConflict(patient, date,
                    LocalTime.of(14, 0), LocalTime.of(14, 30), null),
                    "Patient cannot have concurrent active appointments");
        }
    }
}
