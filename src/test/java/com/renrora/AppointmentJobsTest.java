package com.renrora;

import com.renrora.config.ConnectionManager;
import com.renrora.model.Appointment;
import com.renrora.model.AppointmentRequest;
import com.renrora.model.Availability;
import com.renrora.model.Clinic;
import com.renrora.model.RescheduleRequest;
import com.renrora.model.User;
import com.renrora.repository.AppointmentRepository;
import com.renrora.repository.Jdbc;
import com.renrora.service.AppointmentService;
import com.renrora.service.AvailabilityService;
import com.renrora.service.DashboardService;
import com.renrora.service.NotificationService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.renrora.TestData.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 14-20 and 31-34: requests, scheduling, status, reschedule and cancel, with their rules. */
class AppointmentJobsTest {

    private static final LocalTime NINE = LocalTime.of(9, 0);
    private static final LocalTime TEN = LocalTime.of(10, 0);

    private final AppointmentService appointments = new AppointmentService();
    private final AvailabilityService availability = new AvailabilityService();
    private Clinic clinic;
    private User doctor;
    private User desk;
    private User pat;

    @BeforeEach
    void setUp() {
        TestData.reset();
        clinic = TestData.clinic("Heart Centre");
        doctor = TestData.register("Dana Doc", "dana@example.com", "doctor", clinic);
        desk = TestData.register("Rita Desk", "rita@example.com", "receptionist", clinic);
        pat = TestData.register("Pat Smith", "pat@example.com", "patient", null);
        TestData.openDay(doctor, TestData.DAY);
    }

    private Appointment reload(Appointment a) {
        return appointments.findById(a.id()).orElseThrow();
    }

    @Test
    void patientRequestIsScheduledFromTheFrontDeskQueue() {
        AppointmentRequest request = TestData.request(pat, clinic);
        assertEquals(new DashboardService.ReceptionistKpis(0, 1, 1), new DashboardService().receptionistKpis(clinic.id()));
        assertEquals(List.of(request.id()), appointments.pendingRequestsForClinic(clinic.id()).stream().map(AppointmentRequest::id).toList());

        List<LocalTime> slots = availability.availableSlots(doctor.doctorId(), TestData.DAY);
        assertEquals(6, slots.size());
        appointments.reviewAndSchedule(request.id(), clinic.id(), doctor.doctorId(), TestData.DAY, slots.get(0), desk.id());

        Appointment booked = appointments.upcomingForPatient(pat.patientId()).get(0);
        assertEquals("Scheduled:09:00:Dana Doc:30", booked.status() + ":" + booked.apptTime() + ":" + booked.doctorName() + ":" + booked.durationMinutes());
        assertEquals("Scheduled", appointments.requestsForPatient(pat.patientId()).get(0).status());
        assertTrue(appointments.pendingRequestsForClinic(clinic.id()).isEmpty());
        assertFalse(availability.availableSlots(doctor.doctorId(), TestData.DAY).contains(NINE));
        assertEquals(List.of(booked.id()), appointments.forClinicOnDate(clinic.id(), TestData.DAY).stream().map(Appointment::id).toList());
        assertEquals("Appointment confirmed", new NotificationService().forPatient(pat.patientId()).get(0).title());
    }

    @Test
    void schedulingRefusesOffDutyDoctorsAndVisitTypesNotOffered() {
        AppointmentRequest request = TestData.request(pat, clinic);
        new AvailabilityService().setOverride(new Availability(null, doctor.doctorId(), null, TestData.DAY, true,
                NINE, TEN, null, null, 30, 0, List.of("Telehealth"), null));
        assertEquals("This doctor does not offer In-person visits on that date.", refused(() ->
                appointments.reviewAndSchedule(request.id(), clinic.id(), doctor.doctorId(), TestData.DAY, NINE, desk.id())));
        assertEquals("This doctor has no availability on that date.", refused(() ->
                appointments.reviewAndSchedule(request.id(), clinic.id(), doctor.doctorId(), TestData.DAY.plusDays(1), NINE, desk.id())));
        new com.renrora.service.StaffService().setAccess(doctor.id(), true);
        assertEquals("Choose an active doctor in your clinic.", refused(() ->
                appointments.reviewAndSchedule(request.id(), clinic.id(), doctor.doctorId(), TestData.DAY, NINE, desk.id())));
    }

    @Test
    void declinedRequestLeavesTheQueueWithItsReason() {
        AppointmentRequest request = TestData.request(pat, clinic);
        appointments.declineRequest(request.id(), "Fully booked", desk.id(), clinic.id());

        AppointmentRequest declined = appointments.requestsForPatient(pat.patientId()).get(0);
        assertEquals("Rejected:Fully booked", declined.status() + ":" + declined.responseReason());
        assertTrue(appointments.pendingRequestsForClinic(clinic.id()).isEmpty());
        assertEquals("This request is outside your clinic scope or no longer pending.",
                refused(() -> appointments.declineRequest(request.id(), "Again", desk.id(), clinic.id())));
    }

    @Test
    void patientWithdrawsOnlyAPendingRequest() {
        AppointmentRequest request = TestData.request(pat, clinic);
        User other = TestData.register("Ann Jones", "ann@example.com", "patient", null);
        assertEquals("This request can no longer be withdrawn.", refused(() -> appointments.withdrawRequest(request.id(), other.patientId())));

        appointments.withdrawRequest(request.id(), pat.patientId());
        assertEquals("Withdrawn", appointments.requestsForPatient(pat.patientId()).get(0).status());
        assertEquals("This request can no longer be withdrawn.", refused(() -> appointments.withdrawRequest(request.id(), pat.patientId())));
    }

    @Test
    void patientChangeRequestBecomesAProposalThePatientAccepts() {
        Appointment booked = TestData.book(pat, clinic, doctor, NINE);
        appointments.createRescheduleRequest(booked, "Work meeting");
        AppointmentRequest change = appointments.pendingRequestsForClinic(clinic.id()).get(0);
        assertEquals("Reschedule:Work meeting", change.requestKind() + ":" + change.notes());

        appointments.reviewAndSchedule(change.id(), clinic.id(), doctor.doctorId(), TestData.DAY, TEN, desk.id());
        assertEquals("Pending", reload(booked).rescheduleStatus());
        assertEquals("A change is already pending for this appointment.", refused(() -> appointments.createRescheduleRequest(reload(booked), "Again")));
        RescheduleRequest proposal = appointments.pendingProposalsForPatient(pat.patientId()).get(0);
        assertEquals("10:00:Work meeting", proposal.proposedTime() + ":" + proposal.reason());

        appointments.respondToReschedule(proposal.id(), pat.patientId(), true);
        Appointment moved = reload(booked);
        assertEquals("10:00:Scheduled", moved.apptTime() + ":" + moved.status());
        assertNull(moved.rescheduleStatus());
        assertEquals("Scheduled", appointments.requestsForPatient(pat.patientId()).stream()
                .filter(r -> r.id().equals(change.id())).findFirst().orElseThrow().status());
        assertTrue(appointments.pendingProposalsForPatient(pat.patientId()).isEmpty());
    }

    @Test
    void rejectedClinicProposalLeavesTheAppointmentWhereItWas() {
        Appointment booked = TestData.book(pat, clinic, doctor, NINE);
        appointments.proposeReschedule(booked.id(), clinic.id(), TestData.DAY, TEN, "Doctor delayed", desk.id());
        assertEquals("This appointment cannot be rescheduled right now.", refused(() ->
                appointments.proposeReschedule(booked.id(), clinic.id(), TestData.DAY, TEN, "Again", desk.id())));

        RescheduleRequest proposal = appointments.pendingProposalsForPatient(pat.patientId()).get(0);
        appointments.respondToReschedule(proposal.id(), pat.patientId(), false);

        assertEquals(NINE, reload(booked).apptTime());
        assertNull(reload(booked).rescheduleStatus());
        assertEquals("This proposal is no longer available.", refused(() -> appointments.respondToReschedule(proposal.id(), pat.patientId(), true)));
    }

    @Test
    void acceptingAProposalWhoseSlotWasTakenExpiresIt() {
        Appointment booked = TestData.book(pat, clinic, doctor, NINE);
        appointments.proposeReschedule(booked.id(), clinic.id(), TestData.DAY, TEN, "Doctor delayed", desk.id());
        TestData.book(TestData.register("Ann Jones", "ann@example.com", "patient", null), clinic, doctor, TEN);
        RescheduleRequest proposal = appointments.pendingProposalsForPatient(pat.patientId()).get(0);

        assertEquals("That proposed slot is no longer available. The clinic must propose another time.",
                refused(() -> appointments.respondToReschedule(proposal.id(), pat.patientId(), true)));
        assertTrue(appointments.pendingProposalsForPatient(pat.patientId()).isEmpty());
        assertEquals(NINE, reload(booked).apptTime());
        assertNull(reload(booked).rescheduleStatus());
    }

    @Test
    void statusMovesOnlyAlongTheAllowedTransitionsAndTerminalAppointmentsCannotBeCancelled() {
        Appointment booked = TestData.book(pat, clinic, doctor, NINE);
        assertEquals("Cannot move from Scheduled to Completed.", refused(() -> appointments.updateStatus(booked.id(), clinic.id(), "Completed")));
        for (String status : List.of("Checked In", "In Consultation", "Completed")) {
            appointments.updateStatus(booked.id(), clinic.id(), status);
        }
        assertEquals("Completed", reload(booked).status());
        assertEquals("Cannot move from Completed to No-show.", refused(() -> appointments.updateStatus(booked.id(), clinic.id(), "No-show")));
        assertEquals("This appointment is already Completed.", refused(() -> appointments.cancel(booked.id(), clinic.id(), "Late", null, desk.id())));
        Clinic other = TestData.clinic("Skin Clinic");
        assertEquals("This appointment is outside your clinic scope.", refused(() -> appointments.updateStatus(booked.id(), other.id(), "No-show")));
    }

    @Test
    void cancellingReleasesTheSlotAndCancelsItsRequest() {
        Appointment booked = TestData.book(pat, clinic, doctor, NINE);
        appointments.cancel(booked.id(), clinic.id(), "Patient ill", "Call back", desk.id());

        Appointment cancelled = reload(booked);
        assertEquals("Cancelled:Patient ill:Call back", cancelled.status() + ":" + cancelled.cancelReason() + ":" + cancelled.cancelNote());
        assertEquals("Cancelled", appointments.requestsForPatient(pat.patientId()).get(0).status());
        assertTrue(appointments.upcomingForPatient(pat.patientId()).isEmpty());
        assertTrue(availability.availableSlots(doctor.doctorId(), TestData.DAY).contains(NINE));
    }

    @Test
    void slotsFollowTheWeeklyTemplateWithLunchAndBufferUnlessOverridden() {
        LocalDate day = TestData.DAY.plusDays(7);
        String dayName = day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.ENGLISH);
        availability.setWeekly(new Availability(null, doctor.doctorId(), dayName, null, true, NINE, LocalTime.of(13, 0),
                LocalTime.of(11, 0), LocalTime.of(12, 0), 30, 15, List.of("In-person"), "Room 2"));

        assertEquals(List.of(dayName), availability.getWeek(doctor.doctorId()).stream().map(Availability::dayOfWeek).toList());
        assertEquals(List.of(NINE, LocalTime.of(9, 45), LocalTime.of(10, 30), LocalTime.of(12, 0)),
                availability.availableSlots(doctor.doctorId(), day));
        assertTrue(availability.availableSlots(doctor.doctorId(), day.minusDays(21)).isEmpty(), "past date");

        availability.setOverride(new Availability(null, doctor.doctorId(), null, day, false, NINE, LocalTime.of(17, 0),
                null, null, 30, 0, List.of("In-person"), null));
        assertTrue(availability.availableSlots(doctor.doctorId(), day).isEmpty(), "inactive override closes the day");
        assertEquals("Start time must be before end time.", refused(() -> availability.setWeekly(new Availability(null,
                doctor.doctorId(), "Mon", null, true, TEN, NINE, null, null, 30, 0, List.of("In-person"), null))));
    }

    @Test
    void slotsStopAtTheEndTimeWhenHoursEndNearMidnight() {
        LocalDate day = TestData.DAY.plusDays(1);
        availability.setOverride(new Availability(null, doctor.doctorId(), null, day, true, LocalTime.of(18, 0),
                LocalTime.of(23, 59), null, null, 30, 0, List.of("In-person"), null));

        List<LocalTime> slots = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> availability.availableSlots(doctor.doctorId(), day));
        assertEquals(11, slots.size());
        assertEquals(List.of(LocalTime.of(18, 0), LocalTime.of(23, 0)), List.of(slots.get(0), slots.get(10)));
    }

    @Test
    void conflictsAreHalfOpenAndCancelledOrNoShowAppointmentsFreeTheRightCalendars() {
        AppointmentRepository repository = new AppointmentRepository();
        Appointment booked = TestData.book(pat, clinic, doctor, NINE);
        LocalTime half = LocalTime.of(9, 30);

        assertFalse(repository.hasDoctorConflict(doctor.doctorId(), TestData.DAY, half, TEN, null));
        assertTrue(repository.hasDoctorConflict(doctor.doctorId(), TestData.DAY, LocalTime.of(9, 15), LocalTime.of(9, 45), null));
        assertFalse(repository.hasDoctorConflict(doctor.doctorId(), TestData.DAY, NINE, half, booked.id()));
        assertTrue(repository.hasPatientConflict(pat.patientId(), TestData.DAY, LocalTime.of(8, 45), LocalTime.of(9, 15), null));

        appointments.updateStatus(booked.id(), clinic.id(), "No-show");
        assertTrue(repository.hasDoctorConflict(doctor.doctorId(), TestData.DAY, NINE, half, null));
        assertFalse(repository.hasPatientConflict(pat.patientId(), TestData.DAY, NINE, half, null));

        Appointment other = TestData.book(TestData.register("Ann Jones", "ann@example.com", "patient", null), clinic, doctor, TEN);
        appointments.cancel(other.id(), clinic.id(), "Ill", null, desk.id());
        assertFalse(repository.hasDoctorConflict(doctor.doctorId(), TestData.DAY, TEN, LocalTime.of(10, 30), null));
        AppointmentRequest again = TestData.request(pat, clinic);
        assertEquals("That slot was just booked. Choose another slot.", refused(() ->
                appointments.reviewAndSchedule(again.id(), clinic.id(), doctor.doctorId(), TestData.DAY, NINE, desk.id())));
    }

    @Test
    void aSlotTakenByAConcurrentBookingIsReportedToTheFrontDesk() throws Exception {
        AppointmentRequest request = TestData.request(pat, clinic);
        try (Connection other = ConnectionManager.open()) {
            other.setAutoCommit(false);
            try (PreparedStatement ps = other.prepareStatement("INSERT INTO appointments (patientid, doctorid, clinicid, "
                    + "appt_date, appt_time, duration_minutes, status) VALUES (gen_random_uuid(), ?, ?, ?, ?, 30, 'Scheduled')")) {
                ps.setObject(1, doctor.doctorId());
                ps.setObject(2, clinic.id());
                ps.setObject(3, TestData.DAY);
                ps.setObject(4, NINE);
                ps.executeUpdate();
            }
            CompletableFuture<Void> scheduling = CompletableFuture.runAsync(() -> appointments.reviewAndSchedule(
                    request.id(), clinic.id(), doctor.doctorId(), TestData.DAY, NINE, desk.id()));
            for (int i = 0; i < 100 && Jdbc.query("SELECT 1 AS waiting FROM pg_stat_activity WHERE wait_event_type = 'Lock'",
                    rs -> rs.getInt("waiting")).isEmpty(); i++) {
                Thread.sleep(50);
            }
            other.commit();
            CompletionException failure = assertThrows(CompletionException.class, scheduling::join);
            assertEquals("That time slot was just booked by another patient. Please choose another slot.",
                    failure.getCause().getMessage());
        }
        assertEquals("Pending", appointments.requestsForPatient(pat.patientId()).get(0).status());
    }
}
