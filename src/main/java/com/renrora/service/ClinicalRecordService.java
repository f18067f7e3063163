package com.renrora.service;

import com.renrora.exception.ValidationException;
import com.renrora.model.AccessGrant;
import com.renrora.model.Appointment;
import com.renrora.model.Patient;
import com.renrora.model.VisitNote;
import com.renrora.repository.AppointmentRepository;
import com.renrora.repository.PatientRepository;
import com.renrora.repository.VisitNoteRepository;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Doctor-facing clinical records: care scope checks, patient lists, visit history, visit notes
 * and documents shared with the doctor.
 */
public class ClinicalRecordService {
    private final PatientRepository patientRepository = new PatientRepository();
    private final AppointmentRepository appointmentRepository = new AppointmentRepository();
    private final VisitNoteRepository visitNoteRepository = new VisitNoteRepository();
    private final DocumentService documentService = new DocumentService();

    /**
     * A patient is in a doctor's care scope when they belong to the doctor's clinic and either
     * have a care relationship with the doctor or have granted the doctor document access.
     */
    public boolean isInCareScope(UUID doctorId, UUID clinicId, UUID patientId) {
        boolean belongsToClinic = patientRepository.belongsToClinic(patientId, clinicId);
        boolean hasCareRelationship = appointmentRepository.hasCareRelationship(doctorId, patientId);
        // All of the doctor's active grants are loaded and then filtered to this patient.
        boolean hasGrant = documentService.activeGrantsForDoctor(doctorId).stream()
                .anyMatch(grant -> grant.patientId().equals(patientId));
        // Clinic membership is required in every case, so a grant alone does not bring in a
        // patient from another clinic.
        return belongsToClinic && (hasCareRelationship || hasGrant);
    }

    /** The clinic's patients matching the search term that are in the doctor's care scope. */
    public List<Patient> myPatients(UUID doctorId, UUID clinicId, String searchTerm) {
        // Every matching clinic patient is checked one by one. Each check makes a clinic lookup, a
        // care lookup and a full grant load.
        List<Patient> clinicPatients = patientRepository.search(clinicId, "all", searchTerm);
        List<Patient> patients = new ArrayList<>();
        for (Patient patient : clinicPatients) {
            if (isInCareScope(doctorId, clinicId, patient.id())) {
                patients.add(patient);
            }
        }
        return patients;
    }

    /** Loads a patient, rejecting deboarded patients and patients outside the care scope. */
    public Patient requirePatientInCareScope(UUID doctorId, UUID clinicId, UUID patientId) {
        Patient patient = patientRepository.findById(patientId)
                .orElseThrow(() -> new ValidationException("Patient not found."));
        // The deboarded check comes before the scope check, so a deboarded patient always gets the
        // "no longer active" message.
        if (patient.status().equals("Deboarded")) {
            throw new ValidationException("This patient is no longer active.");
        }
        if (!isInCareScope(doctorId, clinicId, patientId)) {
            throw new ValidationException("This patient is not assigned to your care scope.");
        }
        return patient;
    }

    /**
     * No care-scope or status check is made here.
     */
    public List<Appointment> visitHistory(UUID patientId, UUID clinicId) {
        return appointmentRepository.findVisitHistory(patientId, clinicId);
    }

    public List<VisitNote> notesForPatient(UUID patientId) {
        return visitNoteRepository.findByPatient(patientId);
    }

    public List<Appointment> eligibleEncounters(UUID patientId, UUID doctorId) {
        return appointmentRepository.findEligibleEncounters(patientId, doctorId);
    }

    /**
     * Saves a visit note against an encounter, which must belong to both the doctor and the
     * patient. The note is stamped with the current date and time to the minute.
     */
    public VisitNote logNote(UUID patientId, UUID appointmentId, UUID doctorId, UUID clinicId,
                             String author, String text) {
        Appointment encounter = appointmentRepository.findById(appointmentId)
                .orElseThrow(() -> new ValidationException("Choose a valid encounter before saving."));
        // A missing encounter and a mismatched one give the same message.
        if (!encounter.doctorId().equals(doctorId) || !encounter.patientId().equals(patientId)) {
            throw new ValidationException("Choose a valid encounter before saving.");
        }
        VisitNote note = new VisitNote(null, patientId, appointmentId, doctorId, clinicId, author, text,
                LocalDate.now(), LocalTime.now().withSecond(0).withNano(0), null);
        visitNoteRepository.insert(note);
        // The object is returned as built, so its first field is still null.
        return note;
    }

    /** The doctor's active access grants for a single patient. */
    public List<AccessGrant> sharedDocuments(UUID doctorId, UUID patientId) {
        // Same patient filter as the grant test in isInCareScope, but with no clinic check.
        return documentService.activeGrantsForDoctor(doctorId).stream()
                .filter(grant -> grant.patientId().equals(patientId))
                .toList();
    }
}
