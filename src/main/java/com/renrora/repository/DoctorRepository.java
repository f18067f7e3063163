/*
 * Stores doctors rows, each tied to a clinic through clinicid, and builds Doctor records with map.
 * The status text decides what each query returns. Clinic listings drop 'Deboarded', the on-duty
 * listing keeps only 'On Duty', and deboardByClinic marks a whole clinic's doctors in one
 * statement.
 */
package com.renrora.repository;

import com.renrora.model.Doctor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class DoctorRepository {
    public UUID insert(Doctor doctor) {
        String sql = """
                INSERT INTO doctors (name, specialty, clinicid, status)
                VALUES (?, ?, ?, ?)
                RETURNING id
                """;
        return Jdbc.insertReturningId(sql,
                doctor.name(), doctor.specialty(), doctor.clinicId(), doctor.status());
    }

    public Optional<Doctor> findById(UUID id) {
        return Jdbc.queryOne("SELECT * FROM doctors WHERE id = ?", this::map, id);
    }

    /**
     * Leaves out deboarded doctors but keeps every other status, sorted by name.
     */
    public List<Doctor> findByClinicId(UUID clinicId) {
        return Jdbc.query("SELECT * FROM doctors WHERE clinicid = ? AND status <> 'Deboarded' ORDER BY name",
                this::map, clinicId);
    }

    public List<Doctor> findOnDutyByClinicId(UUID clinicId) {
        return Jdbc.query("SELECT * FROM doctors WHERE clinicid = ? AND status = 'On Duty' ORDER BY name",
                this::map, clinicId);
    }

    public void updateStatus(UUID doctorId, String status) {
        // The status string is stored as given, with no check against known values.
        Jdbc.update("UPDATE doctors SET status = ? WHERE id = ?", status, doctorId);
    }

    /**
     * Has no status condition, so already deboarded rows are rewritten as well; a clinic with no
     * doctors changes nothing.
     */
    public void deboardByClinic(UUID clinicId) {
        Jdbc.update("UPDATE doctors SET status = 'Deboarded' WHERE clinicid = ?", clinicId);
    }

    private Doctor map(ResultSet rs) throws SQLException {
        return new Doctor(
                (UUID) rs.getObject("id"),
                rs.getString("name"),
                rs.getString("specialty"),
                (UUID) rs.getObject("clinicid"),
                rs.getString("status"),
                rs.getObject("created_at", OffsetDateTime.class)
        );
    }
}
