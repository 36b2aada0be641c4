/*
 * Checks GameContentProvider's player table through the content resolver, and its refusal of calls
 * from another package. The first test inserts, queries, updates through the separate update URI
 * and deletes by selection. It then uses the item URI that insert returns to reach a single row.
 * The second test builds the provider directly and installs a second package under the test's own
 * uid. It sets the calling attribution source to that package, after which query and insert return
 * null and delete removes nothing.
 */
package com.pelnenix.bearing.game.content

import android.content.AttributionSource
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GameContentProviderTest {
    /**
     * The table's collection URI, shared by both tests.
     */
    private val player = GameContentProvider.getUri("player")

    /**
     * Reads column 0 of every row and closes the cursor. It fails at once if the provider returned
     * null.
     */
    private fun names(rows: android.database.Cursor?) =
        rows!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun answersTheAppsOwnPackage() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        resolver.insert(player, ContentValues().apply { put("oid", "p1"); put("display_name", "Ann") })
        assertEquals(listOf("Ann"), names(resolver.query(player, arrayOf("display_name"), null, null, null)))

        // Updates go through getUpdateUri rather than the collection URI, and the returned 1 is
        // the count of rows changed.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), ContentValues().apply { put("display_name", "Bo") }, "oid = ?", arrayOf("p1")))
        assertEquals(listOf("Bo"), names(resolver.query(player, arrayOf("display_name"), null, null, null)))

        assertEquals(1, resolver.delete(player, "oid = ?", arrayOf("p1")))
        assertEquals(emptyList<String>(), names(resolver.query(player, arrayOf("display_name"), null, null, null)))

        // an item URI, as insert returns it, reaches only its own row
        val ann = resolver.insert(player, ContentValues().apply { put("oid", "p2"); put("display_name", "Ann") })!!
        resolver.insert(player, ContentValues().apply { put("oid", "p3"); put("display_name", "Cy") })
        // Querying the returned URI with no selection still yields only Ann, although Cy was
        // inserted since.
        assertEquals(listOf("Ann"), names(resolver.query(ann, arrayOf("display_name"), null, null, null)))
        assertEquals(1, resolver.update(ann, ContentValues().apply { put("display_name", "Bo") }, null, null))
        // Update and delete on the item URI each touch one row, which leaves only Cy.
        assertEquals(1, resolver.delete(ann, null, null))
        assertEquals(listOf("Cy"), names(resolver.query(player, arrayOf("display_name"), null, null, null)))
    }

    @Test
    fun refusesAnotherPackage() {
        val provider = Robolectric.buildContentProvider(GameContentProvider::class.java).create().get()
        provider.insert(player, ContentValues().apply { put("oid", "p1") })
        val other = "org.example.other"
        // The other package shares this process's uid, so only the package name tells the two
        // callers apart.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = other
            applicationInfo = ApplicationInfo().apply { packageName = other; uid = Process.myUid() }
        })
        // as the provider's binder sets it for a call from that package
        ReflectionHelpers.callInstanceMethod<Any>(provider, "setCallingAttributionSource", ReflectionHelpers.ClassParameter.from(
            AttributionSource::class.java, AttributionSource.Builder(Process.myUid()).setPackageName(other).build()))

        // A refused call returns null or 0 rather than throwing.
        assertNull(provider.query(player, null, null, null, null))
        assertNull(provider.insert(player, ContentValues().apply { put("oid", "p2") }))
        assertEquals(0, provider.delete(player, null, null))
    }
}
