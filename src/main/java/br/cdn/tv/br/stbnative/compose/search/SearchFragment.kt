/*
 * Searches as the user types, showing matches in a child VerticalListFragment or a status message
 * in a TextView. Each text change cancels both the pending delayed search and any running request.
 * Queries of three or more characters are posted to a main-thread Handler. When the delay ends,
 * the request runs through VodService.searchVod on an IO coroutine, and its result is applied on
 * the main thread. Focus may only leave the input while results are listed. init, called from
 * onViewCreated, must run before any member touches the lateinit fields.
 */
package br.cdn.tv.br.stbnative.compose.search

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.presenter.VerticalListFragment
import br.cdn.tv.br.stbnative.utils.Status
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class SearchFragment : Fragment() {
    /**
     * Assigned in init; reading these fields before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var messageText: TextView
    internal lateinit var listFragment: VerticalListFragment
    /**
     * Holds the latest input text; the delayed task reads this field when it fires rather than
     * capturing the text at posting time.
     */
    internal var search = ""
    /**
     * Bound to the main looper so the delayed search is started on the UI thread; all its posts
     * belong to this fragment and are cleared together.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept only so the next keystroke can cancel an in-flight search before a stale response fills
     * the list.
     */
    private var searchJob: Job? = null

    private lateinit var searchInput: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)
    }

    internal fun enableNextFocus() {
        // NO_ID hands the choice back to the framework's default focus search, so pressing down or
        // right can move into the result list.
        searchInput.nextFocusDownId = View.NO_ID
        searchInput.nextFocusForwardId = View.NO_ID
        searchInput.nextFocusRightId = View.NO_ID

        // nextClusterForwardId exists only from API 26 (O), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchInput.nextClusterForwardId = View.NO_ID
        }
    }

    // Keeps focus on the search input while there are no results to move to
    internal fun disableNextFocus() {
        searchInput.nextFocusDownId = searchInput.id
        searchInput.nextFocusForwardId = searchInput.id
        searchInput.nextFocusRightId = searchInput.id

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchInput.nextClusterForwardId = searchInput.id
        }
    }

    private fun init(view: View) {
        listFragment = VerticalListFragment()
        searchInput = view.findViewById(R.id.search_input)
        messageText = view.findViewById(R.id.message_text)


        // Using the child fragment manager ties the list's lifecycle to this fragment; commit is
        // asynchronous, so the list's own view may not exist yet when init returns.
        val transaction = childFragmentManager.beginTransaction()
        transaction.add(R.id.filtered_list, listFragment)
        transaction.commit()

        // A new VodService is built each time the view is created, from the fragment's context.
        val vodService = VodService(requireContext())

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                search = s.toString()
                // Cancels any pending delayed search and any running one, so only the last
                // keystroke within the delay window triggers a request and fills the list.
                handler.removeCallbacksAndMessages(null)
                searchJob?.cancel()

                // For example, "ab" (2 chars) clears the list and shows the hint without any
                // request, while "abc" (3 chars) goes on to schedule a search.
                if (search.length < 3) {
                    disableNextFocus()
                    listFragment.clearAdapter()
                    messageText.text = getString(R.string.like_looking_special)
                    messageText.visibility = View.VISIBLE
                    return
                }

                // Debounce: search only after typing pauses for a second
                handler.postDelayed({
                    // lifecycleScope belongs to the fragment, so this request is also cancelled
                    // when the fragment is destroyed.
                    searchJob = lifecycleScope.launch(Dispatchers.IO) {
                        val response = vodService.searchVod(search)
                        // Views may only be touched on the main thread, so the result is applied
                        // after switching back from IO.
                        withContext(Dispatchers.Main) {
                            when (response.status) {
                                Status.SUCCESS -> {
                                    // Cleared first so results from an earlier query never remain
                                    // alongside the new outcome.
                                    listFragment.clearAdapter()
                                    // A null list and an empty list are handled the same way: both
                                    // show the no-results message.
                                    if (response.data != null && response.data.isNotEmpty()) {
                                        messageText.visibility = View.INVISIBLE
                                        listFragment.loadData(response.data)
                                        enableNextFocus()
                                    } else {
                                        disableNextFocus()
                                        messageText.text = getString(R.string.unfortunately_find_results_search)
                                        messageText.visibility = View.VISIBLE
                                    }
                                }

                                // The list is not cleared on error, so any items already loaded
                                // remain beneath the message.
                                Status.ERROR -> {
                                    disableNextFocus()
                                    messageText.text = getString(R.string.error_try_search)
                                    messageText.visibility = View.VISIBLE
                                }

                                else -> {}
                            }
                        }
                    }
                }, 1000)
            }
        })
    }
}
