package de.bravonor.sql;

import android.database.SQLException;

/**
 * Thrown by the readers and savers of the local database when a record can't be read or written
 * (unchecked, like {@link SQLException}, which callers catch).
 */
public class SQLioException extends SQLException {

    /**
     * Unchecked, so no throws clause is needed; a catch of SQLException also catches it.
     */
    public SQLioException(String message) {
        super(message);
    }
}
