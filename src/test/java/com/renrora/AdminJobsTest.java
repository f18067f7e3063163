package com.renrora;

import com.renrora.model.Appointment;
import com.renrora.model.Clinic;
import com.renrora.model.DocumentRecord;
import com.renrora.model.DocumentRequest;
import com.renrora.model.Patient;
import com.renrora.model.Staff;
import com.renrora.model.User;
import com.renrora.service.AppointmentService;
import com.renrora.service.AuthService;
import com.renrora.service.ClinicService;
import com.renrora.service.DashboardService;
import com.renrora.service.DocumentService;
import com.renrora.service.PatientAdminService;
import com.renrora.service.StaffService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.renrora.TestData.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 6-13: the administrator's dashboard, clinics, staff and patient directory. */
class AdminJobsTest {

    private final ClinicService clinics = new ClinicService();
    private final PatientAdminService patients = new PatientAdminService();
    private final AuthService auth = new AuthService();
    private User admin;
    private Clinic clinic;
    private User doctor;

    @BeforeEach
    void setUp() {
        TestData.reset();
        admin = TestData.admin();
        clinic = TestData.clinic("Heart Centre");
        doctor = TestData.register("Dana Doc", "dana@example.com", "doctor", clinic);
        TestData.openDay(doctor, TestData.DAY);
    }

    @Test
    void dashboardCountsClinicsDoctorsPatientsAndPendingRequests() {
        TestData.clinic("Skin Clinic");
        TestData.request(TestData.register("Pat Smith", "pat@example.com", "patient", null), clinic);

        assertEquals(new DashboardService.AdminKpis(2, 1, 1, 1), new DashboardService().adminKpis());
    }

    @Test
    void enrolledClinicsAreListedBySearchWithLinkedPatients() {
        Clinic skin = TestData.clinic("Skin Clinic");
        TestData.request(TestData.register("Pat Smith", "pat@example.com", "patient", null), clinic);

        assertEquals(List.of("Heart Centre", "Skin Clinic"), clinics.search("all", "").stream().map(Clinic::name).toList());
        assertEquals(List.of(skin.id()), clinics.search("all", "SKIN").stream().map(Clinic::id).toList());
        assertEquals(List.of(skin.id()), clinics.search("all", skin.code().toLowerCase()).stream().map(Clinic::id).toList());
        assertEquals("Active", skin.status());
        assertEquals("Cardiology", skin.specialty());
        assertEquals(1, clinics.linkedPatientCount(clinic.id()));
        assertEquals(0, clinics.linkedPatientCount(skin.id()));
        assertEquals("A clinic with this name already exists.", refused(() -> TestData.clinic("skin clinic")));
    }

    @Test
    void staffRosterShowsRevokeAndRestoreOfAccess() {
        TestData.register("Rita Desk", "rita@example.com", "receptionist", clinic);
        StaffService staff = new StaffService();

        staff.setAccess(doctor.id(), true);
        List<Staff> roster = staff.listByClinic(clinic.id());
        assertEquals(List.of("Dana Doc:doctor:Cardiology:Revoked", "Rita Desk:receptionist:null:Active"),
                roster.stream().map(s -> s.name() + ":" + s.role() + ":" + s.specialty() + ":" + s.status()).toList());
        assertEquals(0, new DashboardService().receptionistKpis(clinic.id()).doctorsOnDuty());
        assertEquals("Your account access has been revoked by an administrator.",
                refused(() -> auth.login("dana@example.com", TestData.PASSWORD, "doctor")));

        staff.setAccess(doctor.id(), false);
        assertEquals("Active", staff.listByClinic(clinic.id()).get(0).status());
        assertEquals(1, new DashboardService().receptionistKpis(clinic.id()).doctorsOnDuty());
        assertEquals(doctor.id(), auth.login("dana@example.com", TestData.PASSWORD, "doctor").id());
    }

    @Test
    void offboardingIsRefusedWhilePatientsAreLinkedAndDeboardsStaffOtherwise() {
        TestData.request(TestData.register("Pat Smith", "pat@example.com", "patient", null), clinic);
        Clinic empty = TestData.clinic("Skin Clinic");
        TestData.register("Sam Skin", "sam@example.com", "doctor", empty);

        assertEquals("This clinic has linked patients and cannot be offboarded.", refused(() -> clinics.offboard(clinic.id())));
        clinics.offboard(empty.id());

        assertEquals(List.of("Heart Centre"), clinics.search("all", "").stream().map(Clinic::name).toList());
        assertEquals("Your account access has been revoked by an administrator.",
                refused(() -> auth.login("sam@example.com", TestData.PASSWORD, "doctor")));
        assertEquals("Deboarded", new StaffService().listByClinic(empty.id()).get(0).status());
    }

    @Test
    void patientDirectorySearchesByNameMrnAndPhone() {
        User pat = TestData.register("Pat Smith", "pat@example.com", "patient", null);
        TestData.register("Ann Jones", "ann@example.com", "patient", null);
        Patient p = TestData.patient(pat);
        new com.renrora.service.PatientProfileService().updateProfile(p.id(), null, "5550001111", "None");

        assertEquals(List.of("Ann Jones", "Pat Smith"), patients.search(null, "all", "").stream().map(Patient::name).toList());
        assertEquals(List.of(p.id()), patients.search(null, "all", p.mrn().toLowerCase()).stream().map(Patient::id).toList());
        assertEquals(List.of(p.id()), patients.search(null, "all", "0001").stream().map(Patient::id).toList());
        assertEquals("Active", patients.effectiveStatus(p));
    }

    @Test
    void revokingAPatientCancelsUpcomingAppointmentsAndOpenRequestsUntilRestored() {
        User pat = TestData.register("Pat Smith", "pat@example.com", "patient", null);
        Appointment booked = TestData.book(pat, clinic, doctor, LocalTime.of(9, 0));
        TestData.request(pat, clinic);
        Patient p = TestData.patient(pat);
        AppointmentService appointments = new AppointmentService();

        assertEquals(1, patients.upcomingAppointments(p.id()).size());
        patients.setAccess(p.id(), true, admin.id());

        assertEquals("Cancelled", appointments.findById(booked.id()).orElseThrow().status());
        assertTrue(appointments.requestsForPatient(p.id()).stream().allMatch(r -> !r.status().equals("Pending")));
        assertEquals("Revoked", patients.effectiveStatus(TestData.patient(pat)));
        assertEquals("Your account access has been revoked by an administrator.",
                refused(() -> auth.login("pat@example.com", TestData.PASSWORD, "patient")));

        patients.setAccess(p.id(), false, admin.id());
        assertEquals("Active", patients.effectiveStatus(TestData.patient(pat)));
        assertEquals(pat.id(), auth.login("pat@example.com", TestData.PASSWORD, "patient").id());
    }

    @Test
    void deboardingRevokesGrantsWithAuditRowsAndCannotBeRepeated(@TempDir Path dir) throws Exception {
        User pat = TestData.register("Pat Smith", "pat@example.com", "patient", null);
        TestData.book(pat, clinic, doctor, LocalTime.of(9, 0));
        Patient p = TestData.patient(pat);
        DocumentService documents = new DocumentService();
        DocumentRecord doc = documents.upload(p.id(), Files.writeString(dir.resolve("scan.pdf"), "pdf").toString());
        DocumentRequest first = documents.requestAccess(doctor.doctorId(), doctor.name(), p.id(), p.name(), "History");
        documents.grantAccess(first.id(), p.id(), List.of(doc.id()), "30 Days");
        documents.requestAccess(doctor.doctorId(), doctor.name(), p.id(), p.name(), "More");

        patients.deboard(p.id(), admin.id(), "Moved away");

        assertEquals("Deboarded", patients.effectiveStatus(TestData.patient(pat)));
        assertTrue(patients.search(null, "all", "").isEmpty());
        assertTrue(patients.upcomingAppointments(p.id()).isEmpty());
        assertTrue(documents.activeGrantsForPatient(p.id()).isEmpty());
        assertTrue(documents.pendingRequestsForPatient(p.id()).isEmpty());
        assertEquals("Revoked on patient deboarding", documents.auditForPatient(p.id()).get(0).action());
        assertEquals("This patient has already been deboarded.", refused(() -> patients.deboard(p.id(), admin.id(), "Again")));
        assertEquals("This patient has been deboarded and cannot be modified.",
                refused(() -> patients.setAccess(p.id(), false, admin.id())));
    }
}
