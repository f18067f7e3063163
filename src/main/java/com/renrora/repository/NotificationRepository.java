/*
 * Reads and writes the notifications table for Notification records. insert sets six columns and
 * leaves id, read and created_at unset. Both finders return the 20 newest rows, for one patient or
 * for one clinic audience, and build each record through map.
 */
package com.renrora.repository;

import com.renrora.model.Notification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

/**
 * Persistence for notifications.
 */
public class NotificationRepository {

    public void insert(Notification n) {
        // Values are bound in the same order as the column list.
        Jdbc.update("""
                INSERT INTO notifications (patientid, clinicid, audience, type, title, message)
                VALUES (?, ?, ?, ?, ?, ?)
                """,
                n.patientId(), n.clinicId(), n.audience(), n.type(), n.title(), n.message());
    }

    /**
     * Sorted newest first and capped at 20 rows, so older notifications are never returned.
     */
    public List<Notification> findByPatient(UUID patientId) {
        return Jdbc.query(
                "SELECT * FROM notifications WHERE patientid = ? ORDER BY created_at DESC LIMIT 20",
                this::map, patientId);
    }

    /**
     * The audience must match exactly and is compared together with the clinic.
     */
    public List<Notification> findByClinicAudience(UUID clinicId, String audience) {
        return Jdbc.query(
                "SELECT * FROM notifications WHERE clinicid = ? AND audience = ? ORDER BY created_at DESC LIMIT 20",
                this::map, clinicId, audience);
    }

    /**
     * getBoolean yields false when the read column is SQL NULL.
     */
    private Notification map(ResultSet rs) throws SQLException {
        return new Notification(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("patientid"),
                (UUID) rs.getObject("clinicid"),
                rs.getString("audience"),
                rs.getString("type"),
                rs.getString("title"),
                rs.getString("message"),
                rs.getBoolean("read"),
                rs.getObject("created_at", OffsetDateTime.class));
    }
}
