/*
 * Follows the guide's contacts card to ContactsActivity and the export dialog to
 * ContactExportActivity, checking which accepted contacts are listed and what gets written to the
 * device's contacts. DeviceContacts is a ContentProvider registered under
 * ContactsContract.AUTHORITY just before the export runs. It keeps every insert in its companion
 * list, which the test then reads. The order matters: contacts and attendees are stored and a
 * device account is added before the guide is built, and the provider is registered before the
 * export activity starts.
 */
package com.pelnenix.bearing.client.eventguide.contacts

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.ContactsContract
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelnenix.bearing.client.eventguide.detail.DetailScreen.tap
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.insert
import com.pelnenix.bearing.client.eventguide.guide.GuideTestEvent.select
import com.pelnenix.bearing.client.eventguide.guide.view.EventGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ContactsActivityTest {

    /** The device's contacts, as far as the test needs them: the rows inserted. */
    class DeviceContacts : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Copies the values and adds the target URI under "uri", so the test can tell
            // raw-contact rows from data rows.
            rows += ContentValues(values).apply { put("uri", uri.toString()) }
            // Ids follow the row count, so the first insert gets id 1 and the third gets id 3.
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        /**
         * Nothing is read back; the exporter's results are checked only through inserted rows.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * Lives in the companion so the test can read what the provider instance created by
             * Robolectric received.
             */
            val rows = mutableListOf<ContentValues>()
        }
    }

    @Test
    fun theContactsCardListsTheAcceptedContactsAndExportsThemToTheChosenAccount() {
        select(-50.0, -26.0)
        insert("contacts", "oid" to "c1", "first_name" to "Grace", "last_name" to "Hopper", "display_email" to "grace@example.com",
            "status" to "accepted", "updated_at" to "2026-01-02T10:00:00Z")
        insert("contacts", "oid" to "c2", "first_name" to "Alan", "last_name" to "Turing", "phone" to "555", "status" to "accepted",
            "updated_at" to "2026-01-03T10:00:00Z")
        // A pending contact, which must not appear in the list.
        insert("contacts", "oid" to "c3", "first_name" to "Pat", "last_name" to "Pending", "status" to "pending", "updated_at" to "2026-01-04T10:00:00Z")
        // An attendee with the same oid as contact c2, which supplies that contact's company line.
        insert("attendees", "oid" to "c2", "first_name" to "Alan", "last_name" to "Turing", "company" to "Bletchley")
        // The device gets exactly one account, so the export dialog offers a single choice at
        // position 0.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account("ada@example.com", "com.google"))
        val guide = Robolectric.buildActivity(EventGuideActivity::class.java).setup().get()

        guide.tap("View all contacts")
        val listIntent = shadowOf(guide).nextStartedActivity
        assertEquals(ContactsActivity::class.java.name, guide.packageManager.resolveActivity(listIntent, 0)!!.activityInfo.name)
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, listIntent).setup().get()
        val list = contacts.findViewById<ListView>(android.R.id.list)
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // Only the two accepted contacts are listed, in this order; the pending one is left out.
        assertEquals(listOf("Alan Turing", "Grace Hopper"), rows.map { it.findViewById<TextView>(android.R.id.text1).text.toString() })
        // The second line shows the matching attendee's company for c2 and the email for c1.
        assertEquals(listOf("Bletchley", "grace@example.com"), rows.map { it.findViewById<TextView>(android.R.id.text2).text.toString() })
        // Position 1 is c1, whose detail link uses the bearing scheme.
        list.performItemClick(null, 1, 0)
        assertEquals("bearing://detail?tableName=contacts&oid=c1", shadowOf(contacts).nextStartedActivity.dataString)

        guide.tap("Export contacts")
        guide.supportFragmentManager.executePendingTransactions()
        // The export dialog is a DialogFragment tagged "centerFragment"; the pending transaction
        // must run before it can be found.
        val dialog = (guide.supportFragmentManager.findFragmentByTag("centerFragment") as DialogFragment).dialog as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        val exportIntent = shadowOf(guide).nextStartedActivity
        assertEquals(ContactExportActivity::class.java.name, guide.packageManager.resolveActivity(exportIntent, 0)!!.activityInfo.name)

        // Registered only now, so the list steps above never touch it.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        Robolectric.buildActivity(ContactExportActivity::class.java, exportIntent).setup()
        assertEquals("2 contacts were exported to ada@example.com.", ShadowToast.getTextOfLatestToast())
        val raw = DeviceContacts.rows.filter { it.getAsString("uri") == ContactsContract.RawContacts.CONTENT_URI.toString() }
        // Two raw contacts are made, one for each exported contact, and both go under the chosen
        // account's name.
        assertEquals(listOf("ada@example.com", "ada@example.com"), raw.map { it.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME) })
        val data = DeviceContacts.rows.map { it.getAsString("data1") }
        // Each contact's email or phone ends up in a data row's data1 column.
        assertEquals(true, data.containsAll(listOf("grace@example.com", "555")))
    }
}
