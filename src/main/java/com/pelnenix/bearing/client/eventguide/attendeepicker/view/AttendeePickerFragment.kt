package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.eventguide.attendeepicker.adapter.AttendeesSearchRecyclerAdapter
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModelFactory
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync
import com.pelnenix.bearing.client.global.controller.RecyclerFragment
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBinding
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBinding
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.view.EmptyListViewHolder

/**
 * Fragment with a search box over the attendee content provider, a list of matching attendees and
 * a row of chips for picked ones; selection lives in an activity-scoped AttendeePickerViewModel
 * that calls back through AttendeePickerView, while each search term restarts one CursorLoader
 * whose rows feed the adapter.
 */
open class AttendeePickerFragment : RecyclerFragment(),
    LoaderManager.LoaderCallbacks<Cursor>,
    AttendeePickerView {

    var adapter: AttendeesSearchRecyclerAdapter? = null
    var defaultEmptyStateText: String? = null
    var binding: AttendeePickerLayoutBinding? = null

    /**
     * Read from the fragment arguments on first access, which happens when the ViewModel factory
     * first runs; with no array under KEY_IMMUTABLE_ATTENDEES it is empty.
     */
    private val immutableAttendees: Array<Attendee> by lazy {
        arguments?.getParcelableArray(KEY_IMMUTABLE_ATTENDEES)?.run {
            SyncObject.restoreObjectFromParcelableArray(this, Attendee::class.java).toTypedArray()
        } ?: emptyArray()
    }
    /**
     * Scoped to the activity, so fragments in that activity share one instance; the factory and
     * the immutable attendees are used only when the ViewModel is first created.
     */
    val viewModel: AttendeePickerViewModel by activityViewModels {
        AttendeePickerViewModelFactory(immutableAttendees)
    }
    private var emptyListViewHolder: EmptyListViewHolder? = null
    /**
     * Last term given to onPerformSearch; "" means no search is active, and onLoadFinished uses it
     * to choose the empty-state message.
     */
    private var searchTerm = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Arguments are applied only on a fresh start; after recreation the activity-scoped
        // ViewModel already holds its state.
        if (savedInstanceState == null) {
            viewModel.restoreData(arguments)
        }
    }

    override fun onStart() {
        super.onStart()
        val parameterMap = TrackedParameterMap()
        parameterMap[TrackedParameterType.VIEW_TITLE] = activity?.title
        AnalyticsEngine.pageViewed(
            TrackedActionType.EVENT_PAGE_VIEWED,
            TrackedParameterType.VIEW_TYPE_LIST,
            null,
            arguments,
            parameterMap
        )
        view?.findViewById<EditText>(R.id.search_field)?.requestFocus()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // With no view from the base class, binding, adapter and the ViewModel link stay unset, so
        // later uses all go through ?. calls.
        view?.run {
            binding = DataBindingUtil.bind(view)

            // Starts without a cursor; rows arrive in onLoadFinished through swapCursor.
            adapter = AttendeesSearchRecyclerAdapter(null, viewModel)

            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Hide the keyboard once the user starts dragging the list
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // With nothing focused there is no window token, so no hide request is
                        // made.
                        activity?.currentFocus?.also {
                            val inputMethodManager =
                                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            inputMethodManager?.hideSoftInputFromWindow(it.windowToken, 0)
                        }
                    }
                }
            })
            // The fragment is attached as the view before restoreViews runs, and detached again in
            // onDestroyView.
            viewModel.onAttachView(this@AttendeePickerFragment)
            viewModel.restoreViews()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built before setupResources, whose showEmptyStatePage call would otherwise reach a null
        // holder and do nothing.
        emptyListViewHolder = EmptyListViewHolder(getView())
        setupResources()
        binding?.searchField?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A single character counts as no search, so typing "a" loads the unfiltered list
                // and "ab" filters; each change restarts the loader.
                if (s != null && s.length > 1) { //more than 1 char search
                    onPerformSearch(s.toString())
                } else {
                    onPerformSearch("")
                }
            }
        })
    }

    /**
     * defaultEmptyStateText must be set before showEmptyStatePage(EMPTY_STATE_DEFAULT), which
     * reads it.
     */
    open fun setupResources() {
        activity?.setTitle(getString(R.string.schedule_add_invitees_title))
        defaultEmptyStateText = getString(R.string.schedule_add_invitees_empty_set)
        showEmptyStatePage(EMPTY_STATE_DEFAULT)
        binding?.searchIcon?.visibility = View.VISIBLE
        binding?.searchText?.visibility = View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses a running loader and its original term across recreation; on a new
        // instance the term is "".
        startLoader(false, searchTerm)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.onDetachView()
    }

    /**
     * Open so subclasses can query another URI with the same selection and sort.
     */
    protected open val listUri: Uri
        get() = AttendeeContentProvider.getUri(Attendee.TABLE_NAME)

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        //default where clause for the query in the absence of the search term
        val defaultWhereClause =
            "(visible_on_attendee_list = '1' OR " +
                    "visible_on_attendee_list = 't' OR " +
                    "visible_on_attendee_list = 'true') AND "
        // In the full-name expression, an empty or null part becomes a single space, so first
        // "Ann" and empty last name give "Ann  " and a term can span both names.
        val searchInfo =
            "(a.first_name " + DatabaseQueryHelper.getSingleBoundedLikeStatement() + " OR " +
                    "a.last_name " + DatabaseQueryHelper.getSingleBoundedLikeStatement() + " OR " +
                    "coalesce(nullif(a.first_name,''), ' ') || ' ' || " +
                    "coalesce(nullif(a.last_name, ''),' ') " +
                    DatabaseQueryHelper.getSingleBoundedLikeStatement() +
                    ")"
        val idList = viewModel.getAttendeesIdent()

        val userIdent: String = User.getInstance().ident
        // Adding the current user means they never show up and the NOT IN list is never empty.
        idList.add(userIdent)

        // Single quotes are doubled to keep each ident a valid SQL literal: O'Neil becomes
        // 'O''Neil'.
        val notInClause = idList.joinToString(", ") { "'" + it.replace("'", "''") + "'" }

        // Add all the individual clauses into the overall whereClause
        // with boolean 'AND's separating them
        val whereClause = defaultWhereClause + searchInfo + "AND a.ident NOT IN (" + notInClause + ")"

        // Local variable shadowing the field, read from the loader's bundle; an empty term is
        // passed as "" unchanged, while a non-empty one is wrapped by getBoundedLikeValue.
        var searchTerm = args?.getString(KEY_SEARCH_TERM, "")
        if (!searchTerm.isNullOrEmpty()) {
            searchTerm = DatabaseQueryHelper.getBoundedLikeValue(searchTerm)
        }

        // Rows sort case-insensitively by first name, then last name, then suffix, with nulls
        // treated as empty text.
        return CursorLoader(
            requireContext(),
            listUri,
            AttendeeContentProvider.getProjection(Attendee.COLUMNS),
            whereClause, arrayOf(searchTerm),
            "COALESCE(a.first_name,'') COLLATE NOCASE ASC, " +
                    "COALESCE(a.last_name,'') COLLATE NOCASE ASC, " +
                    "COALESCE(a.suffix,'') COLLATE NOCASE ASC"
        )
    }

    /**
     * Only an active search with zero rows counts as an error; an empty unfiltered list shows the
     * default text.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        adapter?.swapCursor(data)
        showEmptyStatePage(
            when {
                (searchTerm.isNotEmpty() && adapter?.itemCount == 0) -> EMPTY_STATE_ERROR
                else -> EMPTY_STATE_DEFAULT
            }
        )
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        adapter?.swapCursor(null)
    }

    /**
     * Field and adapter get the same term before the query is restarted.
     */
    fun onPerformSearch(searchTerm: String) {
        this.searchTerm = searchTerm
        adapter?.searchTerm = searchTerm
        startLoader(true, searchTerm)
    }

    /**
     * restartLoader drops the current loader and queries with the new bundle; initLoader keeps an
     * existing loader and its first arguments.
     */
    private fun startLoader(forceStart: Boolean, searchTerm: String) {
        val bundle = Bundle().apply { putString(KEY_SEARCH_TERM, searchTerm) }
        if (forceStart) {
            LoaderManager.getInstance(this)
                .restartLoader(R.id.cc_add_attendees_loader, bundle, this)
        } else {
            LoaderManager.getInstance(this)
                .initLoader(R.id.cc_add_attendees_loader, bundle, this)
        }
    }

    override fun addAttendeeToView(attendee: Attendee, isRemovable: Boolean) {
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching, so the chip can be inserted at a chosen index below.
        with(AttendeeChipLayoutBinding.inflate(inflater, binding?.attendeesField, false)) {
            this.attendee = attendee
            setIsRemovable(isRemovable)
            this.viewModel = this@AttendeePickerFragment.viewModel
            // Insert the chip before the last child of the field
            val index = binding?.attendeesField?.childCount
                ?.takeIf { it > 0 }?.minus(1) ?: 0
            binding?.attendeesField?.addView(this.root, index)
        }
    }

    /**
     * Removing a chip turns text input back on, undoing disableSearchView.
     */
    override fun removeAttendeeFromView(view: View?) {
        binding?.attendeesField?.removeView(view)
        enableSearchView()
    }

    override fun clearSearchView() {
        binding?.searchField?.setText("")
        showEmptyStatePage(EMPTY_STATE_DEFAULT)
    }

    override fun reloadList() {
        // Calls onPerformSearch directly, so a one-character text is searched as typed instead of
        // being mapped to "".
        onPerformSearch(binding?.searchField?.text.toString())
    }

    override fun disableSearchView() {
        // TYPE_NULL stops the field from taking typed text until enableSearchView restores
        // TYPE_CLASS_TEXT.
        binding?.searchField?.inputType = InputType.TYPE_NULL
    }

    fun getSelectedAttendees(): ArrayList<Attendee> {
        return viewModel.selectedAttendees
    }

    private fun enableSearchView() {
        binding?.searchField?.inputType = InputType.TYPE_CLASS_TEXT
    }

    /**
     * Default shows the configured text; an error while AttendeeSync has attendees left shows the
     * syncing message; any other case, null included, shows the no-results message.
     */
    fun showEmptyStatePage(message: String?) {
        if (EMPTY_STATE_DEFAULT == message) {
            emptyListViewHolder?.setDescriptionText(defaultEmptyStateText)
        } else if (EMPTY_STATE_ERROR == message && AttendeeSync.hasRemainingAttendeesToSync()) {
            emptyListViewHolder?.setDescriptionText(getString(R.string.attendees_list_syncing_message))
        } else {
            emptyListViewHolder?.setDescriptionText(getString(R.string.attendees_search_empty_set_msg))
        }
    }

    override fun getContentId(): Int {
        return R.layout.attendee_picker_layout
    }

    /**
     * Computed on first read and then kept for the life of the fragment.
     */
    override val windowToken: IBinder? by lazy {
        view?.rootView?.windowToken
    }

    companion object {
        /**
         * Markers compared by equality in showEmptyStatePage, not text shown to the user.
         */
        private const val EMPTY_STATE_DEFAULT = "emptyStateDefault"
        private const val EMPTY_STATE_ERROR = "emptyStateError"
        /**
         * Public so callers can put the immutable attendees into this fragment's arguments.
         */
        const val KEY_IMMUTABLE_ATTENDEES = "immutableAttendees"
        private const val KEY_SEARCH_TERM = "searchTerm"
    }
}
