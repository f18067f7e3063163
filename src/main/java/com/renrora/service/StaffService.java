/*
 * Lists a clinic's staff and switches a staff member between Revoked and Active. setAccess loads
 * the staff row and rejects deboarded members. Before a restore it also requires the member's
 * clinic to be active. It then writes the staff status and, when a login shares the staff email,
 * updates that user and any doctor linked to it.
 */
package com.renrora.service;

import com.renrora.exception.NotFoundException;
import com.renrora.exception.ValidationException;
import com.renrora.model.Clinic;
import com.renrora.model.Staff;
import com.renrora.model.User;
import com.renrora.repository.ClinicRepository;
import com.renrora.repository.DoctorRepository;
import com.renrora.repository.StaffRepository;
import com.renrora.repository.UserRepository;

import java.util.List;
import java.util.UUID;

/**
 * Clinic staff management. Revocation strikes the staff record, the linked
 * login and, where present, the linked doctor record together.
 */
public class StaffService {

    private final StaffRepository staffRepository = new StaffRepository();
    private final ClinicRepository clinicRepository = new ClinicRepository();
    private final UserRepository userRepository = new UserRepository();
    private final DoctorRepository doctorRepository = new DoctorRepository();

    public List<Staff> listByClinic(UUID clinicId) {
        return staffRepository.findByClinicId(clinicId);
    }

    public void setAccess(UUID staffId, boolean revoke) {
        Staff staff = staffRepository.findById(staffId)
                .orElseThrow(() -> new NotFoundException("Staff member not found."));
        if (staff.status().equals("Deboarded")) {
            throw new ValidationException("This staff member has been deboarded.");
        }
        // Only restoration checks the clinic. The argument-free orElseThrow throws
        // NoSuchElementException when the clinic row is missing.
        if (!revoke) {
            // No restoration into an inactive clinic.
            Clinic clinic = clinicRepository.findById(staff.clinicId()).orElseThrow();
            if (!clinic.isActive()) {
                throw new ValidationException("The clinic is not active; access cannot be restored.");
            }
        }
        // The staff status is written before the login lookup, so a member with no login matching
        // the email changes status alone.
        staffRepository.updateStatus(staffId, revoke ? "Revoked" : "Active");
        // Strike staff row and linked doctor account together.
        userRepository.findByEmail(staff.email()).ifPresent(user -> syncUserAndDoctor(user, revoke));
    }

    /**
     * Revoke maps to user status Revoked and doctor status Off Duty, restore to Active and On
     * Duty. The doctor is updated only when the user carries a doctor id.
     */
    private void syncUserAndDoctor(User user, boolean revoke) {
        userRepository.updateStatus(user.id(),
                revoke ? "Revoked" : "Active", true);
        if (user.doctorId() != null) {
            doctorRepository.updateStatus(user.doctorId(),
                    revoke ? "Off Duty" : "On Duty");
        }
    }
}
