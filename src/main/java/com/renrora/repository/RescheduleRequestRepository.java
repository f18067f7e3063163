/*
 * Reads and writes rows of reschedule_requests through the Jdbc helper, turning each row into a
 * RescheduleRequest with the private map method. Status is a plain string column. The finders and
 * the cancel methods match the exact literal 'Pending'. The update methods move rows to
 * 'Superseded', to 'Cancelled', or to any status the caller passes. cancelPendingForPatient issues
 * two separate updates in a fixed order.
 */
package com.renrora.repository;

import com.renrora.model.RescheduleRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Data-access for {@code reschedule_requests}.
 */
public class RescheduleRequestRepository {

    /**
     * SELECT * means map reads columns by name, so extra columns are ignored but renaming any
     * column it reads breaks mapping.
     */
    private static final String SELECT_COLUMNS =
        "SELECT * FROM reschedule_requests";

    /** Creates a new row. Returns the new id. */
    public UUID insert(RescheduleRequest r) {
        // The twelve columns must stay in the same order as the placeholders and the arguments
        // below; id comes back through RETURNING id.
        String sql = """
            INSERT INTO reschedule_requests (appointmentid, patientid, clinicid, source_requestid,
                                             proposed_doctorid, proposed_doctor_name,
                                             proposed_duration_minutes, proposed_date, proposed_time,
                                             reason, status, requested_by)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            RETURNING id
            """;
        // Status is taken from the record as given, so a row inserted with anything other than
        // 'Pending' is never returned by the pending finders.
        return Jdbc.insertReturningId(sql,
                                      r.appointmentId(), r.patientId(), r.clinicId(), r.sourceRequestId(),
                                      r.proposedDoctorId(), r.proposedDoctorName(),
                                      r.proposedDurationMinutes(), r.proposedDate(), r.proposedTime(),
                                      r.reason(), r.status(), r.requestedBy());
    }

    public Optional<RescheduleRequest> findById(UUID id) {
        return Jdbc.queryOne(SELECT_COLUMNS + " WHERE id = ?", this::map, id);
    }

    public Optional<RescheduleRequest> findPendingForAppointment(UUID appointmentId) {
        // Only rows whose status is exactly 'Pending' match; a differently cased value is not
        // found.
        String sql = SELECT_COLUMNS + " WHERE appointmentid = ? AND status = 'Pending'";
        return Jdbc.queryOne(sql, this::map, appointmentId);
    }

    public List<RescheduleRequest> findPendingByPatient(UUID patientId) {
        // Sorted by created_at, oldest first.
        String sql = SELECT_COLUMNS + " WHERE patientid = ? AND status = 'Pending' ORDER BY created_at";
        return Jdbc.query(sql, this::map, patientId);
    }

    /** Set the new status and stamp responded_at = now. */
    public void updateStatus(UUID requestId, String newStatus) {
        // responded_at uses the database clock via now(), and it is stamped on every call whatever
        // the new status is.
        Jdbc.update("UPDATE reschedule_requests SET status = ?, responded_at = now() WHERE id = ?",
                    newStatus, requestId);
    }

    /** Mark a row Superseded. */
    public void supersede(UUID requestId) {
        // Unlike updateStatus, this leaves responded_at untouched and applies to the row whatever
        // its current status.
        Jdbc.update("UPDATE reschedule_requests SET status = 'Superseded' WHERE id = ?", requestId);
    }

    /**
     * Cancel any pending reschedule request tied to the given appointment id.
     */
    public void cancelPendingForAppointment(UUID appointmentId) {
        // Only Pending rows change, and responded_at is not stamped; the method does not look at
        // how many rows matched.
        String sql = "UPDATE reschedule_requests SET status = 'Cancelled' " +
                     "WHERE appointmentid = ? AND status = 'Pending'";
        Jdbc.update(sql, appointmentId);
    }

    /**
     * Cancel any pending rows for the given patient, optionally flagging all
     * of the patient's rows as deboarded first.
     */
    public void cancelPendingForPatient(UUID patientId, boolean markDeboarded) {
        // The flag is set on every row of the patient whatever its status, before the pending ones
        // are cancelled.
        if (markDeboarded) {
            Jdbc.update("UPDATE reschedule_requests SET patient_deboarded = true WHERE patientid = ?",
                        patientId);
        }

        // Runs whether or not markDeboarded is set.
        Jdbc.update(
            "UPDATE reschedule_requests SET status = 'Cancelled' " +
            "WHERE patientid = ? AND status = 'Pending'",
            patientId);
    }

    /**
     * The Integer cast keeps a NULL duration as null, while getBoolean turns a NULL
     * patient_deboarded into false.
     */
    private RescheduleRequest map(ResultSet rs) throws SQLException {
        return new RescheduleRequest(
            (UUID) rs.getObject("id"),
            (UUID) rs.getObject("appointmentid"),
            (UUID) rs.getObject("patientid"),
            (UUID) rs.getObject("clinicid"),
            (UUID) rs.getObject("source_requestid"),
            (UUID) rs.getObject("proposed_doctorid"),
            rs.getString("proposed_doctor_name"),
            (Integer) rs.getObject("proposed_duration_minutes"),
            rs.getObject("proposed_date", LocalDate.class),
            rs.getObject("proposed_time", LocalTime.class),
            rs.getString("reason"),
            rs.getString("status"),
            (UUID) rs.getObject("requested_by"),
            rs.getObject("responded_at", OffsetDateTime.class),
            rs.getBoolean("patient_deboarded"),
            rs.getObject("created_at", OffsetDateTime.class)
        );
    }
}
