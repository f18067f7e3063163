package com.renrora;

import com.renrora.model.Clinic;
import com.renrora.model.User;
import com.renrora.service.AuthService;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.renrora.TestData.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 2-5: sign-in, registration, password recovery and change. */
class AccountJobsTest {

    private final AuthService auth = new AuthService();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void eachRoleRegistersAndSignsInAtItsOwnPortalOnly() {
        TestData.admin();
        Clinic clinic = TestData.clinic("Heart Centre");
        User patient = TestData.register("Pat Smith", "pat@example.com", "patient", null);
        User doctor = TestData.register("Dana Doc", "dana@example.com", "doctor", clinic);
        User desk = TestData.register("Rita Desk", "rita@example.com", "receptionist", clinic);

        assertTrue(TestData.patient(patient).mrn().startsWith("MRN-"));
        assertEquals(clinic.id(), doctor.clinicId());
        assertEquals(1, auth.adminCount());
        assertEquals("patient", auth.login("PAT@example.com", TestData.PASSWORD, "patient").role());
        assertEquals("doctor", auth.login("dana@example.com", TestData.PASSWORD, "doctor").role());
        assertEquals("receptionist", auth.login("rita@example.com", TestData.PASSWORD, "receptionist").role());
        assertEquals("admin", auth.login("admin@example.com", TestData.PASSWORD, "admin").role());
        assertEquals(desk.id(), auth.login("rita@example.com", TestData.PASSWORD, "receptionist").id());

        assertEquals("This portal is for admins only.", refused(() -> auth.login("pat@example.com", TestData.PASSWORD, "admin")));
        assertEquals("Use the administrator portal to sign in.", refused(() -> auth.login("admin@example.com", TestData.PASSWORD, "patient")));
        assertEquals("Invalid credentials for patient role.", refused(() -> auth.login("dana@example.com", TestData.PASSWORD, "patient")));
        assertEquals("Incorrect password. Please try again.", refused(() -> auth.login("pat@example.com", "Wrong831!@", "patient")));
        assertEquals("No account found for that email.", refused(() -> auth.login("nobody@example.com", TestData.PASSWORD, "patient")));
    }

    @Test
    void registrationRefusesBadClinicCodeDuplicateEmailAndInactiveClinic() {
        Clinic clinic = TestData.clinic("Heart Centre");
        TestData.register("Pat Smith", "pat@example.com", "patient", null);

        assertEquals("No clinic found for that code.", refused(() -> auth.register("Dana Doc", "dana@example.com",
                TestData.PASSWORD, "doctor", "NOPE99", TestData.answers())));
        assertEquals("An account with this email already exists.", refused(() -> auth.register("Pat Other",
                "Pat@Example.com", TestData.PASSWORD, "patient", null, TestData.answers())));
        assertEquals("Exactly three security questions are required.", refused(() -> auth.register("Pat Other",
                "other@example.com", TestData.PASSWORD, "patient", null, TestData.answers().subList(0, 2))));

        new com.renrora.service.ClinicService().offboard(clinic.id());
        assertEquals("This clinic is not accepting new staff accounts.", refused(() -> auth.register("Dana Doc",
                "dana@example.com", TestData.PASSWORD, "doctor", clinic.code(), TestData.answers())));
    }

    @Test
    void forgotPasswordShowsTheChosenQuestionsAndSetsANewPassword() {
        TestData.admin();

        assertEquals(List.of("What was the name of your first pet?", "In which city were you born?",
                "What was the name of your first school?"), auth.beginRecovery("admin@example.com"));
        assertTrue(auth.verifyRecoveryAnswers("admin@example.com", List.of(" rex", "PARIS", "Oakwood")));
        auth.resetPassword("admin@example.com", "Changed964#$", true);

        assertEquals("admin", auth.login("admin@example.com", "Changed964#$", "admin").role());
        refused(() -> auth.login("admin@example.com", TestData.PASSWORD, "admin"));
        assertEquals(2, auth.login("admin@example.com", "Changed964#$", "admin").sessionVersion());
    }

    @Test
    void threeWrongRecoveryAnswersLockRecoveryForFifteenMinutes() {
        Clinic clinic = TestData.clinic("Heart Centre");
        TestData.register("Rita Desk", "rita@example.com", "receptionist", clinic);
        List<String> wrong = List.of("Rex", "Paris", "Elm");

        assertEquals(3, auth.beginRecovery("rita@example.com").size());
        assertFalse(auth.verifyRecoveryAnswers("rita@example.com", wrong));
        assertFalse(auth.verifyRecoveryAnswers("rita@example.com", wrong));
        assertEquals("Too many failed attempts. Recovery is locked for 15 minutes.",
                refused(() -> auth.verifyRecoveryAnswers("rita@example.com", wrong)));
        assertEquals("Recovery is temporarily locked. Try again later.",
                refused(() -> auth.beginRecovery("rita@example.com")));
        User locked = auth.login("rita@example.com", TestData.PASSWORD, "receptionist");
        assertTrue(locked.recoveryLockedUntil().isAfter(java.time.OffsetDateTime.now().plusMinutes(14)));
    }

    @Test
    void changePasswordChecksTheCurrentOneAndThePolicy() {
        User patient = TestData.register("Pat Smith", "pat@example.com", "patient", null);

        assertEquals("Current password is incorrect.", refused(() -> auth.changePassword(patient, "Wrong831!@", "Changed964#$")));
        assertEquals("New password must differ from the current one.",
                refused(() -> auth.changePassword(patient, TestData.PASSWORD, TestData.PASSWORD)));
        assertTrue(refused(() -> auth.changePassword(patient, TestData.PASSWORD, "Changed123#$")).contains("sequential digits"));
        auth.changePassword(patient, TestData.PASSWORD, "Changed964#$");

        assertEquals(patient.id(), auth.login("pat@example.com", "Changed964#$", "patient").id());
    }
}
