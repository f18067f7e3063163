/*
 * Thin JDBC helpers that the repositories call with SQL and positional parameters. Each public
 * method opens its own connection through ConnectionManager, binds parameters through prepare, and
 * closes the connection, statement and result set with try-with-resources. Any SQLException is
 * rethrown as a DataAccessException that carries the SQL text. transaction is the one method that
 * gives the caller a connection, with auto-commit off, and then commits or rolls back the whole
 * unit.
 */
package com.renrora.repository;

import com.renrora.config.ConnectionManager;
import com.renrora.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Thin helper over plain JDBC used by the repositories.
 */
public final class Jdbc {

    private Jdbc() {}

    /**
     * Work to run on the transaction's connection; any exception it throws, checked or not, leads
     * to a rollback.
     */
    @FunctionalInterface
    public interface TransactionBody {
        void run(Connection connection) throws SQLException;
    }

    /**
     * Maps every row in result order; an empty result gives an empty list, not an error.
     */
    public static <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        try (Connection c = ConnectionManager.open();
             PreparedStatement ps = prepare(c, sql, params);
             ResultSet rs = ps.executeQuery()) {
            List<T> out = new ArrayList<>();
            while (rs.next()) {
                out.add(mapper.map(rs));
            }
            return out;
        } catch (SQLException ex) {
            throw new DataAccessException("Query failed: " + sql, ex);
        }
    }

    /**
     * Fetches and maps all rows, then keeps the first, so any extra rows are ignored without
     * error.
     */
    public static <T> Optional<T> queryOne(String sql, RowMapper<T> mapper, Object... params) {
        List<T> rows = query(sql, mapper, params);
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    /**
     * Returns the affected-row count reported by the driver.
     */
    public static int update(String sql, Object... params) {
        try (Connection c = ConnectionManager.open();
             PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new DataAccessException("Update failed: " + sql, ex);
        }
    }

    /** Runs an insert and returns the UUID from its returned "id" column. */
    public static UUID insertReturningId(String sql, Object... params) {
        // Uses executeQuery because the SQL must itself return a result set with an id column,
        // such as an INSERT with RETURNING id.
        try (Connection c = ConnectionManager.open();
             PreparedStatement ps = prepare(c, sql, params);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return (UUID) rs.getObject("id");
            }
            // This exception is not an SQLException, so the catch below does not wrap it a second
            // time.
            throw new DataAccessException("Insert did not return an id: " + sql, null);
        } catch (SQLException ex) {
            throw new DataAccessException("Insert failed: " + sql, ex);
        }
    }

    /** Runs {@code body} inside a single transaction; rolls back on any exception. */
    public static void transaction(TransactionBody body) {
        try (Connection c = ConnectionManager.open()) {
            // With auto-commit off, every statement run on c stays uncommitted until the commit
            // below.
            c.setAutoCommit(false);
            try {
                body.run(c);
                c.commit();
            } catch (Exception ex) {
                c.rollback();
                throw new DataAccessException("Transaction rolled back", ex);
            }
        } catch (SQLException ex) {
            throw new DataAccessException("Transaction failed to open", ex);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameter indices start at 1, so params[0] binds the first placeholder; params must
        // follow placeholder order.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
