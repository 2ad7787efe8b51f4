/*
 * Stand-in for xUtils 2's DbException, which no registry serves: the checked exception the
 * DbUtils stand-in throws for a failed SQLite call or a class it cannot map.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
