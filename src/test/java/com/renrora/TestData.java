/*
 * Builds test fixtures only through the program's services, so each fixture passes the same
 * validation a user's input would. reset empties every table the tests touch and must run before
 * anything else. The builders chain: clinic, then register with that clinic's code, patient to
 * load the profile created for a patient user, openDay for the doctor, and then book. book turns a
 * patient's request into an appointment scheduled on DAY. refused runs an action, requires it to
 * throw ValidationException and returns that exception's message.
 */
package com.renrora;

import com.renrora.exception.ValidationException;
import com.renrora.model.Appointment;
import com.renrora.model.AppointmentRequest;
import com.renrora.model.Availability;
import com.renrora.model.Clinic;
import com.renrora.model.Patient;
import com.renrora.model.User;
import com.renrora.repository.Jdbc;
import com.renrora.service.AppointmentService;
import com.renrora.service.AuthService;
import com.renrora.service.AvailabilityService;
import com.renrora.service.ClinicService;
import com.renrora.service.PatientProfileService;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** Test data made through the program's own services, on the tests' own database. */
final class TestData {

    /**
     * One password is used for every account, and MainTest types the same value at its prompts.
     */
    static final String PASSWORD = "Secure831!@";
    /** A week ahead: always bookable, whatever the time of day. */
    static final LocalDate DAY = LocalDate.now().plusDays(7);

    private TestData() {}

    static void reset() {
        // Every listed table is emptied in a single statement, so rows that refer to one another
        // are cleared together.
        Jdbc.update("TRUNCATE users, security_questions, clinics, doctors, patients, appointments, "
                + "appointment_requests, reschedule_requests, availability, availability_overrides, documents, "
                + "document_requests, access_grants, access_grant_documents, access_audit, notifications, visit_notes");
    }

    /** The message a user is shown when the action is refused. */
    static String refused(Executable action) {
        return assertThrows(ValidationException.class, action).getMessage();
    }

    static List<String[]> answers() {
        // These are three question and answer pairs, with the same answers MainTest types during
        // first-run setup.
        return List.of(new String[]{"pet", "Rex"}, new String[]{"city", "Paris"}, new String[]{"school", "Oakwood"});
    }

    static User admin() {
        AuthService auth = new AuthService();
        // Security questions are saved as a separate step after the admin is registered.
        User admin = auth.registerAdmin("Ada Admin", "admin@example.com", PASSWORD);
        auth.saveSecurityQuestions(admin.id(), answers());
        return admin;
    }

    static Clinic clinic(String name) {
        return new ClinicService().enroll(name, "Cardiology", "1 Main Street");
    }

    static User register(String name, String email, String role, Clinic clinic) {
        // Passing a null clinic registers the user with no clinic code, as the tests do for
        // patients.
        return new AuthService().register(name, email, PASSWORD, role, clinic == null ? null : clinic.code(), answers());
    }

    static Patient patient(User user) {
        // The patient profile is found through the user's patientId, so this works only for users
        // registered with the patient role.
        return new PatientProfileService().getById(user.patientId());
    }

    /** Opens 09:00-12:00 in 30-minute slots on the date, for both visit types. */
    static void openDay(User doctor, LocalDate date) {
        new AvailabilityService().setOverride(new Availability(null, doctor.doctorId(), null, date, true,
                LocalTime.of(9, 0), LocalTime.of(12, 0), null, null, 30, 0,
                List.of("In-person", "Telehealth"), "Room 1"));
    }

    static AppointmentRequest request(User patientUser, Clinic clinic) {
        Patient p = patient(patientUser);
        // Every request asks for DAY in the morning, in person, with the reason "Checkup", which
        // DoctorJobsTest reads back from visit history.
        return new AppointmentService().createRequest(p.id(), p.name(), p.mrn(), clinic.id(), clinic.name(),
                null, null, DAY, null, "Morning", "In-person", "Checkup", null);
    }

    /** A patient's request, scheduled by the front desk with the doctor at the given time on DAY. */
    static Appointment book(User patientUser, Clinic clinic, User doctor, LocalTime time) {
        AppointmentService service = new AppointmentService();
        AppointmentRequest r = request(patientUser, clinic);
        // This schedules the request with the given doctor at the given time on DAY, so that time
        // has to fall in a slot openDay opened.
        service.reviewAndSchedule(r.id(), clinic.id(), doctor.doctorId(), DAY, time, null);
        // The appointment is picked out by its request id because the patient may have others, and
        // orElseThrow fails the test if none was created.
        return service.upcomingForPatient(patientUser.patientId()).stream()
                .filter(a -> a.requestId().equals(r.id())).findFirst().orElseThrow();
    }
}
