/*
 * The catalogue home screen, with one row of items per category. The rows are loaded when the view
 * is created, and the host activity shows a loading screen during the call. Clicking an item opens
 * its detail screen by name. The host must be a VodActivity, because this fragment casts its
 * activity.
 */
package br.cdn.tv.br.stbnative.presentation

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.lifecycleScope

import br.cdn.tv.br.stbnative.data.remote.responses.VodDTO
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.presenter.BannerPresenter
import br.cdn.tv.br.stbnative.presenter.CustomRowHeaderPresenter
import br.cdn.tv.br.stbnative.presenter.ItemPresenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VodHome : RowsSupportFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is set in onCreate, before any rows exist. Only catalogue items open the
        // detail screen.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is VodDTO) {
                startActivity(Intent(requireContext(), DetailActivity::class.java).putExtra("vodName", item.name))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is a hard cast, so any other host activity throws here.
        val vodActivity = activity as VodActivity
        vodActivity.showLoading()

        lifecycleScope.launch(Dispatchers.IO) {
            val response = VodService(vodActivity).all()
            withContext(Dispatchers.Main) {
                val rowPresenter = ListRowPresenter()
                rowPresenter.headerPresenter = CustomRowHeaderPresenter()
                val rowsAdapter = ArrayObjectAdapter(rowPresenter)

                // One row per category; only the first row blocks focus from moving up
                response.data?.forEachIndexed { index, category ->
                    val isFirst = index == 0
                    // The theme banner selects the banner presenter; any other theme gets plain
                    // items. For example, categories [banner, films] give a banner row with id 0,
                    // flagged as first, and an item row with id 1.
                    val presenter = if (category.theme == "banner") BannerPresenter(isFirst) else ItemPresenter(isFirst)
                    val listAdapter = ArrayObjectAdapter(presenter)
                    listAdapter.addAll(0, category.vods)
                    rowsAdapter.add(ListRow(HeaderItem(index.toLong(), category.title), listAdapter))
                }
                // An error response leaves an empty adapter, but the loading screen is still
                // hidden.
                adapter = rowsAdapter
                vodActivity.hideLoading()
                // The nav bar's closing request found the container hidden by the loading screen
                verticalGridView.requestFocus()
            }
        }
    }
}
