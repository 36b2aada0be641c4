package com.pelnenix.bearing.client.eventguide.mynotes

import android.content.Intent
import android.widget.EditText
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventdirectory.waitFor
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.intentFor
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.kept
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.open
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.startServerWithSession
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.page
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.shows
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.start
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.started
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.eventguide.mynotes.view.MyNotesActivity
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.EditNotesFragment
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNoteDetailFragment
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.stubs.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTest {

    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = startServerWithSession()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * The local note record is the first CompassItem whose entity_record_oid is the session oid,
     * or null once deleted.
     */
    private fun note() = SyncObject.findFirstByCriteria(CompassItem::class.java, "entity_record_oid = ?", "s1")

    @Test
    fun aNoteWrittenOnASessionReachesTheServerIsListedEditedAndDeleted() {
        val session = open("nx://detail?tableName=activities&oid=s1")
        session.tap("Note")
        val edit = start(session.started(), DetailActivity::class.java).get()
        waitFor { edit.page() is EditNotesFragment }
        edit.findViewById<EditText>(R.id.note_text).setText("Bring the slides")
        edit.tap("Save")
        waitFor { server.kept("notes").length() == 1 }
        // After saving, the local record carries the oid and created_at the server kept, so the
        // local row was updated from the server's reply.
        waitFor { note()?.oid == server.kept("notes").getJSONObject(0).getString("oid") && note()?.getAsString("created_at") == server.kept("notes").getJSONObject(0).getString("created_at") }
        assertEquals("Bring the slides", server.kept("notes").getJSONObject(0).getString("message"))
        waitFor { edit.isFinishing }

        val list = start(intentFor("nx://myNotes"), MyNotesActivity::class.java).get()
        // Each list row shows the session name, then a newline, then the note text.
        waitFor { list.shows("Keynote\nBring the slides") }
        list.tap("Export notes")
        // The export starts a wrapper intent holding the email intent under EXTRA_INTENT, as a
        // chooser does; the email itself is a SENDTO carrying the note text.
        val email = list.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Bring the slides"))
        list.tap("Keynote\nBring the slides")
        val detail = start(list.started(), DetailActivity::class.java).get()
        waitFor { detail.page() is MyNoteDetailFragment && detail.shows("Bring the slides") }

        detail.tap("Edit note")
        val again = start(detail.started(), DetailActivity::class.java).get()
        // The edit form loads the saved text asynchronously, so the field may be absent or empty
        // at first; both cases are tolerated until it matches.
        waitFor { again.findViewById<EditText?>(R.id.note_text)?.text.toString() == "Bring the slides" }
        again.findViewById<EditText>(R.id.note_text).setText("Bring the slides and a charger")
        again.tap("Save")
        waitFor { server.kept("notes").getJSONObject(0).getString("message") == "Bring the slides and a charger" }
        // Editing updates the existing server note instead of adding a second one.
        assertEquals(1, server.kept("notes").length())

        // Delete is tapped on the note detail page opened earlier, not on the edit screen, and
        // that page finishes once the note is gone both on the server and locally.
        detail.tap("Delete")
        waitFor { server.kept("notes").length() == 0 }
        assertNull(note())
        waitFor { detail.isFinishing }
    }

    @Test
    fun withoutNotesTheListSaysSo() {
        val list = start(intentFor("nx://myNotes"), MyNotesActivity::class.java).get()
        waitFor { list.shows("You have no notes yet") }
        // With no notes, the export action is not offered.
        assertTrue(!list.shows("Export notes"))
    }
}
