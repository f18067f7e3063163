package com.renrora.service;

import com.renrora.exception.NotFoundException;
import com.renrora.exception.ValidationException;
import com.renrora.model.AccessGrant;
import com.renrora.model.Clinic;
import com.renrora.model.Doctor;
import com.renrora.repository.AccessAuditRepository;
import com.renrora.repository.AccessGrantRepository;
import com.renrora.repository.ClinicRepository;
import com.renrora.repository.DoctorRepository;
import com.renrora.repository.StaffRepository;
import com.renrora.repository.UserRepository;
import com.renrora.util.CodeGenerator;

import java.util.List;
import java.util.UUID;

/**
 * Clinic management: enroll, search, and offboard a clinic.
 *
 * Offboarding revokes access grants, removes the clinic's doctors and staff, deactivates the
 * linked portal accounts, and marks the clinic offboarded, but only when the clinic has no
 * linked patients.
 */
public class ClinicService {
    private final ClinicRepository clinicRepository = new ClinicRepository();
    private final DoctorRepository doctorRepository = new DoctorRepository();
    private final StaffRepository staffRepository = new StaffRepository();
    private final UserRepository userRepository = new UserRepository();
    private final AccessGrantRepository grantRepository = new AccessGrantRepository();
    private final AccessAuditRepository auditRepository = new AccessAuditRepository();

    /** Searches the clinic list by status and text. */
    public List<Clinic> search(String status, String query) {
        return clinicRepository.search(status, query);
    }

    /** Enrolls a new clinic with Active status and an auto-generated unique clinic code. */
    public Clinic enroll(String name, String specialty, String address) {
        // The name is checked before any code is generated, so a duplicate name costs no code
        // lookups.
        if (clinicRepository.existsByName(name)) {
            throw new ValidationException("A clinic with this name already exists.");
        }
        String code = generateUniqueCode();

        UUID id = clinicRepository.insert(
                new Clinic(null, name, specialty, address, code, "Active", 0, null, null));
        // The stored row is re-read so the caller gets the fields left null in the constructed
        // object.
        return clinicRepository.findById(id).orElseThrow();
    }

    /**
     * Retries until a code not already in use is produced. Each attempt makes one existence query.
     */
    private String generateUniqueCode() {
        String code;
        do {
            code = CodeGenerator.generateClinicCode();
        } while (clinicRepository.existsByCode(code));
        return code;
    }

    /** Number of patients linked to this clinic; offboarding is blocked while it is nonzero. */
    public long linkedPatientCount(UUID clinicId) {
        return clinicRepository.countLinkedPatients(clinicId);
    }

    /**
     * Offboards a clinic: blocks if patients are linked, otherwise revokes grants, removes the
     * clinic's doctors and staff, deactivates linked accounts, and marks the clinic offboarded.
     */
    public void offboard(UUID clinicId) {
        Clinic clinic = clinicRepository.findById(clinicId)
                .orElseThrow(() -> new NotFoundException("Clinic not found."));
        // This check runs before any change, so a blocked offboard leaves grants, people and
        // accounts untouched.
        if (linkedPatientCount(clinicId) > 0) {
            throw new ValidationException(
                    "This clinic has linked patients and cannot be offboarded.");
        }

        // Doctors are listed and their grants revoked before the doctors are deboarded.
        List<Doctor> doctors = doctorRepository.findByClinicId(clinicId);
        revokeGrantsForDoctors(doctors);
        staffRepository.deboardByClinic(clinicId);
        doctorRepository.deboardByClinic(clinicId);
        userRepository.findByClinicId(clinicId).forEach(u ->
                userRepository.updateStatus(u.id(), "Deboarded", true));
        // The clinic is marked offboarded only after its grants, staff, doctors and accounts have
        // been handled.
        clinicRepository.offboard(clinicId);
    }

    private void revokeGrantsForDoctors(List<Doctor> doctors) {
        for (Doctor doctor : doctors) {
            for (AccessGrant grant : grantRepository.findActiveByDoctor(doctor.id())) {
                // One audit row is written per shared document, before the grant is deleted. A
                // grant with no documents is deleted without any audit row.
                for (UUID documentId : grant.documentIds()) {
                    auditRepository.insert(grant.patientId(), doctor.id(), doctor.name(),
                            documentId, grant.id(), "Revoked on clinic offboarding");
                }
                grantRepository.delete(grant.id());
            }
        }
    }
}
