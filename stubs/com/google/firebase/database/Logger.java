// Stand-in for the Firebase Realtime Database client: log levels (logging is not done).
package com.google.firebase.database;

public interface Logger {
    enum Level { DEBUG, INFO, WARN, ERROR, NONE }
}
