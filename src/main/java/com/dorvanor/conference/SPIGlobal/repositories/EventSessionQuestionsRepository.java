/*
 * Declares a repository for event session questions with a static instance slot, a database handle
 * and a reference, which neither constructor assigns.
 */
package com.dorvanor.conference.SPIGlobal.repositories;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class EventSessionQuestionsRepository {
    private static EventSessionQuestionsRepository sInstance;

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference eventSessionQuestionsDatabaseReference;

    public EventSessionQuestionsRepository() {
    }

    public EventSessionQuestionsRepository(String currentEventKey) {
    }


}
