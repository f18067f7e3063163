/*
 * Checks the doctor-facing services against one shared setup: each test starts from an empty
 * database with one clinic, a doctor registered to it, a patient and a 09:00 visit on TestData.DAY
 * that the front desk schedules from the patient's request. The tests then call the services
 * directly. They compare either the returned lists and values or the message of the
 * ValidationException that a refused action throws.
 */
package com.renrora;

import com.renrora.model.Appointment;
import com.renrora.model.Clinic;
import com.renrora.model.Patient;
import com.renrora.model.User;
import com.renrora.model.VisitNote;
import com.renrora.service.AppointmentService;
import com.renrora.service.ClinicalRecordService;
import com.renrora.service.DashboardService;
import com.renrora.service.DocumentService;

import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.renrora.TestData.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 21-25 and 28: the doctor's dashboard, patients, charts and consultation notes. */
class DoctorJobsTest {

    /**
     * JUnit builds a new test instance for each test method by default, so each test gets a fresh
     * service object here.
     */
    private final ClinicalRecordService records = new ClinicalRecordService();
    private Clinic clinic;
    private User doctor;
    private User pat;
    private Patient patient;
    private Appointment visit;

    @BeforeEach
    void setUp() {
        // Clearing the database first keeps rows from earlier tests out of the counts and lists
        // asserted below.
        TestData.reset();
        clinic = TestData.clinic("Heart Centre");
        doctor = TestData.register("Dana Doc", "dana@example.com", "doctor", clinic);
        // The patient joins with no clinic code; the booking made below is what these tests rely
        // on to put them in the doctor's care scope.
        pat = TestData.register("Pat Smith", "pat@example.com", "patient", null);
        patient = TestData.patient(pat);
        // Opens the 09:00-12:00 slots on DAY that the 09:00 booking on the next line is scheduled
        // into.
        TestData.openDay(doctor, TestData.DAY);
        visit = TestData.book(pat, clinic, doctor, LocalTime.of(9, 0));
    }

    @Test
    void dashboardCountsPendingDocumentRequests() {
        new DocumentService().requestAccess(doctor.doctorId(), doctor.name(), patient.id(), patient.name(), "Labs");

        // The one request just made shows as 1 in the second figure, while the first stays 0 even
        // with the week-ahead booking in place.
        assertEquals(new DashboardService.DoctorKpis(0, 1), new DashboardService().doctorKpis(doctor.doctorId()));
    }

    @Test
    void myPatientsListsOnlyPatientsInCareScopeAndOpensChartsByMrn() {
        User other = TestData.register("Ann Jones", "ann@example.com", "patient", null);
        // Ann only has an appointment request with the clinic and no scheduled visit, and the
        // assertions below expect her to stay outside the doctor's scope.
        TestData.request(other, clinic);
        Patient outsider = TestData.patient(other);

        // An empty search lists everyone in scope, and searching by the patient's MRN finds the
        // same single patient.
        assertEquals(List.of(patient.id()), records.myPatients(doctor.doctorId(), clinic.id(), "").stream().map(Patient::id).toList());
        assertEquals(List.of(patient.id()), records.myPatients(doctor.doctorId(), clinic.id(), patient.mrn()).stream().map(Patient::id).toList());
        assertEquals(patient.id(), records.requirePatientInCareScope(doctor.doctorId(), clinic.id(), patient.id()).id());
        assertEquals("This patient is not assigned to your care scope.",
                refused(() -> records.requirePatientInCareScope(doctor.doctorId(), clinic.id(), outsider.id())));
    }

    @Test
    void consultationNotesGoOnlyOnEncountersInConsultationOrCompleted() {
        AppointmentService appointments = new AppointmentService();
        // While the visit is still only scheduled, it is not yet an eligible encounter.
        assertTrue(records.eligibleEncounters(patient.id(), doctor.doctorId()).isEmpty());
        // The visit is walked through Checked In to In Consultation, the state the test name marks
        // as eligible for notes.
        appointments.updateStatus(visit.id(), clinic.id(), "Checked In");
        appointments.updateStatus(visit.id(), clinic.id(), "In Consultation");

        List<Appointment> encounters = records.eligibleEncounters(patient.id(), doctor.doctorId());
        assertEquals(List.of(visit.id()), encounters.stream().map(Appointment::id).toList());
        records.logNote(patient.id(), encounters.get(0).id(), doctor.doctorId(), clinic.id(), doctor.name(), "Rest two days");

        List<VisitNote> notes = records.notesForPatient(patient.id());
        assertEquals("Dana Doc:Rest two days", notes.get(0).author() + ":" + notes.get(0).noteText());
        // "Checkup" is the reason TestData.request puts on every request, so the history shows the
        // one booked visit.
        assertEquals(List.of("Checkup"), records.visitHistory(patient.id(), clinic.id()).stream().map(Appointment::reason).toList());
        User other = TestData.register("Ann Jones", "ann@example.com", "patient", null);
        // A note for a different patient against this visit is refused, because the visit does not
        // belong to that chart.
        assertEquals("Choose a valid encounter before saving.", refused(() ->
                records.logNote(other.patientId(), visit.id(), doctor.doctorId(), clinic.id(), doctor.name(), "Wrong chart")));
    }

    @Test
    void deboardedPatientsChartIsClosed() {
        // After deboarding, the patient drops out of the list, and opening the chart fails with a
        // different message than the out-of-scope refusal.
        new com.renrora.service.PatientAdminService().deboard(patient.id(), null, "Moved away");

        assertTrue(records.myPatients(doctor.doctorId(), clinic.id(), "").isEmpty());
        assertEquals("This patient is no longer active.",
                refused(() -> records.requirePatientInCareScope(doctor.doctorId(), clinic.id(), patient.id())));
    }
}
