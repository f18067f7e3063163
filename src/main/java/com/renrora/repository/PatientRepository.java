/*
 * Stores patients and answers questions about clinic links. A clinic link exists only through rows
 * in appointments or appointment_requests. search, findClinicIds and belongsToClinic all read
 * those two tables rather than a link table of their own. deboard sets the status to 'Deboarded'
 * with audit columns, and search then always excludes that status. Every row read is turned into a
 * Patient by map.
 */
package com.renrora.repository;

import com.renrora.model.Patient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Persistence for patients. Includes the boarding/deboarding state and the
 * clinic-association lookups.
 */
public class PatientRepository {

    /**
     * The SQL returns the generated id so that insertReturningId can read it.
     */
    public UUID insert(Patient p) {
        return Jdbc.insertReturningId("""
                INSERT INTO patients (name, mrn, dob, phone, allergies, alerts, status)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                RETURNING id
                """,
                p.name(), p.mrn(), p.dob(), p.phone(), p.allergies(), p.alerts(), p.status());
    }

    /**
     * Empty when no row has this id.
     */
    public Optional<Patient> findById(UUID id) {
        return Jdbc.queryOne("SELECT * FROM patients WHERE id = ?", this::map, id);
    }

    /**
     * Search non-deboarded patients. When {@code clinicId} is given, only patients
     * that have at least one appointment or request with that clinic qualify.
     *
     * @param clinicId may be {@code null} to search across all clinics.
     * @param status   {@code "all"} or an exact status value to match.
     * @param search   case-insensitive substring matched against name/MRN/phone.
     */
    public List<Patient> search(UUID clinicId, String status, String search) {
        // The union yields one row per distinct patient-clinic pair, and DISTINCT folds these back
        // to one row per patient. Because the join is LEFT, a null clinicId also lets through
        // patients who have no appointment or request. Each filter switches itself off on a
        // sentinel value: a null clinic, status 'all', or an empty search.
        String sql = """
                SELECT DISTINCT p.* FROM patients p
                LEFT JOIN (
                    SELECT patientid, clinicid FROM appointments
                    UNION
                    SELECT patientid, clinicid FROM appointment_requests
                ) pc ON pc.patientid = p.id
                WHERE p.status <> 'Deboarded'
                  AND (?::uuid IS NULL OR pc.clinicid = ?::uuid)
                  AND (? = 'all' OR p.status = ?)
                  AND (? = '' OR lower(p.name) LIKE ? OR lower(p.mrn) LIKE ? OR lower(p.phone) LIKE ?)
                ORDER BY p.name
                """;
        // Example: search "Ann" becomes "%ann%" and matches the lowercased name, MRN or phone. A
        // NULL column simply fails its own LIKE, and the other columns can still match.
        String like = "%" + search.toLowerCase() + "%";
        // Each filter value is bound twice because each one fills two placeholders: the sentinel
        // test and the comparison. The order must follow the SQL.
        return Jdbc.query(sql, this::map,
                clinicId, clinicId,
                status, status,
                search.toLowerCase(), like, like, like);
    }

    /**
     * All three fields are overwritten, so a null argument stores NULL.
     */
    public void updateProfile(UUID patientId, LocalDate dob, String phone, String allergies) {
        Jdbc.update(
                "UPDATE patients SET dob = ?, phone = ?, allergies = ? WHERE id = ?",
                dob, phone, allergies, patientId);
    }

    /**
     * Setting the status to 'Deboarded' here does not fill the deboard audit columns.
     */
    public void updateStatus(UUID patientId, String status) {
        Jdbc.update("UPDATE patients SET status = ? WHERE id = ?", status, patientId);
    }

    /**
     * deboarded_at comes from the database clock through now(), not from the application.
     */
    public void deboard(UUID patientId, UUID adminId, String reason) {
        Jdbc.update("""
                UPDATE patients
                SET status = 'Deboarded', deboarded_at = now(), deboarded_by = ?, deboard_reason = ?
                WHERE id = ?
                """, adminId, reason, patientId);
    }

    public void associateClinic(UUID patientId, UUID clinicId) {
        // No-op: association is implicit via an appointment or request row.
    }

    /**
     * UNION removes duplicates across both tables, so each clinic id appears once.
     */
    public List<UUID> findClinicIds(UUID patientId) {
        return Jdbc.query("""
                SELECT DISTINCT clinicid FROM appointments WHERE patientid = ?
                UNION
                SELECT DISTINCT clinicid FROM appointment_requests WHERE patientid = ?
                """,
                (ResultSet rs) -> (UUID) rs.getObject("clinicid"),
                patientId, patientId);
    }

    /**
     * UNION ALL counts every matching row, and only whether the total is above zero matters.
     * count(*) always returns one row, so the orElse(0L) default is only a fallback.
     */
    public boolean belongsToClinic(UUID patientId, UUID clinicId) {
        return Jdbc.queryOne(
                """
                SELECT count(*) AS total FROM (
                    SELECT patientid, clinicid FROM appointments WHERE patientid = ? AND clinicid = ?
                    UNION ALL
                    SELECT patientid, clinicid FROM appointment_requests WHERE patientid = ? AND clinicid = ?
                ) t
                """,
                rs -> rs.getLong("total"),
                patientId, clinicId, patientId, clinicId).orElse(0L) > 0;
    }

    /**
     * Dates and timestamps are read through getObject with a java.time class rather than converted
     * from java.sql types.
     */
    private Patient map(ResultSet rs) throws SQLException {
        return new Patient(
                (UUID) rs.getObject("id"),
                rs.getString("name"),
                rs.getString("mrn"),
                rs.getObject("dob", LocalDate.class),
                rs.getString("phone"),
                rs.getString("allergies"),
                rs.getString("alerts"),
                rs.getString("status"),
                rs.getObject("deboarded_at", OffsetDateTime.class),
                (UUID) rs.getObject("deboarded_by"),
                rs.getString("deboard_reason"),
                rs.getObject("created_at", OffsetDateTime.class));
    }
}
