/*
 * Reads and updates rows of users, mapping each to a User with the private map method.
 * session_version is a counter that updatePassword and updateStatus can raise in SQL, so the
 * increment uses the stored value rather than one read earlier. Recovery lockout lives in two
 * columns: recordFailedRecoveryAttempt writes both with values the caller computes, and
 * resetRecoveryAttempts clears them. security_questions is a single string column here, separate
 * from the security_questions table.
 */
package com.renrora.repository;

import com.renrora.model.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Data-access for {@code users}.
 */
public class UserRepository {

    /**
     * Look up a user by e-mail (case-insensitive).
     */
    public Optional<User> findByEmail(String email) {
        String sql = "SELECT * FROM users WHERE lower(email) = lower(?)";
        return Jdbc.queryOne(sql, this::map, email);
    }

    public Optional<User> findById(UUID id) {
        String sql = "SELECT * FROM users WHERE id = ?";
        return Jdbc.queryOne(sql, this::map, id);
    }

    /** {@code true} iff some user already has this e-mail. */
    public boolean existsByEmail(String email) {
        // Loads the full row through findByEmail, so the check is also case-insensitive.
        return findByEmail(email).isPresent();
    }

    /** Number of users with the given role. */
    public long countByRole(String role) {
        String sql = "SELECT count(*) AS total FROM users WHERE role = ?";
        // count(*) yields one row even when no users match; orElse(0L) only covers an empty
        // Optional from queryOne.
        return Jdbc.queryOne(sql, rs -> rs.getLong("total"), role).orElse(0L);
    }

    /**
     * Insert a new user row. Returns the new UUID.
     */
    public UUID insert(User u) {
        // Recovery columns and created_at are not listed; the new id comes back through RETURNING
        // id.
        String sql = """
            INSERT INTO users (
                name,
                email,
                password_hash,
                role,
                status,
                clinicid,
                doctorid,
                patientid,
                session_version,
                security_questions
            )
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            RETURNING id
            """;

        return Jdbc.insertReturningId(
                sql,
                u.name(),
                u.email(),
                u.passwordHash(),
                u.role(),
                u.status(),
                u.clinicId(),
                u.doctorId(),
                u.patientId(),
                u.sessionVersion(),
                u.securityQuestions()
        );
    }

    /**
     * Update the password hash. When {@code revokeOtherSessions} is true the
     * {@code session_version} is bumped as well.
     */
    public void updatePassword(UUID userId, String newHash, boolean revokeOtherSessions) {
        // Both SQL strings take the same two parameters in the same order, hash then id, so the
        // single update call serves either branch.
        String sql = revokeOtherSessions
                ? "UPDATE users " +
                  "SET password_hash = ?, session_version = session_version + 1 " +
                  "WHERE id = ?"
                : "UPDATE users " +
                  "SET password_hash = ? " +
                  "WHERE id = ?";

        Jdbc.update(sql, newHash, userId);
    }

    /**
     * Change a user's status. Bumps session_version only when
     * {@code bumpSessionVersion} is true.
     */
    public void updateStatus(UUID userId, String newStatus, boolean bumpSessionVersion) {
        // As in updatePassword, both variants bind status then id.
        String sql = bumpSessionVersion
                ? "UPDATE users " +
                  "SET status = ?, session_version = session_version + 1 " +
                  "WHERE id = ?"
                : "UPDATE users " +
                  "SET status = ? " +
                  "WHERE id = ?";

        Jdbc.update(sql, newStatus, userId);
    }

    public void recordFailedRecoveryAttempt(UUID userId, int attemptCount, OffsetDateTime lockedUntil) {
        String sql =
                "UPDATE users " +
                "SET recovery_failed_attempts = ?, recovery_locked_until = ? " +
                "WHERE id = ?";

        // attemptCount is stored as given, not added to the current value, so the caller must pass
        // the new total.
        Jdbc.update(sql, attemptCount, lockedUntil, userId);
    }

    public void resetRecoveryAttempts(UUID userId) {
        // Zero attempts and a NULL lock time together mean no lockout is recorded.
        String sql =
                "UPDATE users " +
                "SET recovery_failed_attempts = 0, recovery_locked_until = NULL " +
                "WHERE id = ?";

        Jdbc.update(sql, userId);
    }

    public void updateSecurityQuestions(UUID userId, String securityQuestions) {
        // Replaces the whole stored string.
        Jdbc.update("UPDATE users SET security_questions = ? WHERE id = ?", securityQuestions, userId);
    }

    public List<User> findByClinicId(UUID clinicId) {
        // Returns users of every role, unsorted, unlike StaffRepository.findByClinicId.
        String sql = "SELECT * FROM users WHERE clinicid = ?";
        return Jdbc.query(sql, this::map, clinicId);
    }

    public Optional<User> findByPatientId(UUID patientId) {
        String sql = "SELECT * FROM users WHERE patientid = ?";
        return Jdbc.queryOne(sql, this::map, patientId);
    }

    // ----- Row mapping -----
    private User map(ResultSet rs) throws SQLException {
        // getInt turns a NULL session_version or recovery_failed_attempts into 0.
        return new User(
                (UUID) rs.getObject("id"),
                rs.getString("name"),
                rs.getString("email"),
                rs.getString("password_hash"),
                rs.getString("role"),
                rs.getString("status"),
                (UUID) rs.getObject("clinicid"),
                (UUID) rs.getObject("doctorid"),
                (UUID) rs.getObject("patientid"),
                rs.getInt("session_version"),
                rs.getInt("recovery_failed_attempts"),
                rs.getObject("recovery_locked_until", OffsetDateTime.class),
                rs.getObject("created_at", OffsetDateTime.class),
                rs.getString("security_questions")
        );
    }
}
