/*
 * Reads and writes rows of the appointment_requests table through static Jdbc helpers, passing
 * every value as a bound ? parameter in the same order as its placeholder. Row reads go through
 * map, which builds an AppointmentRequest from every column. Counts read a single aliased column
 * named total as a long and fall back to 0 when queryOne returns nothing. Status is plain text:
 * insert stores whatever the caller supplies, the update methods move rows to Scheduled, Awaiting
 * Patient, Rejected, Cancelled or Withdrawn, and the pending queries only see rows still marked
 * Pending.
 */
package com.renrora.repository;

import com.renrora.model.AppointmentRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Repository for patient appointment requests, parameterized SQL only. */
public class AppointmentRequestRepository {

    /**
     * Shared prefix that callers extend with their own WHERE clause, so it must not contain one
     * itself; it selects every column because map reads them all.
     */
    private static final String SELECT_COLUMNS = "SELECT * FROM appointment_requests";

    public UUID insert(AppointmentRequest request) {
        // Each of the sixteen arguments lines up with a column by position, so adding a column
        // means adding both a placeholder and an argument in the same slot. id, created_at, the
        // response fields, withdrawn_at and patient_deboarded are left for the table to fill, and
        // the id from RETURNING is handed back.
        return Jdbc.insertReturningId("""
                INSERT INTO appointment_requests (patientid, patient_name, mrn, doctorid, doctor_name,
                                                  clinicid, clinic_name, preferred_date, preferred_time,
                                                  window_pref, type, reason, notes, request_kind,
                                                  appointment_id, status)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                RETURNING id
                """,
                request.patientId(), request.patientName(), request.mrn(), request.doctorId(),
                request.doctorName(), request.clinicId(), request.clinicName(),
                request.preferredDate(), request.preferredTime(), request.windowPref(),
                request.type(), request.reason(), request.notes(), request.requestKind(),
                request.appointmentId(), request.status());
    }

    public Optional<AppointmentRequest> findById(UUID id) {
        // An empty Optional means no row has this id.
        return Jdbc.queryOne(SELECT_COLUMNS + " WHERE id = ?", this::map, id);
    }

    public List<AppointmentRequest> findPendingByClinic(UUID clinicId) {
        // Ascending created_at puts the oldest pending request first.
        return Jdbc.query(SELECT_COLUMNS + " WHERE clinicid = ? AND status = 'Pending' ORDER BY created_at",
                this::map, clinicId);
    }

    public long countPendingByClinic(UUID clinicId) {
        // count(*) without grouping yields one row even when nothing matches, so a clinic with no
        // pending requests reads as 0.
        return Jdbc.queryOne("SELECT count(*) AS total FROM appointment_requests WHERE clinicid = ? AND status = 'Pending'",
                rs -> rs.getLong("total"), clinicId).orElse(0L);
    }

    public long countAllPending() {
        return Jdbc.queryOne("SELECT count(*) AS total FROM appointment_requests WHERE status = 'Pending'",
                rs -> rs.getLong("total")).orElse(0L);
    }

    public List<AppointmentRequest> findByPatient(UUID patientId) {
        // Covers every status, newest first.
        return Jdbc.query(SELECT_COLUMNS + " WHERE patientid = ? ORDER BY created_at DESC",
                this::map, patientId);
    }

    public boolean hasPendingReschedule(UUID appointmentId) {
        // True when at least one matching row exists, so a count of 2 still gives true; requests
        // of another kind or status on the same appointment are ignored.
        return Jdbc.queryOne("SELECT count(*) AS total FROM appointment_requests WHERE appointment_id = ? "
                + "AND request_kind = 'Reschedule' AND status = 'Pending'", rs -> rs.getLong("total"), appointmentId)
                .orElse(0L) > 0;
    }

    public void updateStatus(UUID requestId, String status) {
        // Writes any status string the caller passes; the WHERE matches on id alone and the
        // current status is not checked.
        Jdbc.update("UPDATE appointment_requests SET status = ? WHERE id = ?", status, requestId);
    }

    /** Declines a request, recording the reason, the response time and who responded. */
    public void decline(UUID requestId, String reason, UUID respondedBy) {
        // The response time comes from the database clock through now(), not from the application.
        Jdbc.update("""
                UPDATE appointment_requests
                SET status = 'Rejected', response_reason = ?, responded_at = now(), responded_by = ?
                WHERE id = ?
                """, reason, respondedBy, requestId);
    }

    /** Records the appointment a request was scheduled into, along with its doctor. */
    public void markScheduled(UUID requestId, UUID appointmentId, UUID doctorId, String doctorName) {
        // Overwrites doctorid and doctor_name, so the request ends up naming the appointment's
        // doctor even if a different one was requested.
        Jdbc.update("""
                UPDATE appointment_requests
                SET status = 'Scheduled', appointment_id = ?, doctorid = ?, doctor_name = ?
                WHERE id = ?
                """, appointmentId, doctorId, doctorName, requestId);
    }

    /** Marks the request as awaiting the patient and assigns the given doctor. */
    public void markAwaitingPatient(UUID requestId, UUID doctorId, String doctorName) {
        // Only the id is matched, so the status is set whatever it was before.
        Jdbc.update("UPDATE appointment_requests SET status = 'Awaiting Patient', doctorid = ?, doctor_name = ? WHERE id = ?",
                doctorId, doctorName, requestId);
    }

    /**
     * Cancels every pending or awaiting-patient request of a patient, optionally flagging
     * all of the patient's requests as de-boarded first.
     */
    public void cancelOpenRequestsForPatient(UUID patientId, String reason, boolean markDeboarded) {
        // This flag is applied before the cancel and is not limited by status, so closed requests
        // are flagged as well.
        if (markDeboarded) {
            Jdbc.update("UPDATE appointment_requests SET patient_deboarded = true WHERE patientid = ?", patientId);
        }
        // Only Pending and Awaiting Patient rows change; Scheduled, Rejected, Withdrawn and
        // already Cancelled rows keep their status and reason.
        Jdbc.update("""
                UPDATE appointment_requests SET status = 'Cancelled', response_reason = ?
                WHERE patientid = ? AND status IN ('Pending', 'Awaiting Patient')
                """, reason, patientId);
    }

    public void withdraw(UUID requestId) {
        // withdrawn_at is stamped with the database time, and the WHERE matches on id alone, so
        // the current status is not checked.
        Jdbc.update("UPDATE appointment_requests SET status = 'Withdrawn', withdrawn_at = now() WHERE id = ?", requestId);
    }

    /**
     * Argument order must follow the AppointmentRequest constructor's parameters. UUID columns are
     * read with getObject and cast, date and time columns are requested as java.time types, and
     * getBoolean turns a NULL patient_deboarded into false.
     */
    private AppointmentRequest map(ResultSet rs) throws SQLException {
        return new AppointmentRequest(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("patientid"),
                rs.getString("patient_name"),
                rs.getString("mrn"),
                (UUID) rs.getObject("doctorid"),
                rs.getString("doctor_name"),
                (UUID) rs.getObject("clinicid"),
                rs.getString("clinic_name"),
                rs.getObject("preferred_date", LocalDate.class),
                rs.getObject("preferred_time", LocalTime.class),
                rs.getString("window_pref"),
                rs.getString("type"),
                rs.getString("reason"),
                rs.getString("notes"),
                rs.getString("request_kind"),
                (UUID) rs.getObject("appointment_id"),
                rs.getString("status"),
                rs.getString("response_reason"),
                rs.getObject("responded_at", OffsetDateTime.class),
                (UUID) rs.getObject("responded_by"),
                rs.getObject("withdrawn_at", OffsetDateTime.class),
                rs.getBoolean("patient_deboarded"),
                rs.getObject("created_at", OffsetDateTime.class));
    }
}
