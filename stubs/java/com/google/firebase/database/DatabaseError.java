// Stand-in for firebase-database (not served here): why a listener was cancelled. The in-process
// database has no rules or connection to refuse a read, so it hands out none of these.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
