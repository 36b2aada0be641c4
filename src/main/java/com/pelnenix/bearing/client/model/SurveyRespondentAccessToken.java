package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * The survey respondent token a user got for an event's surveys (table
 * "survey_respondent_access_tokens" of the app database, keyed by event_oid).
 */
@DBContext(DBContext.DBContextType.APP)
public class SurveyRespondentAccessToken extends SyncObject {
    @Override
    public String getTableName() {
        return "survey_respondent_access_tokens";
    }

    public static int clearRespondentForEvent(String eventOid) {
        // Deletes straight from the app database, not through a model. Returns the number of rows
        // removed, 0 when none.
        return StorageManager.getInstance().getAppDatabase()
                .delete("survey_respondent_access_tokens", "event_oid = ?", new String[]{eventOid});
    }
}
