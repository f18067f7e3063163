package com.renrora.service;

import com.renrora.exception.NotFoundException;
import com.renrora.exception.ValidationException;
import com.renrora.model.AccessGrant;
import com.renrora.model.Appointment;
import com.renrora.model.Patient;
import com.renrora.model.User;
import com.renrora.repository.AccessAuditRepository;
import com.renrora.repository.AccessGrantRepository;
import com.renrora.repository.AppointmentRepository;
import com.renrora.repository.AppointmentRequestRepository;
import com.renrora.repository.DocumentRequestRepository;
import com.renrora.repository.PatientRepository;
import com.renrora.repository.RescheduleRequestRepository;
import com.renrora.repository.UserRepository;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * System Administrator's account-management service for patient records:
 * registration status, login access, open requests, upcoming appointments
 * and document access grants.
 */
public class PatientAdminService {

    private final PatientRepository patientRepository = new PatientRepository();
    private final UserRepository userRepository = new UserRepository();
    private final AppointmentRepository appointmentRepository = new AppointmentRepository();
    private final AppointmentRequestRepository requestRepository = new AppointmentRequestRepository();
    private final RescheduleRequestRepository rescheduleRepository = new RescheduleRequestRepository();
    private final DocumentRequestRepository documentRequestRepository = new DocumentRequestRepository();
    private final AccessGrantRepository grantRepository = new AccessGrantRepository();
    private final AccessAuditRepository auditRepository = new AccessAuditRepository();

    /** Browse patients, filtered by status and optionally scoped to a clinic. */
    public List<Patient> search(UUID clinicIdOrNull, String statusFilter, String searchTerm) {
        return patientRepository.search(clinicIdOrNull, statusFilter, searchTerm);
    }

    /**
     * The effective status shown in the administrator's list: Deboarded trumps
     * everything; otherwise the user-level status (Revoked/Inactive) is used.
     */
    public String effectiveStatus(Patient patient) {
        // A patient with no linked login is judged on the patient status alone.
        Optional<User> user = userRepository.findByPatientId(patient.id());
        // Deboarded wins over everything else. For example, patient "Revoked" with login
        // "Deboarded" shows "Deboarded".
        if (patient.status().equals("Deboarded")
                || user.map(User::status).map("Deboarded"::equals).orElse(false)) {
            return "Deboarded";
        }
        // A login that is "Inactive" is shown as "Revoked". Any other login status leaves the
        // patient status to decide.
        boolean userRevoked = user.map(u -> u.status().equals("Revoked")
                || u.status().equals("Inactive")).orElse(false);
        if (patient.status().equals("Revoked") || userRevoked) {
            return "Revoked";
        }
        return "Active";
    }

    /** Revoke (or restore) login access; revoking also cancels upcoming bookings and open requests. */
    public void setAccess(UUID patientId, boolean revoke, UUID adminId) {
        Patient patient = patientRepository.findById(patientId)
                .orElseThrow(() -> new NotFoundException("Patient not found."));
        // Deboarding is final, so both revoking and restoring are refused here.
        if (patient.status().equals("Deboarded")) {
            throw new ValidationException("This patient has been deboarded and cannot be modified.");
        }
        // The patient row is written first, then the login. Restoring only resets both statuses
        // and brings back nothing that revocation cancelled.
        patientRepository.updateStatus(patientId, revoke ? "Revoked" : "Active");
        // Without a linked login, only the patient row changes.
        userRepository.findByPatientId(patientId)
                .ifPresent(u -> userRepository.updateStatus(u.id(),
                        revoke ? "Revoked" : "Active", true));
        if (revoke) {
            cascadeCancelForRevocation(patientId, adminId);
        }
    }

    private void cascadeCancelForRevocation(UUID patientId, UUID adminId) {
        // "Upcoming" counts from today's date on the system clock. Revocation passes false as the
        // last flag, while deboarding passes true.
        appointmentRepository.cascadeForPatientStatusChange(patientId, LocalDate.now(),
                "Patient access revoked", adminId, false);
        requestRepository.cancelOpenRequestsForPatient(patientId,
                "Patient access revoked by administrator.", false);
        // Document requests stay open on revocation and are cancelled only by deboarding.
        rescheduleRepository.cancelPendingForPatient(patientId, false);
    }

    /** Permanent deboarding; triggers the full cascade. */
    public void deboard(UUID patientId, UUID adminId, String reason) {
        Patient patient = patientRepository.findById(patientId)
                .orElseThrow(() -> new NotFoundException("Patient not found."));
        // A repeat call fails here instead of running the cascade again.
        if (patient.status().equals("Deboarded")) {
            throw new ValidationException("This patient has already been deboarded.");
        }
        // The status is set before any cancellation runs.
        patientRepository.deboard(patientId, adminId, reason);
        userRepository.findByPatientId(patientId)
                .ifPresent(u -> userRepository.updateStatus(u.id(), "Deboarded", true));

        // Cancel every pending request the patient had open as a requester.
        requestRepository.cancelOpenRequestsForPatient(patientId,
                "Patient deboarded by administrator.", true);
        rescheduleRepository.cancelPendingForPatient(patientId, true);
        documentRequestRepository.cancelPendingForPatient(patientId, true);

        // Cancel upcoming appointments.
        appointmentRepository.cascadeForPatientStatusChange(patientId, LocalDate.now(),
                "Patient deboarded", adminId, true);

        // Revoke all document access grants, leaving audit entries.
        revokeAllGrants(patientId);
    }

    /** Revoke all active access grants on deboarding, writing an audit entry for each document. */
    private void revokeAllGrants(UUID patientId) {
        // Each grant gets one audit entry per document before it is deleted. For example, grants
        // with 3 and 1 documents give 4 entries and 2 deletes. A grant with no documents is
        // deleted without an entry.
        List<AccessGrant> grants = grantRepository.findActiveByPatient(patientId);
        for (AccessGrant grant : grants) {
            for (UUID documentId : grant.documentIds()) {
                auditRepository.insert(patientId, grant.doctorId(), grant.doctorName(),
                        documentId, grant.id(), "Revoked on patient deboarding");
            }
            grantRepository.delete(grant.id());
        }
    }

    /** Upcoming appointments of the patient, from today on. */
    public List<Appointment> upcomingAppointments(UUID patientId) {
        // Appointments dated today are included.
        return appointmentRepository.findUpcomingByPatient(patientId, LocalDate.now());
    }
}
