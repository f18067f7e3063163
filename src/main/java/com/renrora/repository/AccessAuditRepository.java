/*
 * Writes and reads access_audit rows through the Jdbc helper: insert stores which doctor touched
 * which document under which grant, findByPatient lists one patient's rows newest first, and map
 * turns each result row into an AccessAudit.
 */
package com.renrora.repository;

import com.renrora.model.AccessAudit;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

public class AccessAuditRepository {

    public void insert(
            UUID patientId, UUID doctorId, String doctorName, UUID documentId, UUID grantId, String action) {
        // Only six columns are written; id and created_at, which map reads back, are not set here.
        String sql = """
                INSERT INTO access_audit (patientid, doctorid, doctor_name, documentid, grantid, action)
                VALUES (?, ?, ?, ?, ?, ?)
                """;
        // Arguments bind in order to the six placeholders, so their order must match the column
        // list.
        Jdbc.update(sql, patientId, doctorId, doctorName, documentId, grantId, action);
    }

    public List<AccessAudit> findByPatient(UUID patientId) {
        String sql = "SELECT * FROM access_audit WHERE patientid = ? ORDER BY created_at DESC";
        return Jdbc.query(sql, this::map, patientId);
    }

    /**
     * Columns are read by name; the UUID casts rely on the driver returning UUID objects for these
     * columns.
     */
    private AccessAudit map(ResultSet rs) throws SQLException {
        return new AccessAudit(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("patientid"),
                (UUID) rs.getObject("doctorid"),
                rs.getString("doctor_name"),
                (UUID) rs.getObject("documentid"),
                (UUID) rs.getObject("grantid"),
                rs.getString("action"),
                rs.getObject("created_at", OffsetDateTime.class));
    }
}
