/*
 * Keeps per-patient document metadata: name, type, a display size label and a source path. The
 * contents themselves are not stored here. Rows are removed with a hard delete rather than marked
 * by status.
 */
package com.renrora.repository;

import com.renrora.model.DocumentRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class DocumentRepository {
    public UUID insert(DocumentRecord document) {
        String sql = """
                INSERT INTO documents (patientid, name, type, size_label, source_path, uploaded_at)
                VALUES (?, ?, ?, ?, ?, ?)
                RETURNING id
                """;
        // uploadedAt comes from the caller as a date, while created_at is set by the table.
        return Jdbc.insertReturningId(sql,
                document.patientId(), document.name(), document.type(),
                document.sizeLabel(), document.sourcePath(), document.uploadedAt());
    }

    public Optional<DocumentRecord> findById(UUID id) {
        return Jdbc.queryOne("SELECT * FROM documents WHERE id = ?", this::map, id);
    }

    /**
     * Sorted newest first by created_at, the insert time, not by uploaded_at.
     */
    public List<DocumentRecord> findByPatient(UUID patientId) {
        return Jdbc.query("SELECT * FROM documents WHERE patientid = ? ORDER BY created_at DESC",
                this::map, patientId);
    }

    /**
     * Removes only the row; nothing in this method touches the file named by source_path.
     */
    public void delete(UUID documentId) {
        Jdbc.update("DELETE FROM documents WHERE id = ?", documentId);
    }

    private DocumentRecord map(ResultSet rs) throws SQLException {
        return new DocumentRecord(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("patientid"),
                rs.getString("name"),
                rs.getString("type"),
                rs.getString("size_label"),
                rs.getString("source_path"),
                rs.getObject("uploaded_at", LocalDate.class),
                rs.getObject("created_at", OffsetDateTime.class)
        );
    }
}
