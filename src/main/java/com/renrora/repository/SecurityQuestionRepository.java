/*
 * Stores each user's security questions as separate rows in security_questions and reads them back
 * in position order, keeping the answer only as the hash the caller supplies.
 */
package com.renrora.repository;

import com.renrora.model.SecurityQuestion;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class SecurityQuestionRepository {

    /**
     * answerHash is written exactly as passed, so hashing must happen before this call.
     */
    public void insert(UUID userId, int position, String question, String answerHash) {
        String sql =
                "INSERT INTO security_questions (userid, position, question, answer_hash) " +
                "VALUES (?, ?, ?, ?)";

        Jdbc.update(sql, userId, position, question, answerHash);
    }

    public List<SecurityQuestion> findByUserId(UUID userId) {
        String sql =
                "SELECT * FROM security_questions " +
                "WHERE userid = ? " +
                "ORDER BY position";

        // Rows come back sorted by position, lowest first.
        return Jdbc.query(sql, this::map, userId);
    }

    private SecurityQuestion map(ResultSet rs) throws SQLException {
        return new SecurityQuestion(
                (UUID) rs.getObject("id"),
                (UUID) rs.getObject("userid"),
                rs.getInt("position"),
                rs.getString("question"),
                rs.getString("answer_hash")
        );
    }
}
