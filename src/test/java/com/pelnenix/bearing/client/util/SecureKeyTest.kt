package com.pelnenix.bearing.client.util

import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.StorageManager
import javax.crypto.Cipher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureKeyTest {
    /** No subclass ships yet, so the test names a table of its own. */
    private class NotesKey : SecureKey() {
        override fun getTableName() = "secure_keys"
        fun cipher(mode: Int) = getCipher(mode, "notes")
    }

    @Test
    fun storedKeyDecryptsWhatItsCipherEncrypted() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject("""{"oid":"ev1"}""")))
        StorageManager.getInstance().writableDatabase!!.execSQL("CREATE TABLE secure_keys (key_name TEXT PRIMARY KEY, key_value BLOB, iv_value BLOB)")
        assertNull(NotesKey().cipher(Cipher.DECRYPT_MODE))

        val secret = NotesKey().cipher(Cipher.ENCRYPT_MODE)!!.doFinal("note".toByteArray())
        assertEquals("note", String(NotesKey().cipher(Cipher.DECRYPT_MODE)!!.doFinal(secret)))
    }
}
