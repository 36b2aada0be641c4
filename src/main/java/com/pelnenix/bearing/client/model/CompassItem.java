package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

/**
 * An item the user shares or keeps (table "compass_items"): a note on an entity, a photo... Its
 * upsync lives in model/CompassItem.kt.
 */
public class CompassItem extends SyncObject {
    public static final String TABLE_NAME = "compass_items";

    public enum ShareType { NOTE, PHOTO }

    /** Sync states, as stored in "status". */
    public enum Status { added, updated, deleted }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public String getShareType() { return getAsString("share_type"); }

    public String getMessage() { return getAsString("message"); }

    public void setMessage(String message) { put("message", message); }

    public String getEntityTableName() { return getAsString("entity_table_name"); }

    public String getEntityRecordOid() { return getAsString("entity_record_oid"); }

    public String getUpdatedBy() { return getAsString("updated_by"); }

    public void setUpdatedBy(String updatedBy) { put("updated_by", updatedBy); }

    public Date getCreatedAt() { return SyncDateHelper.fromZulu(getAsString("created_at")); }

    public void setCreatedAt(Date createdAt) { put("created_at", createdAt == null ? null : SyncDateHelper.toZulu(createdAt)); }

    public Date getUpdatedAt() { return SyncDateHelper.fromZulu(getAsString("updated_at")); }

    public void setUpdatedAt(Date updatedAt) { put("updated_at", updatedAt == null ? null : SyncDateHelper.toZulu(updatedAt)); }

    /**
     * The body sent to the server: the item's fields with its oid, under "compass_item".
     */
    public JSONObject getSyncable() {
        try {
            // Null when building fails, so callers must handle a null body.
            return new JSONObject().put("compass_item", toJSON().put(COL_OID, getOid()));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A new item gets a local oid, sent with it until the server's replaces it, and is dated now.
     */
    @Override
    public long save() {
        // A null or empty oid gets a random UUID.
        if (getOid() == null || getOid().isEmpty()) setOid(UUID.randomUUID().toString());
        // Set only on the first save; later saves keep the original.
        if (getCreatedAt() == null) setCreatedAt(new Date());
        // On a first save updatedAt equals createdAt; later saves change it only if the caller
        // sets it.
        if (getUpdatedAt() == null) setUpdatedAt(getCreatedAt());
        return super.save();
    }

    public static class NoteFactory {
        /**
         * The user's note on an entity, or a new unsaved one to write.
         */
        public static CompassItem getNoteWithTableNameAndEntityOid(String tableName, @Nullable String entityOid) {
            // Deleted notes are skipped; the IS NULL test keeps rows with no status, which "!="
            // alone would drop. A null entityOid is searched as "".
            CompassItem note = findFirstByCriteria(CompassItem.class,
                    "share_type = ? AND entity_table_name = ? AND entity_record_oid = ? AND (status != ? OR status IS NULL)",
                    ShareType.NOTE.name(), tableName, entityOid == null ? "" : entityOid, Status.deleted.name());
            // The new note is not saved; its first save gives it an oid and dates.
            if (note == null) {
                note = new CompassItem();
                note.put("share_type", ShareType.NOTE.name());
                note.put("entity_table_name", tableName);
                note.put("entity_record_oid", entityOid);
            }
            return note;
        }
    }
}
