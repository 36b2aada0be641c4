package com.pelnenix.bearing.client.eventguide.schedule.viewmodel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.annotation.UiThread
import androidx.lifecycle.ObservedViewModel
import androidx.lifecycle.viewModelScope
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Language
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.model.User
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.getStringOrEmpty
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDate

/**
 * Loads the options shown in the schedule's date spinner for an [Event].
 */
abstract class ScheduleDateSpinnerViewModel protected constructor(
  internal val event: Event,
  internal val spinnerUri: Uri,
  observedUri: Uri
) : ObservedViewModel<Cursor?>(observedUri) {

  private var userIdent: String = ""

  /**
   * Loads the date range data for this [Event] object.
   *
   * @param forceReload    indicates if the data needs to be deliberately reloaded.
   */
  fun loadDateRangeData(forceReload: Boolean) {
    if (shouldReload(forceReload)) {
      contentChanged = false
      // The ident is recorded at load time so onContentChanged can compare against the user the
      // data was loaded for.
      this.userIdent = User.getInstance().ident
      viewModelScope.launch(Dispatchers.IO) {
        // Load original data.
        val sqliteCursor = ApplicationDelegate.getContext().contentResolver.query(
          spinnerUri,
          null,
          null,
          null,
          null
        )
        val translatedCursor = setupCursorWithEventRange(sqliteCursor, event)
        // If translatedCursor is a newly-created MatrixCursor we're going to close the original cursor.
        if (translatedCursor !== sqliteCursor && sqliteCursor != null) {
          // The original cursor is closed only when a new MatrixCursor replaced it; if it was
          // returned as is, the caller now owns it.
          sqliteCursor.close()
        }
        // Results are always delivered on Main, matching the @UiThread contract of deliverResult;
        // a result the cleared view model can no longer take is closed.
        try {
          withContext(Dispatchers.Main) { deliverResult(translatedCursor) }
        } catch (e: CancellationException) {
          translatedCursor?.close()
          throw e
        }
      }
    } else {
      // We don't need to load any data so just deliver the existing one being observed (or null).
      deliverResult(data)
    }
  }

  @UiThread
  override fun deliverResult(result: Cursor?) {
    // When the data is replaced, we should close the old one to ensure
    // there is no memory leak of open cursors in the ContentProvider.
    var oldResult = data
    if (oldResult != null) {
      // If the old result is the same as the new result, don't close the old one yet.
      if (result === oldResult || oldResult.isClosed) {
        oldResult = null
      }
      oldResult?.let {
        // The old cursor is closed on the IO dispatcher so the close does not block the UI thread
        // that delivers the new result.
        viewModelScope.launch(Dispatchers.IO) {
          it.close()
        }
      }
    }
    super.deliverResult(result)
  }

  override fun onContentChanged() {
    super.onContentChanged()
    // Content changes alone do not reload here; only a change of signed-in user forces a reload,
    // since the spinner rows depend on that user.
    if (User.getInstance().ident != userIdent) {
      loadDateRangeData(true)
    }
  }

  override fun getBroadcastIntentFilter(): IntentFilter? {
    return IntentFilter("com.pelnenix.schedule.scheduleItemsChanged")
  }

  override fun onCleared() {
    super.onCleared()
    // Closing here releases the cursor when the view model goes away, since deliverResult only
    // closes cursors it replaces.
    if (data?.isClosed == false)
      data?.close()
  }

  override fun onBroadcastReceived(context: Context, intent: Intent) {
    super.onBroadcastReceived(context, intent)
    onContentChanged()
  }

  /**
   * Indicates if the data returned from the date range spinner needs to be refreshed
   *
   * @param forceReload in which case, the data will need to be reloaded.
   * @return `true` if one of the other conditions hold or forceReload is `true`.
   */
  private fun shouldReload(forceReload: Boolean): Boolean {
    // A null result counts as never loaded, so the first call always queries.
    return data == null || enableReloadWhenContentChanged || contentChanged || forceReload
  }

  companion object {

    /**
     * Keys contain year, month, day and the day-of-week number, formatted in the default
     * language's locale.
     */
    const val DATE_KEY_FORMAT = "YYYY MM dd e"

    internal fun LocalDate.formatAsDateKey() = toString(DATE_KEY_FORMAT, Language.getDefaultLocale())

    /**
     * Builds the spinner rows for the event's start date to end date range.
     *
     * If the range spans at most 7 days and a cursor is given, a new MatrixCursor with one row
     * per day is returned. The "Before the Event" and "After the Event" rows are prepended and
     * appended only if the given cursor starts or ends with them.
     *
     * Otherwise the given cursor is returned as is if it has any rows; if not, a MatrixCursor
     * holding only the event's start date is returned.
     *
     * @param eventCursor - a cursor representing date ranges.
     * @param event - the event where start/end dates come from.
     * @return     The final Cursor after some manipulation.
     */
    @JvmStatic
    fun setupCursorWithEventRange(eventCursor: Cursor?, event: Event): Cursor? {
      // Start and end are converted in the event's preferred time zone, so the day boundaries
      // follow that zone rather than the device's.
      val dateTimeZone = DateTimeZone.forTimeZone(TimeZoneDisplay.getPreferredTimeZone(event))
      val currentDate = LocalDate(event.startDatetime, dateTimeZone)

      // Day count is inclusive of both ends: a start on the 3rd and an end on the 5th gives 2 days
      // between, so count is 3.
      val count = Days.daysBetween(
        currentDate,
        LocalDate(event.endDatetime, dateTimeZone)
      ).days + 1

      var currentLocalDate = currentDate

      // Return cursor as is if there is at least one item in the cursor and
      // the number of event dates to make it all radio buttons exceeds 7.
      if (eventCursor == null || count > 7) {
        if (eventCursor != null && eventCursor.count > 0) {
          return eventCursor
        }
        // Otherwise fall back to a single row holding the event's start date.
        return MatrixCursor(arrayOf("_id", "display_text")).apply {
          // The single fallback row uses _id 1 and the same date key format as the per-day rows.
          addRow(arrayOf(1, currentLocalDate.formatAsDateKey()))
        }
      }

      var cursorCount = eventCursor.count

      val beforeEventCaption = ApplicationDelegate.getContext().getString(R.string.schedule_schedule_before_event)
      val afterEventCaption = ApplicationDelegate.getContext().getString(R.string.schedule_schedule_after_event)

      // The "before" row is kept only if the original cursor starts with it.
      val beforeEventRequired =
        cursorCount > 0
          && eventCursor.moveToFirst()
          && beforeEventCaption == eventCursor.getStringOrEmpty("display_text")

      // The "after" row is kept only if the original cursor ends with it.
      val afterEventRequired =
        cursorCount > 0
        && eventCursor.moveToLast()
        && afterEventCaption == eventCursor.getStringOrEmpty("display_text")


      // Row ids are renumbered from 0, so the "before" row takes 0 and each day follows; the
      // original cursor's ids are not carried over.
      return MatrixCursor(arrayOf("_id", "display_text")).apply {
        var rowId = 0
        if (beforeEventRequired) {
          addRow(arrayOf(rowId++, beforeEventCaption))
        }
        for (row in 0 until count) {
          addRow(arrayOf(rowId++, currentLocalDate.formatAsDateKey()))
          currentLocalDate = currentLocalDate.plusDays(1)
        }
        if (afterEventRequired) {
          // rowId is not incremented because the "after" row is always the last one added.
          addRow(arrayOf(rowId, afterEventCaption))
        }
      }
    }

  }
}
