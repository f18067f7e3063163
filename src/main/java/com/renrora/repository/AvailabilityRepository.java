/*
 * Stores doctor working hours in two tables: availability, with one row per doctor and weekday,
 * and availability_overrides, with one row per doctor and calendar date. Both upserts rely on a
 * unique key of doctorid plus day_of_week or override_date, so saving the same day again replaces
 * every setting instead of adding a row. Consultation types are kept as one comma-joined string
 * and split back into a list by splitTypes during mapping. One Availability record serves both
 * kinds, with dayOfWeek filled for weekly rows and overrideDate for overrides, the other left
 * null.
 */
package com.renrora.repository;

import com.renrora.model.Availability;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Repository for doctor availability and date-specific overrides. */
public class AvailabilityRepository {

    public void upsertWeekly(Availability availability) {
        // ON CONFLICT needs a unique constraint on (doctorid, day_of_week), and every non-key
        // column is then replaced by the incoming value. Types are joined with commas, e.g.
        // [Video, Clinic] is stored as "Video,Clinic", so a type that itself contains a comma
        // comes back as two entries.
        Jdbc.update("""
                INSERT INTO availability (doctorid, day_of_week, active, start_time, end_time,
                                           lunch_start, lunch_end, slot_duration, buffer_minutes,
                                           consultation_types, location)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (doctorid, day_of_week) DO UPDATE SET
                    active = EXCLUDED.active, start_time = EXCLUDED.start_time,
                    end_time = EXCLUDED.end_time, lunch_start = EXCLUDED.lunch_start,
                    lunch_end = EXCLUDED.lunch_end, slot_duration = EXCLUDED.slot_duration,
                    buffer_minutes = EXCLUDED.buffer_minutes,
                    consultation_types = EXCLUDED.consultation_types, location = EXCLUDED.location
                """,
                availability.doctorId(), availability.dayOfWeek(), availability.active(),
                availability.startTime(), availability.endTime(), availability.lunchStart(),
                availability.lunchEnd(), availability.slotDuration(), availability.bufferMinutes(),
                String.join(",", availability.consultationTypes()), availability.location());
    }

    public List<Availability> findWeek(UUID doctorId) {
        // Days never saved are simply absent from the list, and no ordering is requested.
        return Jdbc.query("SELECT * FROM availability WHERE doctorid = ?", this::mapWeekly, doctorId);
    }

    public Optional<Availability> findDay(UUID doctorId, String dayOfWeek) {
        // day_of_week is compared as an exact string, so the caller must use the same spelling
        // that upsertWeekly stored.
        return Jdbc.queryOne("SELECT * FROM availability WHERE doctorid = ? AND day_of_week = ?",
                this::mapWeekly, doctorId, dayOfWeek);
    }

    public void upsertOverride(Availability availability) {
        // Same columns and replace-everything conflict rule as upsertWeekly, keyed on the calendar
        // date instead of the weekday.
        Jdbc.update("""
                INSERT INTO availability_overrides (doctorid, override_date, active, start_time, end_time,
                                                     lunch_start, lunch_end, slot_duration, buffer_minutes,
                                                     consultation_types, location)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (doctorid, override_date) DO UPDATE SET
                    active = EXCLUDED.active, start_time = EXCLUDED.start_time,
                    end_time = EXCLUDED.end_time, lunch_start = EXCLUDED.lunch_start,
                    lunch_end = EXCLUDED.lunch_end, slot_duration = EXCLUDED.slot_duration,
                    buffer_minutes = EXCLUDED.buffer_minutes,
                    consultation_types = EXCLUDED.consultation_types, location = EXCLUDED.location
                """,
                availability.doctorId(), availability.overrideDate(), availability.active(),
                availability.startTime(), availability.endTime(), availability.lunchStart(),
                availability.lunchEnd(), availability.slotDuration(), availability.bufferMinutes(),
                String.join(",", availability.consultationTypes()), availability.location());
    }

    public Optional<Availability> findOverride(UUID doctorId, LocalDate date) {
        // An empty Optional means no override exists for that date.
        return Jdbc.queryOne("SELECT * FROM availability_overrides WHERE doctorid = ? AND override_date = ?",
                this::mapOverride, doctorId, date);
    }

    /**
     * Leaves overrideDate null; getInt turns a NULL slot_duration or buffer_minutes into 0.
     */
    private Availability mapWeekly(ResultSet rs) throws SQLException {
        return new Availability(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("doctorid"),
                rs.getString("day_of_week"),
                null,
                rs.getBoolean("active"),
                rs.getObject("start_time", LocalTime.class),
                rs.getObject("end_time", LocalTime.class),
                rs.getObject("lunch_start", LocalTime.class),
                rs.getObject("lunch_end", LocalTime.class),
                rs.getInt("slot_duration"),
                rs.getInt("buffer_minutes"),
                splitTypes(rs.getString("consultation_types")),
                rs.getString("location"));
    }

    /**
     * Mirror of mapWeekly with dayOfWeek null and override_date read as a LocalDate.
     */
    private Availability mapOverride(ResultSet rs) throws SQLException {
        return new Availability(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("doctorid"),
                null,
                rs.getObject("override_date", LocalDate.class),
                rs.getBoolean("active"),
                rs.getObject("start_time", LocalTime.class),
                rs.getObject("end_time", LocalTime.class),
                rs.getObject("lunch_start", LocalTime.class),
                rs.getObject("lunch_end", LocalTime.class),
                rs.getInt("slot_duration"),
                rs.getInt("buffer_minutes"),
                splitTypes(rs.getString("consultation_types")),
                rs.getString("location"));
    }

    private List<String> splitTypes(String csv) {
        // Null or blank input gives an empty immutable list. Otherwise the string is split on
        // commas without trimming, so "A, B" gives "A" and " B", and because String.split drops
        // trailing empty strings, "A," gives just "A".
        return csv == null || csv.isBlank() ? List.of() : Arrays.asList(csv.split(","));
    }
}
