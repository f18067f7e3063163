/*
 * Stores visit notes and reads them back per patient over JDBC, through the shared Jdbc helper.
 * insert writes one row and returns the id the database generates, and findByPatient maps each
 * matching row to a VisitNote with map.
 */
package com.renrora.repository;

import com.renrora.model.VisitNote;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

public class VisitNoteRepository {

    public UUID insert(VisitNote note) {
        String sql = """
                INSERT INTO visit_notes (patientid, appointmentid, doctorid, clinicid, author, note_text,
                                          note_date, note_time)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                RETURNING id
                """;
        // The arguments follow the order of the column list above, so a column added there needs
        // its value added here at the same position.
        return Jdbc.insertReturningId(sql, note.patientId(), note.appointmentId(), note.doctorId(),
                note.clinicId(), note.author(), note.noteText(), note.noteDate(), note.noteTime());
    }

    public List<VisitNote> findByPatient(UUID patientId) {
        // Notes come back newest first: by date, then by time within the same date.
        String sql = "SELECT * FROM visit_notes WHERE patientid = ? ORDER BY note_date DESC, note_time DESC";
        return Jdbc.query(sql, this::map, patientId);
    }

    /**
     * Reads columns by name, so the SELECT must return id and created_at as well as the inserted
     * columns.
     */
    private VisitNote map(ResultSet rs) throws SQLException {
        return new VisitNote((UUID) rs.getObject("id"),
                (UUID) rs.getObject("patientid"),
                (UUID) rs.getObject("appointmentid"),
                (UUID) rs.getObject("doctorid"),
                (UUID) rs.getObject("clinicid"),
                rs.getString("author"),
                rs.getString("note_text"),
                rs.getObject("note_date", LocalDate.class),
                rs.getObject("note_time", LocalTime.class),
                rs.getObject("created_at", OffsetDateTime.class));
    }
}
