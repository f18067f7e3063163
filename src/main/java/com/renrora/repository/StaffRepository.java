/*
 * Treats staff as users rows, left-joined to doctors for the specialty, rather than as a table of
 * their own. All reads share the SELECT_STAFF text and map; writes change users.status directly.
 * insert writes nothing to the database.
 */
package com.renrora.repository;

import com.renrora.model.Staff;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class StaffRepository {

    /**
     * The LEFT JOIN keeps receptionists and other non-doctors with a null specialty; onboard_date
     * is created_at cast to a date, and the trailing newline lets a WHERE clause be appended.
     */
    private static final String SELECT_STAFF =
            "SELECT u.id, u.name, u.email, u.clinicid, u.role, " +
            "       d.specialty, u.created_at::date AS onboard_date, u.status\n" +
            "FROM users u\n" +
            "LEFT JOIN doctors d ON u.doctorid = d.id\n";

    public UUID insert(Staff staff) {
        // Does not touch the database: returns the staff id, or a fresh one if it has none.
        return staff.id() != null ? staff.id() : UUID.randomUUID();
    }

    public Optional<Staff> findByEmail(String email) {
        // lower() on both sides makes the e-mail match case-insensitive.
        return Jdbc.queryOne(SELECT_STAFF + " WHERE lower(u.email) = lower(?)", this::map, email);
    }

    public Optional<Staff> findById(UUID id) {
        return Jdbc.queryOne(SELECT_STAFF + " WHERE u.id = ?", this::map, id);
    }

    public List<Staff> findByClinicId(UUID clinicId) {
        // The role literals are lowercase and matched exactly; results are sorted by name.
        return Jdbc.query(
                SELECT_STAFF + " WHERE u.clinicid = ? AND u.role IN ('doctor', 'receptionist') " +
                "ORDER BY u.name",
                this::map, clinicId);
    }

    public void updateStatus(UUID staffId, String newStatus) {
        // Unlike UserRepository.updateStatus, this never bumps session_version.
        Jdbc.update("UPDATE users SET status = ? WHERE id = ?", newStatus, staffId);
    }

    public void deboardByClinic(UUID clinicId) {
        // Every doctor and receptionist of the clinic becomes Deboarded whatever their current
        // status; other roles in the clinic are untouched.
        Jdbc.update(
                "UPDATE users SET status = 'Deboarded' " +
                "WHERE clinicid = ? AND role IN ('doctor', 'receptionist')", clinicId);
    }

    // ----- Row mapping -----

    private Staff map(ResultSet rs) throws SQLException {
        return new Staff(
                (UUID) rs.getObject("id"),
                rs.getString("name"),
                rs.getString("email"),
                (UUID) rs.getObject("clinicid"),
                rs.getString("role"),
                rs.getString("specialty"),  // nullable (left join on doctors)
                rs.getObject("onboard_date", LocalDate.class),
                rs.getString("status")
        );
    }
}
