package com.renrora.repository;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Functional row mapper for the current row of a result set. */
@FunctionalInterface
public interface RowMapper<T> {
    /**
     * Reads only the current row. The caller moves the cursor.
     */
    T map(ResultSet rs) throws SQLException;
}
