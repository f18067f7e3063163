/*
 * Stores and reads patient-to-doctor access grants, each tied to a set of documents through a link
 * table. Creation runs on one connection in a manual transaction, so a grant row and its document
 * links commit or roll back together, while reads go through the Jdbc helper. Each read maps the
 * grant row with an empty document list, then runs one more query per grant to fill in its linked
 * document ids. A grant counts as active when expires_at is null or later than the database's
 * now().
 */
package com.renrora.repository;

import com.renrora.config.ConnectionManager;
import com.renrora.exception.DataAccessException;
import com.renrora.model.AccessGrant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * CRUD against {@code access_grants} and {@code access_grant_documents}.
 *
 *  - {@link #hasActiveAccess} is true only if the grant covers this doc and
 *    has not expired.
 *  - Get-by-role queries filter to active grants only.
 *  - {@link #delete} does a hard delete.
 */
public class AccessGrantRepository {

    /**
     * Insert a grant and its document links atomically. Returns the new grant id.
     */
    public UUID insert(UUID patientId, UUID doctorId, String doctorName, String duration,
                       OffsetDateTime expiresAt, List<UUID> documentIds) {
        try (Connection c = ConnectionManager.open()) {
            // Auto-commit is off so the grant insert and the link batch form one transaction; if
            // either throws SQLException, the catch below rolls both back and wraps the cause.
            c.setAutoCommit(false);
            try {
                UUID grantId = insertGrant(c, patientId, doctorId, doctorName, duration, expiresAt);
                linkDocuments(c, grantId, documentIds);
                c.commit();
                return grantId;
            } catch (SQLException e) {
                c.rollback();
                throw new DataAccessException("Failed to create access grant", e);
            }
        } catch (SQLException e) {
            // Reached when opening the connection fails, or when rollback or closing throws, since
            // those SQLExceptions escape the inner catch.
            throw new DataAccessException("Failed to open connection for access grant", e);
        }
    }

    private UUID insertGrant(Connection c, UUID patientId, UUID doctorId, String doctorName,
                             String duration, OffsetDateTime expiresAt) throws SQLException {
        String sql = """
                INSERT INTO access_grants (patientid, doctorid, doctor_name, duration, expires_at)
                VALUES (?, ?, ?, ?, ?) RETURNING id
                """;
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, patientId);
            ps.setObject(2, doctorId);
            ps.setString(3, doctorName);
            ps.setString(4, duration);
            ps.setObject(5, expiresAt);
            // RETURNING id makes the insert produce a one-row result, so it runs through
            // executeQuery and the generated key is read from that row.
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return (UUID) rs.getObject("id");
            }
        }
    }

    private void linkDocuments(Connection c, UUID grantId, List<UUID> documentIds) throws SQLException {
        String sql = "INSERT INTO access_grant_documents (grantid, documentid) VALUES (?, ?)";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // One prepared statement is reused for all ids; each id adds one batch entry, and
            // every entry is sent in a single executeBatch call.
            for (UUID docId : documentIds) {
                ps.setObject(1, grantId);
                ps.setObject(2, docId);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    public Optional<AccessGrant> findById(UUID id) {
        return Jdbc.queryOne("SELECT * FROM access_grants WHERE id = ?", this::mapWithoutDocs, id)
                .map(this::withDocumentIds);
    }

    public List<AccessGrant> findActiveByPatient(UUID patientId) {
        return Jdbc.query(
                "SELECT * FROM access_grants WHERE patientid = ? AND (expires_at IS NULL OR expires_at > now())",
                this::mapWithoutDocs, patientId)
                .stream().map(this::withDocumentIds).toList();
    }

    public List<AccessGrant> findActiveByDoctor(UUID doctorId) {
        return Jdbc.query(
                "SELECT * FROM access_grants WHERE doctorid = ? AND (expires_at IS NULL OR expires_at > now())",
                this::mapWithoutDocs, doctorId)
                .stream().map(this::withDocumentIds).toList();
    }

    /**
     * Counts link rows matching doctor, patient and document on an unexpired grant; two unexpired
     * grants covering the same document give 2, still just true, and an absent result defaults to
     * 0, giving false.
     */
    public boolean hasActiveAccess(UUID doctorId, UUID patientId, UUID documentId) {
        return Jdbc.queryOne("""
                SELECT count(*) AS total FROM access_grants g
                JOIN access_grant_documents d ON d.grantid = g.id
                WHERE g.doctorid = ? AND g.patientid = ? AND d.documentid = ?
                  AND (g.expires_at IS NULL OR g.expires_at > now())
                """, rs -> rs.getLong("total"), doctorId, patientId, documentId).orElse(0L) > 0;
    }

    public void delete(UUID id) {
        Jdbc.update("DELETE FROM access_grants WHERE id = ?", id);
    }

    /** On Document deletion: drop its links and any grants left without documents. */
    public void unlinkDocumentEverywhere(UUID docId) {
        Jdbc.update("DELETE FROM access_grant_documents WHERE documentid = ?", docId);
        // Must run after the link delete: a grant whose only document was docId then has no link
        // rows and is removed, while grants still linked to other documents stay.
        Jdbc.update("DELETE FROM access_grants WHERE id NOT IN (SELECT grantid FROM access_grant_documents)");
    }

    /**
     * Builds a new record rather than changing g, copying its fields and swapping in the ids read
     * for g's id; a grant with no links gets an empty list.
     */
    private AccessGrant withDocumentIds(AccessGrant g) {
        List<UUID> docs = Jdbc.query(
                "SELECT documentid FROM access_grant_documents WHERE grantid = ?",
                rs -> (UUID) rs.getObject("documentid"), g.id());
        return new AccessGrant(g.id(), g.patientId(), g.doctorId(), g.doctorName(),
                g.duration(), g.createdAt(), g.expiresAt(), docs);
    }

    /**
     * A null expires_at stays null here, which the active queries treat as never expiring.
     */
    private AccessGrant mapWithoutDocs(ResultSet rs) throws SQLException {
        return new AccessGrant(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("patientid"),
                (UUID) rs.getObject("doctorid"),
                rs.getString("doctor_name"),
                rs.getString("duration"),
                rs.getObject("created_at", OffsetDateTime.class),
                rs.getObject("expires_at", OffsetDateTime.class),
                new ArrayList<>());
    }
}
