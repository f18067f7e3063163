/*
 * Exercises the document vault and consent flow in DocumentService: real files are uploaded from a
 * JUnit temporary directory, a doctor asks for access, the patient grants, declines or revokes it,
 * and views and grant changes land in an audit trail. Each test starts from an empty database
 * holding one clinic, a doctor and a patient, and it reaches the database only through the
 * services. The one exception is a repository insert that plants an already expired grant. The
 * last test covers PatientProfileService editing the patient's date of birth, phone and allergies.
 */
package com.renrora;

import com.renrora.model.AccessAudit;
import com.renrora.model.AccessGrant;
import com.renrora.model.Clinic;
import com.renrora.model.DocumentRecord;
import com.renrora.model.DocumentRequest;
import com.renrora.model.Patient;
import com.renrora.model.User;
import com.renrora.repository.AccessGrantRepository;
import com.renrora.service.ClinicalRecordService;
import com.renrora.service.DocumentService;
import com.renrora.service.PatientProfileService;
import com.renrora.util.ValidationUtil;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.renrora.TestData.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 26, 27, 29, 30 and 35-39: the document vault, consent grants, audit trail and profile. */
class DocumentJobsTest {

    private final DocumentService documents = new DocumentService();
    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards, so
     * uploaded source files never collide between tests.
     */
    @TempDir
    Path dir;
    private User doctor;
    private Patient patient;

    @BeforeEach
    void setUp() {
        TestData.reset();
        Clinic clinic = TestData.clinic("Heart Centre");
        doctor = TestData.register("Dana Doc", "dana@example.com", "doctor", clinic);
        patient = TestData.patient(TestData.register("Pat Smith", "pat@example.com", "patient", null));
    }

    private DocumentRecord upload(String name) throws Exception {
        // Every helper upload is 2048 bytes of "x", which is why its size label is "2 KB". The
        // name's extension decides whether the file is accepted and which type it gets.
        return documents.upload(patient.id(), Files.writeString(dir.resolve(name), "x".repeat(2048)).toString());
    }

    private DocumentRequest request() {
        // Each call creates a new request from the doctor to the patient, so a test can make
        // several.
        return documents.requestAccess(doctor.doctorId(), doctor.name(), patient.id(), patient.name(), "Labs please");
    }

    @Test
    void vaultUploadsListsAndDeletesFiles() throws Exception {
        DocumentRecord scan = upload("scan.pdf");
        upload("photo.jpg");
        upload("Letter.DOCX");

        // The type follows the extension regardless of case: pdf maps to PDF and jpg to Image,
        // while DOCX is accepted but labelled Other.
        assertEquals(List.of("Letter.DOCX:Other", "photo.jpg:Image", "scan.pdf:PDF"),
                documents.listForPatient(patient.id()).stream().map(d -> d.name() + ":" + d.type()).toList());
        // The upload date is compared with today's date on the test machine.
        assertEquals("2 KB:" + LocalDate.now(), scan.sizeLabel() + ":" + scan.uploadedAt());
        // The stored source path is absolute, so it matches the temp file resolved against the
        // directory.
        assertEquals(dir.resolve("scan.pdf").toAbsolutePath().toString(), scan.sourcePath());

        documents.delete(scan.id());
        assertEquals(List.of("Letter.DOCX", "photo.jpg"), documents.listForPatient(patient.id()).stream().map(DocumentRecord::name).toList());
    }

    @Test
    void uploadRefusesMissingFilesOtherExtensionsAndFilesOverTenMegabytes() throws Exception {
        // For a missing file, only the start of the message is fixed, so the test does not pin the
        // wording that follows.
        assertTrue(refused(() -> documents.upload(patient.id(), dir.resolve("none.pdf").toString())).startsWith("File not found"));
        Path text = Files.writeString(dir.resolve("notes.txt"), "text");
        assertEquals("Only upload png|jpg|jpeg|pdf|xlsx|docx files.", refused(() -> documents.upload(patient.id(), text.toString())));
        Path big = dir.resolve("big.pdf");
        try (RandomAccessFile file = new RandomAccessFile(big.toFile(), "rw")) {
            // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, which is one byte over the limit. setLength
            // sizes the file without writing its content.
            file.setLength(10L * 1024 * 1024 + 1);
        }
        assertEquals("File exceeds the 10 MB upload limit.", refused(() -> documents.upload(patient.id(), big.toString())));
        // None of the three refused uploads leaves a record behind.
        assertTrue(documents.listForPatient(patient.id()).isEmpty());
    }

    @Test
    void grantedDocumentsAreSharedViewedAndRevokedWithAnAuditTrail() throws Exception {
        DocumentRecord scan = upload("scan.pdf");
        DocumentRecord labs = upload("labs.xlsx");
        upload("photo.png");
        DocumentRequest request = request();
        assertEquals(List.of("Pending"), documents.requestsForDoctor(doctor.doctorId()).stream().map(DocumentRequest::status).toList());
        assertEquals(List.of(request.id()), documents.pendingRequestsForPatient(patient.id()).stream().map(DocumentRequest::id).toList());

        // Only two of the three documents are shared, so photo.png must not appear in the grant.
        AccessGrant grant = documents.grantAccess(request.id(), patient.id(), List.of(scan.id(), labs.id()), "7 Days");
        assertEquals(List.of("Granted"), documents.requestsForDoctor(doctor.doctorId()).stream().map(DocumentRequest::status).toList());
        // "7 Days" puts the expiry more than six days after the moment of the check.
        assertTrue(grant.expiresAt().isAfter(OffsetDateTime.now().plusDays(6)));
        assertEquals(List.of(grant.id()), documents.activeGrantsForDoctor(doctor.doctorId()).stream().map(AccessGrant::id).toList());
        List<AccessGrant> shared = new ClinicalRecordService().sharedDocuments(doctor.doctorId(), patient.id());
        // The grant keeps its document ids in the order they were passed in.
        assertEquals(List.of(scan.id(), labs.id()), shared.get(0).documentIds());

        documents.recordView(doctor.doctorId(), doctor.name(), patient.id(), labs.id());
        documents.revokeGrant(grant.id(), patient.id());

        assertFalse(documents.hasAccess(doctor.doctorId(), patient.id(), labs.id()));
        assertTrue(documents.activeGrantsForPatient(patient.id()).isEmpty());
        assertEquals("This document grant has expired or was revoked.",
                refused(() -> documents.recordView(doctor.doctorId(), doctor.name(), patient.id(), labs.id())));
        List<AccessAudit> trail = documents.auditForPatient(patient.id());
        // Expected trail: one Granted entry and one Revoked entry per shared document, plus a
        // single Viewed entry. The refused view after revocation adds nothing. The actions are
        // sorted because the trail's order is not pinned.
        assertEquals(List.of("Granted", "Granted", "Revoked", "Revoked", "Viewed"),
                trail.stream().map(AccessAudit::action).sorted().toList());
        // Every entry carries the doctor's name, including the Granted and Revoked entries that
        // the patient triggered.
        assertTrue(trail.stream().allMatch(a -> a.doctorName().equals("Dana Doc")));
    }

    @Test
    void grantRulesCoverSelectionOwnershipExpiryAndDecline() throws Exception {
        DocumentRecord scan = upload("scan.pdf");
        DocumentRequest request = request();
        // An empty selection is refused even when the rightful patient grants it.
        assertEquals("Select at least one record to share.", refused(() -> documents.grantAccess(request.id(), patient.id(), List.of(), "7 Days")));
        Patient other = TestData.patient(TestData.register("Ann Jones", "ann@example.com", "patient", null));
        // Ann's patient id does not own the request, so the grant is refused.
        assertEquals("This request does not belong to you.", refused(() -> documents.grantAccess(request.id(), other.id(), List.of(scan.id()), "7 Days")));

        // The same request can still be granted after both refusals, so those refused attempts did
        // not use it up. "Indefinite" is stored as a null expiry.
        AccessGrant forever = documents.grantAccess(request.id(), patient.id(), List.of(scan.id()), "Indefinite");
        assertNull(forever.expiresAt());
        assertTrue(documents.hasAccess(doctor.doctorId(), patient.id(), scan.id()));
        // Deleting the only shared document is expected to take the whole grant with it.
        documents.delete(scan.id());
        assertTrue(documents.activeGrantsForPatient(patient.id()).isEmpty(), "a grant left without documents goes too");

        DocumentRecord labs = upload("labs.pdf");
        // The grant goes straight through the repository so its expiry is already a minute in the
        // past. The "7 Days" label has no effect; the check below depends only on the timestamp.
        new AccessGrantRepository().insert(patient.id(), doctor.doctorId(), doctor.name(), "7 Days",
                OffsetDateTime.now().minusMinutes(1), List.of(labs.id()));
        assertFalse(documents.hasAccess(doctor.doctorId(), patient.id(), labs.id()), "expired grant");
        assertTrue(documents.activeGrantsForDoctor(doctor.doctorId()).isEmpty());

        // A fresh request is made because the earlier one is already granted.
        DocumentRequest declined = request();
        documents.declineRequest(declined.id());
        assertTrue(documents.pendingRequestsForPatient(patient.id()).isEmpty());
        assertTrue(documents.requestsForDoctor(doctor.doctorId()).stream().anyMatch(r -> r.status().equals("Declined")));
    }

    @Test
    void profileEditsDateOfBirthPhoneAndAllergies() {
        PatientProfileService profiles = new PatientProfileService();
        // The spaces and hyphen are stripped and the plus sign kept, so "+44 7700-900123" becomes
        // "+447700900123" as asserted below.
        String phone = ValidationUtil.validatePhone("+44 7700-900123", false);
        profiles.updateProfile(patient.id(), LocalDate.of(1990, 5, 1), phone, "Penicillin");

        Patient edited = profiles.getById(patient.id());
        assertEquals("1990-05-01:+447700900123:Penicillin", edited.dob() + ":" + edited.phone() + ":" + edited.allergies());
    }
}
