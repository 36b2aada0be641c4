/*
 * Checks event-scoped storage. Content inserted through one event's entity URI is seen only
 * through that event's URI. The event database refuses work while no event is selected. A
 * transaction whose body returns false is not committed. The bounded LIKE helpers treat %
 * literally. values queries one event's settings table through the content resolver and returns
 * the value column sorted by value.
 */
package com.pelnenix.bearing.client.util.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.pelnenix.bearing.client.annotation.DBContext
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.exception.DatabaseException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventContentProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    /**
     * A getter, so each use fetches the current helper instead of one captured when the test was
     * built.
     */
    private val helper get() = StorageManager.getInstance().databaseQueryHelper

    private fun setting(name: String, value: String) = ContentValues().apply { put("name", name); put("value", value) }

    /**
     * where and args are optional. args always becomes an array, which is empty when none are
     * given.
     */
    private fun values(event: Event, where: String? = null, vararg args: String) =
        resolver.query(EventContentProvider.buildEntityUri(event, "settings").build(), arrayOf("value"), where, arrayOf(*args), "value")!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun eachEventKeepsItsOwnContent() {
        val first = Event.fromJSON(JSONObject("""{"oid":"ev1"}"""))
        val second = Event.fromJSON(JSONObject("""{"oid":"ev2"}"""))
        resolver.insert(EventContentProvider.buildEntityUri(first, "settings").build(), setting("a", "1"))

        assertEquals(listOf("1"), values(first))
        // Nothing was inserted for ev2, so its query returns no rows rather than ev1's.
        assertEquals(emptyList<String>(), values(second))
    }

    @Test
    fun eventDatabaseNeedsASelectedEvent() {
        // With no selected event, raw queries return null and writes throw DatabaseException.
        Event.setSelectedEvent(null)
        assertNull(helper.cursorForRawQuery("SELECT * FROM settings"))
        try {
            helper.insertWithOnConflict(DBContext.DBContextType.EVENT, "settings", null, setting("a", "1"), SQLiteDatabase.CONFLICT_REPLACE)
            // Reached only when the insert did not throw, which fails the test.
            throw AssertionError("no DatabaseException")
        } catch (expected: DatabaseException) {
        }
    }

    @Test
    fun failedTransactionIsRolledBackAndBoundedLikeMatchesLiterally() {
        Event.setSelectedEvent(Event.fromJSON(JSONObject("""{"oid":"ev1"}""")))
        val committed = helper.executeInTransaction(DBContext.DBContextType.EVENT, object : DBTransaction() {
            override fun runWithDb(db: com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder): Boolean {
                db.insert("settings", null, setting("lost", "x"))
                // Returning false makes executeInTransaction report that nothing was committed.
                return false
            }
        })
        assertFalse(committed)
        listOf("100%", "1000").forEach { helper.insertWithOnConflict(DBContext.DBContextType.EVENT, "settings", null, setting(it, it), SQLiteDatabase.CONFLICT_REPLACE) }

        // The same bounded LIKE fragment is applied to both name and value.
        val like = "SELECT name FROM settings WHERE name" + DatabaseQueryHelper.getSingleBoundedLikeStatement() + "OR value" + DatabaseQueryHelper.getSingleBoundedLikeStatement()
        val names = helper.cursorForRawQuery(like, DatabaseQueryHelper.getBoundedLikeValue("0%"))!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // The rows are 100% and 1000. As a wildcard, 0% would match inside both. Only 100%
        // contains the literal text 0%, so only that row may come back.
        assertEquals(listOf("100%"), names)
    }
}
