/*
 * Reads and writes rows of the appointments table through the Jdbc helper. Each method builds one
 * SQL string with positional placeholders and passes its values in the order those placeholders
 * appear. All row reads share SELECT_COLUMNS and the map method, which turns one result row into
 * an Appointment. Most reads drop Cancelled rows, and the doctor and clinic day views also hide
 * rows flagged patient_deboarded. The count and conflict checks reduce a count(*) to a number or
 * boolean, while the writes change status, cancellation fields, the reschedule flag or the slot
 * itself.
 */
package com.renrora.repository;

import com.renrora.model.Appointment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class AppointmentRepository {

    /**
     * Because this selects every column, map reads columns by name, and each name it asks for must
     * exist in the table.
     */
    private static final String SELECT_COLUMNS = "SELECT * FROM appointments";

    public UUID insert(Appointment appointment) {
        String sql = """
                INSERT INTO appointments (patientid, patient_name, mrn, doctorid, doctor_name, clinicid,
                                           clinic_name, request_id, appt_date, appt_time, duration_minutes,
                                           reason, type, status)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                RETURNING id
                """;
        // The fourteen values must follow the fourteen columns in the INSERT list one for one; the
        // id is not passed but generated by the database and handed back through RETURNING id.
        return Jdbc.insertReturningId(sql, appointment.patientId(), appointment.patientName(), appointment.mrn(),
                appointment.doctorId(), appointment.doctorName(), appointment.clinicId(), appointment.clinicName(),
                appointment.requestId(), appointment.apptDate(), appointment.apptTime(),
                appointment.durationMinutes(), appointment.reason(), appointment.type(), appointment.status());
    }

    public Optional<Appointment> findById(UUID id) {
        // Gives an empty Optional when no row has this id.
        return Jdbc.queryOne(SELECT_COLUMNS + " WHERE id = ?", this::map, id);
    }

    public List<Appointment> findByDoctorAndDate(UUID doctorId, LocalDate date) {
        // The date is fixed, so ordering by appt_time alone gives the doctor's day in time order,
        // leaving out Cancelled rows and deboarded patients.
        String sql = SELECT_COLUMNS + " WHERE doctorid = ? AND appt_date = ? AND status <> 'Cancelled' "
                + "AND NOT patient_deboarded ORDER BY appt_time";
        return Jdbc.query(sql, this::map, doctorId, date);
    }

    public List<Appointment> findUpcomingByDoctor(UUID doctorId, LocalDate fromDate) {
        String sql = SELECT_COLUMNS + " WHERE doctorid = ? AND appt_date >= ? AND status <> 'Cancelled' "
                + "AND NOT patient_deboarded ORDER BY appt_date, appt_time";
        return Jdbc.query(sql, this::map, doctorId, fromDate);
    }

    public List<Appointment> findByPatient(UUID patientId) {
        // Unlike the doctor queries, this keeps past dates and deboarded rows; only Cancelled is
        // dropped.
        String sql = SELECT_COLUMNS + " WHERE patientid = ? AND status <> 'Cancelled' ORDER BY appt_date, appt_time";
        return Jdbc.query(sql, this::map, patientId);
    }

    public List<Appointment> findUpcomingByPatient(UUID patientId, LocalDate fromDate) {
        // Completed and No-show are also left out here, so only visits still to happen from
        // fromDate on are returned.
        String sql = SELECT_COLUMNS + " WHERE patientid = ? AND appt_date >= ? "
                + "AND status NOT IN ('Cancelled', 'Completed', 'No-show') ORDER BY appt_date, appt_time";
        return Jdbc.query(sql, this::map, patientId, fromDate);
    }

    public List<Appointment> findByClinicAndDate(UUID clinicId, LocalDate date) {
        // Cancelled rows stay in this list, while countTodayForClinic leaves them out, so the list
        // can be longer than that count.
        String sql = SELECT_COLUMNS + " WHERE clinicid = ? AND appt_date = ? AND NOT patient_deboarded ORDER BY appt_time";
        return Jdbc.query(sql, this::map, clinicId, date);
    }

    public long countTodayForClinic(UUID clinicId, LocalDate date) {
        // count(*) always yields one row, so the 0L fallback applies only if queryOne gives back
        // nothing.
        return Jdbc.queryOne("SELECT count(*) AS total FROM appointments WHERE clinicid = ? AND appt_date = ? "
                + "AND status <> 'Cancelled' AND NOT patient_deboarded", rs -> rs.getLong("total"), clinicId, date)
                .orElse(0L);
    }

    /** Counts non-cancelled appointments in a clinic on a date, optionally excluding one appointment. */
    public long countForClinicOnDate(UUID clinicId, LocalDate date, UUID excludeAppointmentId) {
        // excludeAppointmentId is bound twice, once per ?::uuid; the cast gives a null parameter a
        // type, and when it is null the first test is true so no row is excluded. Deboarded rows
        // are counted here, unlike countTodayForClinic.
        return Jdbc.queryOne("SELECT count(*) AS total FROM appointments WHERE clinicid = ? AND appt_date = ? "
                        + "AND status <> 'Cancelled' AND (?::uuid IS NULL OR id <> ?::uuid)",
                rs -> rs.getLong("total"), clinicId, date, excludeAppointmentId, excludeAppointmentId)
                .orElse(0L);
    }

    /** Non-cancelled visits of the patient at a clinic, newest first. */
    public List<Appointment> findVisitHistory(UUID patientId, UUID clinicId) {
        return Jdbc.query(SELECT_COLUMNS + " WHERE patientid = ? AND clinicid = ? AND status <> 'Cancelled' "
                + "ORDER BY appt_date DESC, appt_time DESC", this::map, patientId, clinicId);
    }

    /** True if the doctor has ever had a non-cancelled appointment with this patient. */
    public boolean hasCareRelationship(UUID doctorId, UUID patientId) {
        // Any status but Cancelled counts, including No-show and past visits, so one such row at
        // any date makes this true.
        return Jdbc.queryOne("SELECT count(*) AS total FROM appointments WHERE doctorid = ? AND patientid = ? "
                + "AND status <> 'Cancelled'", rs -> rs.getLong("total"), doctorId, patientId).orElse(0L) > 0;
    }

    /** Appointments of this patient with this doctor that are in consultation or completed, newest first. */
    public List<Appointment> findEligibleEncounters(UUID patientId, UUID doctorId) {
        // Only these two statuses qualify, so Scheduled and No-show visits never appear.
        return Jdbc.query(SELECT_COLUMNS + " WHERE patientid = ? AND doctorid = ? "
                + "AND status IN ('In Consultation', 'Completed') ORDER BY appt_date DESC, appt_time DESC",
                this::map, patientId, doctorId);
    }

    /** True if the doctor has a non-cancelled appointment overlapping the given time window. */
    public boolean hasDoctorConflict(UUID doctorId, LocalDate date, LocalTime start, LocalTime end,
                                     UUID excludeAppointmentId) {
        // Two windows overlap when the stored start is before the new end and the stored end is
        // after the new start, so touching windows pass. Example: a stored 10:00 slot of 30
        // minutes ends at 10:30; a new 10:30 to 11:00 window gives 10:00 < 11:00 but not 10:30 >
        // 10:30, so no conflict, while 10:15 to 10:45 conflicts. The stored end comes from
        // duration_minutes joined with ' minutes', such as '30 minutes', cast to an interval.
        String sql = """
                SELECT count(*) AS total FROM appointments
                WHERE doctorid = ? AND appt_date = ? AND status <> 'Cancelled'
                  AND (?::uuid IS NULL OR id <> ?::uuid)
                  AND appt_time < ? AND (appt_time + (duration_minutes || ' minutes')::interval) > ?
                """;
        // end is bound before start because the appt_time < ? placeholder comes first in the query
        // text.
        return Jdbc.queryOne(sql, rs -> rs.getLong("total"), doctorId, date, excludeAppointmentId,
                excludeAppointmentId, end, start).orElse(0L) > 0;
    }

    /** True if the patient already has an appointment (not cancelled or no-show) overlapping the given time window. */
    public boolean hasPatientConflict(UUID patientId, LocalDate date, LocalTime start, LocalTime end,
                                      UUID excludeAppointmentId) {
        // Unlike the doctor check, No-show rows are ignored here too, so a patient can book over a
        // slot they missed.
        String sql = """
                SELECT count(*) AS total FROM appointments
                WHERE patientid = ? AND appt_date = ? AND status NOT IN ('Cancelled', 'No-show')
                  AND (?::uuid IS NULL OR id <> ?::uuid)
                  AND appt_time < ? AND (appt_time + (duration_minutes || ' minutes')::interval) > ?
                """;
        return Jdbc.queryOne(sql, rs -> rs.getLong("total"), patientId, date, excludeAppointmentId,
                excludeAppointmentId, end, start).orElse(0L) > 0;
    }

    public void updateStatus(UUID appointmentId, String status) {
        // The given status is written as is, with no check of the current one.
        Jdbc.update("UPDATE appointments SET status = ? WHERE id = ?", status, appointmentId);
    }

    public void cancel(UUID appointmentId, String reason, String note, UUID cancelledBy) {
        // Clearing reschedule_status drops any pending reschedule, and cancelled_at takes the
        // database clock, not the caller's.
        String sql = """
                UPDATE appointments SET status = 'Cancelled', cancel_reason = ?, cancel_note = ?,
                       cancelled_at = now(), cancelled_by = ?, reschedule_status = NULL
                WHERE id = ?
                """;
        Jdbc.update(sql, reason, note, cancelledBy, appointmentId);
    }

    /**
     * Optionally marks all of the patient's appointments as deboarded, then cancels the
     * active ones from the given date on with reschedule_status NULL
     * (Completed and No-show rows are kept).
     */
    public void cascadeForPatientStatusChange(UUID patientId, LocalDate fromDate, String cancelReason,
                                              UUID actorId, boolean markDeboarded) {
        if (markDeboarded) {
            // This flag goes on every row of the patient, whatever its date or status, so past
            // visits drop out of the doctor and clinic day views as well.
            Jdbc.update("UPDATE appointments SET patient_deboarded = true WHERE patientid = ?", patientId);
        }
        // Runs as a separate statement after the optional flag update; cancel_note is not set
        // here, unlike in cancel.
        String sql = """
                UPDATE appointments
                SET status = 'Cancelled', cancel_reason = ?, cancelled_at = now(), cancelled_by = ?,
                    reschedule_status = NULL
                WHERE patientid = ? AND appt_date >= ? AND status NOT IN ('Cancelled', 'Completed', 'No-show')
                """;
        Jdbc.update(sql, cancelReason, actorId, patientId, fromDate);
    }

    /** Marks an appointment as awaiting reschedule. */
    public void markReschedulePending(UUID appointmentId) {
        // Only the flag changes; applyReschedule and cancel both set it back to NULL.
        Jdbc.update("UPDATE appointments SET reschedule_status = 'Pending' WHERE id = ?", appointmentId);
    }

    /** Clears the pending reschedule flag. */
    public void clearReschedulePending(UUID appointmentId) {
        Jdbc.update("UPDATE appointments SET reschedule_status = NULL WHERE id = ?", appointmentId);
    }

    /** Moves the appointment to a new date and time and sets it back to Scheduled; null doctor or duration keep the current values. */
    public void applyReschedule(UUID appointmentId, LocalDate newDate, LocalTime newTime,
                                UUID newDoctorId, String newDoctorName, Integer newDurationMinutes) {
        // COALESCE keeps the stored doctor, doctor name or duration wherever the matching argument
        // is null, each on its own, while date and time are always written as passed. Status goes
        // back to Scheduled whatever it was before.
        String sql = """
                UPDATE appointments
                SET appt_date = ?, appt_time = ?, reschedule_status = NULL, status = 'Scheduled',
                    doctorid = COALESCE(?, doctorid), doctor_name = COALESCE(?, doctor_name),
                    duration_minutes = COALESCE(?, duration_minutes)
                WHERE id = ?
                """;
        Jdbc.update(sql, newDate, newTime, newDoctorId, newDoctorName, newDurationMinutes, appointmentId);
    }

    /**
     * Every uuid column is cast from getObject, and a null stays null; getInt gives 0 for a null
     * duration and getBoolean gives false for a null flag.
     */
    private Appointment map(ResultSet rs) throws SQLException {
        return new Appointment(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("patientid"),
                rs.getString("patient_name"), rs.getString("mrn"),
                (UUID) rs.getObject("doctorid"), rs.getString("doctor_name"),
                (UUID) rs.getObject("clinicid"), rs.getString("clinic_name"),
                (UUID) rs.getObject("request_id"),
                rs.getObject("appt_date", LocalDate.class),
                rs.getObject("appt_time", LocalTime.class),
                rs.getInt("duration_minutes"), rs.getString("reason"), rs.getString("type"),
                rs.getString("status"), rs.getString("reschedule_status"),
                rs.getString("cancel_reason"), rs.getString("cancel_note"),
                rs.getObject("cancelled_at", OffsetDateTime.class),
                (UUID) rs.getObject("cancelled_by"),
                rs.getBoolean("patient_deboarded"),
                rs.getObject("created_at", OffsetDateTime.class));
    }
}
