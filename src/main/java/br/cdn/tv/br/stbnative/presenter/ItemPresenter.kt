/*
 * Leanback presenter that draws a VodDTO as a poster card in a row. Each card is sized to a share
 * of the screen through Common, and a sized poster image is loaded with a placeholder and an error
 * image. The buy icon is shown only when the item is selling. With isFirst set, each bound card
 * points its up focus at itself, so pressing up does not leave the row.
 */
package br.cdn.tv.br.stbnative.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.Presenter

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.responses.VodDTO
import br.cdn.tv.br.stbnative.util.getImage
import br.cdn.tv.br.stbnative.utils.Common
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class ItemPresenter(
    private val isFirst: Boolean = false
) : Presenter() {

    private lateinit var config: Config

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inf = LayoutInflater.from(parent.context)

        val view = inf.inflate(R.layout.item_view, parent, false)
        val params = view.layoutParams
        // The card takes 12% of the screen width and 32% of its height through Common's helpers.
        params.width = Common.getWidthInPercent(parent.context, 12)
        params.height = Common.getHeightInPercent(parent.context, 32)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        config = Config(viewHolder.view.context)
        val baseUrl: String? = config.get(PropertiesEnum.BASE_URL)
        val vodDto = item as? VodDTO

        val imageView = viewHolder.view.findViewById<ImageView>(R.id.poster_image)
        val iconImage = viewHolder.view.findViewById<ImageView>(R.id.cart_vod_buy)
        // The suffix 240_340 asks for a sized poster, for example Foo_poster.jpg_240_340 for an
        // item named Foo.
        val imageUrl = "$baseUrl/images/${vodDto?.name}_poster.jpg_240_340"

        // Items must be VodDTO: the safe cast gives null for other types and !! throws here.
        iconImage.visibility = if (vodDto!!.selling) View.VISIBLE else View.GONE

        if (isFirst) {
            // A generated id is needed before nextFocusUpId can point at the view itself.
            viewHolder.view.id = View.generateViewId()
            viewHolder.view.nextFocusUpId = viewHolder.view.id
        }

        getImage(imageUrl, viewHolder.view.context)
            .placeholder(R.drawable.skeleton_loading)
            .error(R.drawable.error_poster_movie)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
