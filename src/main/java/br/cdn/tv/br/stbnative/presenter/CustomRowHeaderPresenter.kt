/*
 * Draws Leanback row headers from the header_item layout and puts the row header's name into its
 * TextView.
 */
package br.cdn.tv.br.stbnative.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

import br.cdn.tv.br.stbnative.R

class CustomRowHeaderPresenter : RowHeaderPresenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        val view = inf.inflate(R.layout.header_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Items must be ListRow, because this hard cast throws for any other type.
        val row = item as ListRow
        // The safe calls skip the update without error when there is no holder, no view, or no
        // headerItem TextView.
        viewHolder?.view?.findViewById<TextView>(R.id.headerItem)?.apply {
            text = row.headerItem?.name.toString()
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}
}
