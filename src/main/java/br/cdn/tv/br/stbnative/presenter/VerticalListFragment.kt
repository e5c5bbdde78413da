/*
 * A five-column grid of catalogue items whose contents are filled and emptied from outside through
 * loadData and clearAdapter. Clicking an item opens its detail screen by name.
 */
package br.cdn.tv.br.stbnative.presenter

import android.content.Intent

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.VerticalGridPresenter

import br.cdn.tv.br.stbnative.data.remote.responses.VodDTO
import br.cdn.tv.br.stbnative.presentation.DetailActivity

class VerticalListFragment : VerticalGridSupportFragment() {
    // Created here because SearchFragment may clear it before this fragment is attached
    private val listAdapter = ArrayObjectAdapter(ItemPresenter())

    init {
        gridPresenter = VerticalGridPresenter().apply { numberOfColumns = 5 }
        // The grid presenter, adapter and click handler are all set in init, before the fragment
        // is attached.
        adapter = listAdapter
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            startActivity(Intent(requireContext(), DetailActivity::class.java).putExtra("vodName", (item as VodDTO).name))
        }
    }

    fun loadData(list: List<VodDTO>) {
        // Inserts the list at the front without removing old items, so call clearAdapter first to
        // replace the results.
        listAdapter.addAll(0, list)
    }

    fun clearAdapter() {
        listAdapter.clear()
    }
}
