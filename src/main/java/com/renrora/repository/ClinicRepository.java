/*
 * Reads and writes the clinics table through the Jdbc helper, and the private map method turns
 * each row into a Clinic. Offboarding keeps the row: it sets status 'Deboarded' and a timestamp.
 * search then hides that clinic, while findById and findByCode still return it. Name checks ignore
 * case by lower-casing both sides, findByCode upper-cases both sides, and existsByCode compares
 * codes exactly.
 */
package com.renrora.repository;

import com.renrora.model.Clinic;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class ClinicRepository {
    /**
     * The database generates the id and hands it back through RETURNING id, so any id on the
     * passed Clinic is ignored; offboarded_at and created_at are left to the table.
     */
    public UUID insert(Clinic clinic) {
        String sql = """
                INSERT INTO clinics (name, specialty, address, code, status, staff_count)
                VALUES (?, ?, ?, ?, ?, ?)
                RETURNING id
                """;
        return Jdbc.insertReturningId(sql,
                clinic.name(), clinic.specialty(), clinic.address(), clinic.code(), clinic.status(), clinic.staffCount());
    }

    public Optional<Clinic> findById(UUID id) {
        return Jdbc.queryOne("SELECT * FROM clinics WHERE id = ?", this::map, id);
    }

    public Optional<Clinic> findByCode(String code) {
        // Upper-casing both sides makes the match ignore case, so "ab12" finds a stored "AB12".
        return Jdbc.queryOne("SELECT * FROM clinics WHERE upper(code) = upper(?)", this::map, code);
    }

    public boolean existsByName(String name) {
        String sql = "SELECT count(*) AS total FROM clinics WHERE lower(name) = lower(?)";
        // orElse(0L) covers the case where no row comes back, so the answer is false rather than
        // an exception.
        return Jdbc.queryOne(sql, rs -> rs.getLong("total"), name).orElse(0L) > 0;
    }

    public boolean existsByCode(String code) {
        // Unlike findByCode this compares exactly, so "ab12" against a stored "AB12" counts 0 and
        // returns false.
        String sql = "SELECT count(*) AS total FROM clinics WHERE code = ?";
        return Jdbc.queryOne(sql, rs -> rs.getLong("total"), code).orElse(0L) > 0;
    }

    /**
     * A statusFilter of "all" turns off the status test, and an empty searchTerm turns off the
     * text test; searchTerm must not be null because toLowerCase is called on it. Placeholders
     * bind in order: statusFilter twice, then the lowered term, then the pattern for name and for
     * code. For example "Active" with "Nor" gives "%nor%", which matches a clinic named "North
     * Clinic".
     */
    public List<Clinic> search(String statusFilter, String searchTerm) {
        String sql = """
                SELECT * FROM clinics
                WHERE status <> 'Deboarded'
                  AND (? = 'all' OR status = ?)
                  AND (? = '' OR lower(name) LIKE ? OR lower(code) LIKE ?)
                ORDER BY name
                """;
        String like = "%" + searchTerm.toLowerCase() + "%";
        return Jdbc.query(sql, this::map, statusFilter, statusFilter, searchTerm.toLowerCase(), like, like);
    }

    public void incrementStaffCount(UUID clinicId) {
        // The increment happens inside the UPDATE, not as a read in Java followed by a write.
        Jdbc.update("UPDATE clinics SET staff_count = staff_count + 1 WHERE id = ?", clinicId);
    }
    /**
     * Uses the database clock through now(), and does not touch the clinic's doctors or patients.
     */
    public void offboard(UUID clinicId) {
        String sql = "UPDATE clinics SET status = 'Deboarded', offboarded_at = now() WHERE id = ?";
        Jdbc.update(sql, clinicId);
    }

    /**
     * Only the exact status 'Active' counts, so deboarded clinics and any other status are left
     * out.
     */
    public long countActive() {
        return Jdbc.queryOne("SELECT count(*) AS total FROM clinics WHERE status = 'Active'",
                rs -> rs.getLong("total")).orElse(0L);
    }

    /**
     * UNION merges the patient and clinic pairs from appointments and appointment_requests and
     * drops duplicates, and DISTINCT counts each patient once. A patient with two appointments and
     * one request at the clinic adds 1, and deboarded patients add 0.
     */
    public long countLinkedPatients(UUID clinicId) {
        String sql = """
                SELECT count(DISTINCT a.patientid) AS total
                FROM (
                    SELECT patientid, clinicid FROM appointments
                    UNION
                    SELECT patientid, clinicid FROM appointment_requests
                ) a
                JOIN patients p ON p.id = a.patientid
                WHERE a.clinicid = ? AND p.status <> 'Deboarded'
                """;
        return Jdbc.queryOne(sql, rs -> rs.getLong("total"), clinicId).orElse(0L);
    }

    /**
     * getObject returns null for a SQL NULL, so offboardedAt is null whenever that column is
     * unset.
     */
    private Clinic map(ResultSet rs) throws SQLException {
        return new Clinic(
                (UUID) rs.getObject("id"),
                rs.getString("name"),
                rs.getString("specialty"),
                rs.getString("address"),
                rs.getString("code"),
                rs.getString("status"),
                rs.getInt("staff_count"),
                rs.getObject("offboarded_at", OffsetDateTime.class),
                rs.getObject("created_at", OffsetDateTime.class)
        );
    }
}
