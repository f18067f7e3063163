/*
 * Runs the appointment workflow from a patient's request to a final visit status, checking every
 * step against the repositories, the doctor's availability and notifications. A patient creates a
 * request of kind New or Reschedule. A receptionist then declines it or calls reviewAndSchedule.
 * For a New request that books an appointment straight away; for a Reschedule request it records a
 * Pending proposal that the patient answers through respondToReschedule, which re-checks the slot
 * before the appointment moves. Each public mutating method runs its require guards first, then
 * issues repository writes in a fixed order, and most end by notifying the patient or the clinic's
 * receptionists.
 */
package com.renrora.service;

import com.renrora.exception.DataAccessException;
import com.renrora.exception.NotFoundException;
import com.renrora.exception.ValidationException;
import com.renrora.model.Appointment;
import com.renrora.model.AppointmentRequest;
import com.renrora.model.Availability;
import com.renrora.model.Doctor;
import com.renrora.model.RescheduleRequest;
import com.renrora.repository.AppointmentRepository;
import com.renrora.repository.AppointmentRequestRepository;
import com.renrora.repository.DoctorRepository;
import com.renrora.repository.PatientRepository;
import com.renrora.repository.RescheduleRequestRepository;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Appointment lifecycle for the receptionist module.
 *
 * <p><b>Reschedule is propose–accept</b>: the clinic <em>proposes</em> a new slot, the patient
 * accepts or rejects; nothing moves until accepted, and on acceptance the slot is re-checked. Status
 * changes follow the ordered transitions of {@link #STATUS_TRANSITIONS}.
 */
public class AppointmentService {

    /**
     * Maps each status to the statuses it may move to next, so a visit must pass through Checked
     * In before In Consultation; for example, Scheduled to In Consultation is refused. Completed
     * and No-show map to empty sets, so nothing leaves them. Cancelling is not a transition here;
     * cancel handles it separately.
     */
    private static final Map<String, Set<String>> STATUS_TRANSITIONS = Map.of(
            "Scheduled",       Set.of("Checked In", "No-show"),
            "Checked In",      Set.of("In Consultation", "No-show"),
            "In Consultation", Set.of("Completed"),
            "Completed",       Set.of(),
            "No-show",         Set.of()
    );

    private final AppointmentRepository appointmentRepository = new AppointmentRepository();
    private final AppointmentRequestRepository requestRepository = new AppointmentRequestRepository();
    private final RescheduleRequestRepository rescheduleRepository = new RescheduleRequestRepository();
    private final DoctorRepository doctorRepository = new DoctorRepository();
    /**
     * Used in two ways: getEffective gives the slot duration and the offered visit types when
     * scheduling, and availableSlots is re-checked when a patient accepts a proposal.
     */
    private final AvailabilityService availabilityService = new AvailabilityService();
    private final NotificationService notificationService = new NotificationService();
    private final PatientRepository patientRepository = new PatientRepository();

    // ---- Requests ----------------------------------------------------------

    /** Patient books a new appointment — creates a Pending request. */
    public AppointmentRequest createRequest(UUID patientId, String patientName, String mrn,
            UUID clinicId, String clinicName, UUID doctorId, String doctorName,
            LocalDate preferredDate, LocalTime preferredTime, String windowPref,
            String type, String reason, String notes) {
        
        // Associate the patient with the clinic
        patientRepository.associateClinic(patientId, clinicId);
        
        // The id is null because insert assigns it. The positional arguments set the request kind
        // to New, leave the linked appointment id null and set the status to Pending, which is the
        // only status the receptionist guards accept.
        AppointmentRequest r = new AppointmentRequest(null, patientId, patientName, mrn,
                doctorId, doctorName, clinicId, clinicName, preferredDate, preferredTime, windowPref,
                type, reason, notes, "New", null, "Pending", null, null, null, null, false, null);
        UUID id = requestRepository.insert(r);
        // Re-reads the row so the caller gets the stored values, including the generated id;
        // orElseThrow raises NoSuchElementException if the row cannot be read back.
        return requestRepository.findById(id).orElseThrow();
    }

    /**
     * Creates a reschedule request from an appointment, or rejects because a change is already
     * pending for it.
     */
    public AppointmentRequest createRescheduleRequest(Appointment appointment, String reason) {
        // A non-null rescheduleStatus means a proposal is outstanding; a Pending reschedule request
        // means one is awaited. Only one change may be open per appointment.
        if (appointment.rescheduleStatus() != null || requestRepository.hasPendingReschedule(appointment.id())) {
            throw new ValidationException("A change is already pending for this appointment.");
        }
        // Copies the appointment's current date and time as the preferred slot, with a fixed
        // Morning window. The caller's reason goes into the notes position, which
        // proposeFromRequest later uses as the proposal reason. The appointment id is stored so
        // requireReschedulableAppointment can find the original appointment.
        AppointmentRequest request = new AppointmentRequest(null, appointment.patientId(),
                appointment.patientName(), appointment.mrn(), appointment.doctorId(), appointment.doctorName(),
                appointment.clinicId(), appointment.clinicName(), appointment.apptDate(), appointment.apptTime(),
                "Morning", appointment.type(), appointment.reason(), reason, "Reschedule",
                appointment.id(),
                "Pending", null, null, null, null, false, null);
        UUID id = requestRepository.insert(request);
        return requestRepository.findById(id).orElseThrow();
    }

    /** Pending requests for the receptionist queue. */
    public List<AppointmentRequest> pendingRequestsForClinic(UUID clinicId) {
        // Feeds declineRequest and reviewAndSchedule, which both reject any request that is no
        // longer Pending, so an item acted on from a stale queue fails cleanly.
        return requestRepository.findPendingByClinic(clinicId);
    }

    public List<AppointmentRequest> requestsForPatient(UUID patientId) {
        return requestRepository.findByPatient(patientId);
    }

    /** Withdraw: the patient retracts their own Pending request. */
    public void withdrawRequest(UUID requestId, UUID patientId) {
        AppointmentRequest r = requireRequest(requestId);
        // A request owned by another patient and one that is no longer Pending get the same error.
        // An unknown id fails earlier with NotFoundException from requireRequest.
        if (!r.patientId().equals(patientId) || !r.status().equals("Pending")) {
            throw new ValidationException("This request can no longer be withdrawn.");
        }
        requestRepository.withdraw(requestId);
        notificationService.notifyClinicReceptionists(r.clinicId(), "request-withdrawn",
                "Appointment request withdrawn", r.patientName() + " withdrew an appointment request.");
    }

    /** Decline: the receptionist rejects with a reason; the reason reaches the patient. */
    public void declineRequest(UUID requestId, String reason, UUID receptionistId, UUID clinicId) {
        // Rejects requests from another clinic, from a deboarded patient, or that are not Pending,
        // so a request can be declined or scheduled only once.
        AppointmentRequest r = requireOpenRequestInClinic(requestId, clinicId);
        requestRepository.decline(requestId, reason, receptionistId);
        // The reason is concatenated verbatim into the patient's message, so a null reason would
        // appear as the text null.
        notificationService.notifyPatient(r.patientId(), "appointment-rejected",
                "Appointment request declined", "Your request was declined. Reason: " + reason);
    }

    /**
     * Review &amp; schedule: for a new request, creates the appointment on the confirmed slot; for a
     * reschedule request, proposes the slot to the patient instead.
     */
    public void reviewAndSchedule(UUID requestId, UUID clinicId, UUID doctorId, LocalDate date, LocalTime time,
            UUID receptionistId) {
        AppointmentRequest r = requireOpenRequestInClinic(requestId, clinicId);
        // The doctor is the one the receptionist picked, not necessarily the request's doctor;
        // duration, conflicts and the booking all use this choice.
        Doctor doctor = requireActiveDoctorInClinic(doctorId, clinicId);
        // Duration comes from the doctor's effective availability on that date, not from the
        // request. For example, 20-minute slots with time 09:30 give end 09:50.
        int duration = resolveDuration(doctorId, date, r.type());
        LocalTime end = time.plusMinutes(duration);
        Appointment reschedule = r.requestKind().equals("Reschedule") ? requireReschedulableAppointment(r) : null;
        // For a reschedule, the appointment being moved is passed to the conflict checks as the
        // row to ignore, so its own current slot is not counted against the new one.
        UUID excludeId = reschedule == null ? null : reschedule.id();
        // Conflicts are checked before either branch, so neither booking nor proposing writes
        // anything when the slot clashes.
        assertNoConflicts(doctorId, r.patientId(), date, time, end, excludeId);
        if (reschedule != null) {
            proposeFromRequest(reschedule, r, doctor, date, time, duration, receptionistId);
        } else {
            bookNewAppointment(r, doctor, clinicId, date, time, duration);
        }
    }

    /** Resolves the doctor's effective availability and ensures the visit type is offered. */
    private int resolveDuration(UUID doctorId, LocalDate date, String requestedType) {
        // An empty Optional, meaning the doctor has no availability that day, becomes a
        // ValidationException rather than a missing value.
        Availability effective = availabilityService.getEffective(doctorId, date)
                .orElseThrow(() -> new ValidationException("This doctor has no availability on that date."));
        // An empty type list is treated as offering every type. A list holding only one type
        // rejects a request of any other type.
        if (!effective.consultationTypes().isEmpty() && !effective.consultationTypes().contains(requestedType)) {
            throw new ValidationException("This doctor does not offer " + requestedType + " visits on that date.");
        }
        return effective.slotDuration();
    }

    /** Shared doctor and patient conflict check used at scheduling and when proposing a reschedule. */
    private void assertNoConflicts(UUID doctorId, UUID patientId, LocalDate date,
            LocalTime start, LocalTime end, UUID excludeId) {
        // The doctor is checked before the patient, so when both clash the caller sees the doctor
        // message.
        if (appointmentRepository.hasDoctorConflict(doctorId, date, start, end, excludeId)) {
            throw new ValidationException("That slot was just booked. Choose another slot.");
        }
        if (appointmentRepository.hasPatientConflict(patientId, date, start, end, excludeId)) {
            throw new ValidationException("The patient already has an overlapping appointment.");
        }
    }

    /** Creates the appointment directly for a new (non-reschedule) booking. */
    private void bookNewAppointment(AppointmentRequest r, Doctor doctor, UUID clinicId,
            LocalDate date, LocalTime time, int duration) {
        patientRepository.associateClinic(r.patientId(), clinicId);
        // The new appointment starts as Scheduled and stores r.id() as its request id, which
        // cancel later uses to mark this request Cancelled.
        Appointment appointment = new Appointment(null, r.patientId(), r.patientName(), r.mrn(),
                doctor.id(), doctor.name(), clinicId, r.clinicName(), r.id(), date, time, duration, r.reason(),
                r.type(), "Scheduled", null, null, null, null, null, false, null);
        UUID appointmentId;
        try {
            appointmentId = appointmentRepository.insert(appointment);
        } catch (DataAccessException e) {
            // Only a wrapped SQLException with SQLState 23505 (a unique-constraint violation) is
            // turned into the slot-taken message; any other data-access failure is rethrown
            // unchanged.
            if (e.getCause() instanceof SQLException se && "23505".equals(se.getSQLState())) {
                throw new ValidationException(
                        "That time slot was just booked by another patient. Please choose another slot.");
            }
            throw e;
        }
        // Runs only after a successful insert. If the insert throws, the request keeps its Pending
        // status and the receptionist can schedule it again.
        requestRepository.markScheduled(r.id(), appointmentId, doctor.id(), doctor.name());
        notificationService.notifyPatient(r.patientId(), "appointment-scheduled",
                "Appointment confirmed", "Your appointment with " + doctor.name()
                        + " is confirmed for " + date + " at " + time + ".");
    }

    /**
     * Turns a patient reschedule request into a clinic-proposed reschedule: the request moves to
     * Awaiting Patient and nothing is booked until the patient accepts.
     */
    private void proposeFromRequest(Appointment existing, AppointmentRequest r, Doctor doctor,
            LocalDate date, LocalTime time, int duration, UUID receptionistId) {
        // Retires any earlier Pending proposal for this appointment before the new one is
        // inserted.
        supersedeExistingProposal(existing.id());

        // Unlike proposeReschedule, this proposal records the doctor, doctor name and slot
        // duration explicitly, and links the source request so respondToReschedule can close it.
        // If the request notes are null or blank, a fixed reason is used.
        RescheduleRequest proposal = new RescheduleRequest(null, existing.id(), r.patientId(),
                existing.clinicId(), r.id(), doctor.id(), doctor.name(), duration, date, time,
                r.notes() != null && !r.notes().isBlank() ? r.notes() : "Patient requested a different time.",
                "Pending", receptionistId, null, false, null);
        rescheduleRepository.insert(proposal);
        // The pending mark is cleared again by clearReschedulePending in expireProposal or
        // applyResponse.
        appointmentRepository.markReschedulePending(existing.id());
        requestRepository.markAwaitingPatient(r.id(), doctor.id(), doctor.name());
        notificationService.notifyPatient(r.patientId(), "reschedule-proposed",
                "New appointment time proposed", doctor.name() + " is available on "
                        + date + " at " + time + ". Please accept or reject.");
    }

    // ---- Clinic-proposed reschedule (propose–accept) ----------------------

    /**
     * Proposes a new slot for an existing Scheduled appointment. Nothing is booked yet — the patient
     * must accept. Replaces any previous pending proposal.
     */
    public void proposeReschedule(UUID appointmentId, UUID clinicId, LocalDate date, LocalTime time,
            String reason, UUID receptionistId) {
        Appointment a = requireAppointmentInClinic(appointmentId, clinicId);
        // Only a Scheduled appointment with no outstanding reschedule may be moved; a Checked In
        // visit or one with a proposal already in flight is refused.
        if (!a.status().equals("Scheduled") || a.rescheduleStatus() != null) {
            throw new ValidationException("This appointment cannot be rescheduled right now.");
        }
        // The end time uses the appointment's current length. No availability lookup is done here,
        // so the visit type and the slot grid are first checked against availability only when the
        // patient accepts.
        assertNoConflicts(a.doctorId(), a.patientId(), date, time, time.plusMinutes(a.durationMinutes()), appointmentId);
        supersedeExistingProposal(appointmentId);
        // The doctor, doctor name and duration are left null, so on acceptance respondToReschedule
        // falls back to the appointment's own doctor and length. The source request is null
        // because no patient request started this proposal.
        RescheduleRequest proposal = new RescheduleRequest(null, appointmentId, a.patientId(),
                clinicId, null, null, null, null, date, time, reason, "Pending", receptionistId, null, false, null);
        rescheduleRepository.insert(proposal);
        appointmentRepository.markReschedulePending(appointmentId);
        notificationService.notifyPatient(a.patientId(), "reschedule-proposed",
                "New appointment time proposed", "A new time was proposed for "
                        + date + " at " + time + ".");
    }

    private void supersedeExistingProposal(UUID appointmentId) {
        rescheduleRepository.findPendingForAppointment(appointmentId)
                .ifPresent(existing -> rescheduleRepository.supersede(existing.id()));
    }

    /** Patient accepts or rejects a pending proposal. Accept re-checks the slot (race). */
    public void respondToReschedule(UUID proposalId, UUID patientId, boolean accepted) {
        RescheduleRequest proposal = rescheduleRepository.findById(proposalId)
                .orElseThrow(() -> new NotFoundException("Proposal not found."));
        // A missing proposal or a missing appointment both raise NotFoundException before any
        // ownership check runs.
        Appointment a = appointmentRepository.findById(proposal.appointmentId())
                .orElseThrow(() -> new NotFoundException("Appointment not found."));
        validateProposalRespondable(proposal, a, patientId);

        // The proposal's doctor and duration if set, else the original appointment's
        UUID doctorId = proposal.proposedDoctorId() != null ? proposal.proposedDoctorId() : a.doctorId();
        int duration = proposal.proposedDurationMinutes() != null ? proposal.proposedDurationMinutes()
                : a.durationMinutes();
        // Only acceptance re-checks the slot; a rejection is always applied. The expiry writes
        // happen before the exception is thrown, so the proposal stays Expired.
        if (accepted && !stillAvailable(doctorId, proposal, duration, a.id())) {
            expireProposal(proposal, a);
            throw new ValidationException("That proposed slot is no longer available. The clinic must propose another time.");
        }
        applyResponse(proposal, a, accepted, doctorId, duration);
    }

    private void validateProposalRespondable(RescheduleRequest p, Appointment a, UUID patientId) {
        // The caller must be the proposal's patient, the proposal must still be Pending, and the
        // appointment must not be terminal; all failures share one message.
        if (!p.patientId().equals(patientId) || !p.status().equals("Pending") || a.isTerminal()) {
            throw new ValidationException("This proposal is no longer available.");
        }
    }

    /** True if the proposed slot is still open for the doctor and conflicts with neither calendar. */
    private boolean stillAvailable(UUID doctorId, RescheduleRequest p, int duration, UUID excludeId) {
        // Requires the exact proposed start to be among the slot starts returned for that date.
        // For example, with slots 09:00 and 09:30, a proposal at 09:15 counts as not open.
        boolean slotOpen = availabilityService.availableSlots(doctorId, p.proposedDate()).contains(p.proposedTime());
        boolean noDoctorConflict = !appointmentRepository.hasDoctorConflict(doctorId, p.proposedDate(),
                p.proposedTime(), p.proposedTime().plusMinutes(duration), excludeId);
        boolean noPatientConflict = !appointmentRepository.hasPatientConflict(p.patientId(), p.proposedDate(),
                p.proposedTime(), p.proposedTime().plusMinutes(duration), excludeId);
        // All three results are computed before combining, so every query runs even when the first
        // already fails.
        return slotOpen && noDoctorConflict && noPatientConflict;
    }

    private void expireProposal(RescheduleRequest p, Appointment a) {
        // The proposal becomes Expired and the appointment's pending mark is cleared; the
        // appointment keeps its original slot.
        rescheduleRepository.updateStatus(p.id(), "Expired");
        appointmentRepository.clearReschedulePending(a.id());
        if (p.sourceRequestId() != null) {
            // Ends the patient's reschedule request as Rejected, so it leaves the Pending queue.
            requestRepository.updateStatus(p.sourceRequestId(), "Rejected");
        }
        notificationService.notifyClinicReceptionists(a.clinicId(), "reschedule-expired",
                "Reschedule proposal expired", a.patientName() + " could not accept because the proposed slot is no longer available.");
    }

    /** Applies an accepted/rejected decision: updates the proposal, the appointment, and notifies staff. */
    private void applyResponse(RescheduleRequest p, Appointment a, boolean accepted, UUID doctorId, int duration) {
        // Written before the appointment moves. If the move later hits a unique violation,
        // expireProposal overwrites this status with Expired.
        rescheduleRepository.updateStatus(p.id(), accepted ? "Accepted" : "Rejected");
        appointmentRepository.clearReschedulePending(a.id());
        if (accepted) {
            try {
                // When the proposal carried a duration, the resolved duration equals it and is
                // passed on; otherwise null is passed. The doctor id and name are the proposal's
                // own and are null for clinic-initiated proposals.
                appointmentRepository.applyReschedule(a.id(), p.proposedDate(), p.proposedTime(),
                        p.proposedDoctorId(), p.proposedDoctorName(),
                        p.proposedDurationMinutes() == null ? null : Integer.valueOf(duration));
            } catch (DataAccessException e) {
                // Same 23505 mapping as bookNewAppointment. The slot can still be taken between
                // the stillAvailable check and this update; the proposal then expires as a stale
                // slot does.
                if (e.getCause() instanceof SQLException se && "23505".equals(se.getSQLState())) {
                    expireProposal(p, a);
                    throw new ValidationException("That proposed time slot is no longer available "
                            + "as another appointment was scheduled.");
                }
                throw e;
            }
        }
        if (p.sourceRequestId() != null) {
            // Only proposals built from a patient request have a source request; it becomes
            // Scheduled on acceptance and Rejected on rejection.
            requestRepository.updateStatus(p.sourceRequestId(), accepted ? "Scheduled" : "Rejected");
        }
        notificationService.notifyClinicReceptionists(a.clinicId(),
                accepted ? "reschedule-accepted" : "reschedule-rejected",
                accepted ? "Reschedule accepted" : "Reschedule rejected",
                a.patientName() + (accepted ? " accepted" : " rejected") + " the proposed appointment time.");
    }

    public List<RescheduleRequest> pendingProposalsForPatient(UUID patientId) {
        // The proposal ids listed here are the ones the patient passes to respondToReschedule.
        return rescheduleRepository.findPendingByPatient(patientId);
    }

    // ---- Appointments: calendar & status ----------------------------------

    public List<Appointment> forClinicOnDate(UUID clinicId, LocalDate date) {
        return appointmentRepository.findByClinicAndDate(clinicId, date);
    }

    public List<Appointment> forDoctorOnDate(UUID doctorId, LocalDate date) {
        return appointmentRepository.findByDoctorAndDate(doctorId, date);
    }

    public List<Appointment> upcomingForDoctor(UUID doctorId) {
        // LocalDate.now() reads the system default time zone, so the cut-off day follows the
        // server's zone.
        return appointmentRepository.findUpcomingByDoctor(doctorId, LocalDate.now());
    }

    public List<Appointment> upcomingForPatient(UUID patientId) {
        return appointmentRepository.findUpcomingByPatient(patientId, LocalDate.now());
    }

    public List<Appointment> historyForPatient(UUID patientId) {
        return appointmentRepository.findByPatient(patientId);
    }

    /** Advances status along the allowed transitions; Completed and No-show are terminal. */
    public void updateStatus(UUID appointmentId, UUID clinicId, String newStatus) {
        Appointment a = requireAppointmentInClinic(appointmentId, clinicId);
        // A status missing from the map, such as the one cancel writes, gets an empty set, so
        // every move from it is refused. A null newStatus makes contains on these immutable sets
        // throw NullPointerException.
        Set<String> allowed = STATUS_TRANSITIONS.getOrDefault(a.status(), Set.of());
        if (!allowed.contains(newStatus)) {
            throw new ValidationException("Cannot move from " + a.status() + " to " + newStatus + ".");
        }
        appointmentRepository.updateStatus(appointmentId, newStatus);
        notificationService.notifyPatient(a.patientId(), "appointment-status",
                "Appointment status updated", "Your appointment with " + a.doctorName()
                        + " is now marked " + newStatus + ".");
    }

    /**
     * Cancels a non-terminal appointment, notifies the patient, and marks the appointment's source
     * request, if any, as Cancelled.
     */
    public void cancel(UUID appointmentId, UUID clinicId, String reason, String note, UUID receptionistId) {
        Appointment a = requireAppointmentInClinic(appointmentId, clinicId);
        if (a.isTerminal()) {
            throw new ValidationException("This appointment is already " + a.status() + ".");
        }
        // The appointment is cancelled first, then any Pending proposals for it are retired, then
        // its source request is closed. An appointment with no request id skips that last step.
        appointmentRepository.cancel(appointmentId, reason, note, receptionistId);
        // A cancel overrides any pending propose–accept on the slot: retire it.
        rescheduleRepository.cancelPendingForAppointment(appointmentId);
        if (a.requestId() != null) {
            requestRepository.updateStatus(a.requestId(), "Cancelled");
        }
        notificationService.notifyPatient(a.patientId(), "appointment-cancelled",
                "Appointment cancelled", "Your appointment on " + a.apptDate()
                        + " was cancelled. Reason: " + reason + ".");
    }

    // ---- Internal guards ---------------------------------------------------

    private AppointmentRequest requireRequest(UUID requestId) {
        return requestRepository.findById(requestId)
                .orElseThrow(() -> new NotFoundException("Request not found."));
    }

    /** A pending, non-deboarded request owned by the caller's clinic. */
    private AppointmentRequest requireOpenRequestInClinic(UUID requestId, UUID clinicId) {
        AppointmentRequest r = requireRequest(requestId);
        // A deboarded patient's requests are refused just like other clinics' requests, and only
        // Pending ones pass.
        if (!r.clinicId().equals(clinicId) || r.patientDeboarded() || !r.status().equals("Pending")) {
            throw new ValidationException("This request is outside your clinic scope or no longer pending.");
        }
        return r;
    }

    /** Looks up an appointment in the caller's clinic, hiding other-clinic and deboarded records. */
    private Appointment requireAppointmentInClinic(UUID appointmentId, UUID clinicId) {
        Appointment a = appointmentRepository.findById(appointmentId)
                .orElseThrow(() -> new NotFoundException("Appointment not found."));
        // An appointment in another clinic or for a deboarded patient raises ValidationException,
        // not NotFoundException; only a truly missing id gives NotFoundException.
        if (!a.clinicId().equals(clinicId) || a.patientDeboarded()) {
            throw new ValidationException("This appointment is outside your clinic scope.");
        }
        return a;
    }

    private Appointment requireReschedulableAppointment(AppointmentRequest request) {
        // Uses the appointment id that createRescheduleRequest stored on the request. A missing
        // appointment is reported as ineligible rather than not found, and the appointment must
        // belong to the same patient and not be terminal.
        Appointment appointment = appointmentRepository.findById(request.appointmentId())
                .orElseThrow(() -> new ValidationException("The original appointment is no longer eligible."));
        if (!appointment.patientId().equals(request.patientId()) || appointment.isTerminal()) {
            throw new ValidationException("The original appointment is no longer eligible for rescheduling.");
        }
        return appointment;
    }

    private Doctor requireActiveDoctorInClinic(UUID doctorId, UUID clinicId) {
        Doctor doctor = doctorRepository.findById(doctorId)
                .orElseThrow(() -> new ValidationException("Choose a valid doctor."));
        // The doctor must belong to the caller's clinic and be on duty; an unknown id fails
        // earlier with ValidationException.
        if (!doctor.clinicId().equals(clinicId) || !doctor.isOnDuty()) {
            throw new ValidationException("Choose an active doctor in your clinic.");
        }
        return doctor;
    }

    /**
     * Returns the raw lookup with no clinic-scope or deboarded filtering, unlike
     * requireAppointmentInClinic.
     */
    public Optional<Appointment> findById(UUID id) {
        return appointmentRepository.findById(id);
    }
}
