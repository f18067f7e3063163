/*
 * Records a doctor's request to a patient for documents. The doctor's and patient's names are
 * copied into the row when it is inserted. A request starts with the status given at insert and
 * changes through updateStatus or through the bulk cancel for one patient. Every finder shares one
 * SELECT prefix and map.
 */
package com.renrora.repository;

import com.renrora.model.DocumentRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class DocumentRequestRepository {
    /**
     * Each finder appends a clause that starts with a space, so the joined SQL stays valid.
     */
    private static final String SELECT_COLUMNS = "SELECT * FROM document_requests";

    public UUID insert(DocumentRequest request) {
        String sql = """
                INSERT INTO document_requests (doctorid, doctor_name, patientid, patient_name, message, status)
                VALUES (?, ?, ?, ?, ?, ?)
                RETURNING id
                """;
        return Jdbc.insertReturningId(sql,
                request.doctorId(), request.doctorName(), request.patientId(),
                request.patientName(), request.message(), request.status());
    }

    public Optional<DocumentRequest> findById(UUID id) {
        return Jdbc.queryOne(SELECT_COLUMNS + " WHERE id = ?", this::map, id);
    }

    public List<DocumentRequest> findByPatient(UUID patientId) {
        return Jdbc.query(SELECT_COLUMNS + " WHERE patientid = ? ORDER BY created_at DESC", this::map, patientId);
    }

    /**
     * Sorted oldest first, unlike findByPatient and findByDoctor, which put the newest first.
     */
    public List<DocumentRequest> findPendingByPatient(UUID patientId) {
        String sql = SELECT_COLUMNS + " WHERE patientid = ? AND status = 'Pending' ORDER BY created_at";
        return Jdbc.query(sql, this::map, patientId);
    }

    public List<DocumentRequest> findByDoctor(UUID doctorId) {
        return Jdbc.query(SELECT_COLUMNS + " WHERE doctorid = ? ORDER BY created_at DESC", this::map, doctorId);
    }

    public long countPendingByDoctor(UUID doctorId) {
        String sql = "SELECT count(*) AS total FROM document_requests WHERE doctorid = ? AND status = 'Pending'";
        // orElse(0L) gives 0 when no row comes back.
        return Jdbc.queryOne(sql, rs -> rs.getLong("total"), doctorId).orElse(0L);
    }

    public void updateStatus(UUID requestId, String status) {
        Jdbc.update("UPDATE document_requests SET status = ? WHERE id = ?", status, requestId);
    }

    /**
     * The flag goes on all of the patient's requests whatever their status, and only 'Pending'
     * ones are then cancelled. A patient with one Pending and one other request gets both flagged,
     * and only the first becomes 'Cancelled'. The two updates are separate statements with no
     * transaction here.
     */
    public void cancelPendingForPatient(UUID patientId, boolean markDeboarded) {
        if (markDeboarded) {
            Jdbc.update("UPDATE document_requests SET patient_deboarded = true WHERE patientid = ?", patientId);
        }
        Jdbc.update("UPDATE document_requests SET status = 'Cancelled' WHERE patientid = ? AND status = 'Pending'",
                patientId);
    }

    private DocumentRequest map(ResultSet rs) throws SQLException {
        return new DocumentRequest(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("doctorid"),
                rs.getString("doctor_name"),
                (UUID) rs.getObject("patientid"),
                rs.getString("patient_name"),
                rs.getString("message"),
                rs.getString("status"),
                rs.getBoolean("patient_deboarded"),
                rs.getObject("created_at", OffsetDateTime.class)
        );
    }
}
