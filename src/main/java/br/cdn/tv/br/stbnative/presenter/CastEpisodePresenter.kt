/*
 * Leanback presenter that draws a VODFullInfo as a small episode card. Each card is sized to a
 * share of the screen through Common, and its poster is loaded from a path built with the
 * configured base URL. With isFirst set, each bound card points its left focus at itself.
 */
package br.cdn.tv.br.stbnative.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.Presenter

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.responses.VODFullInfo
import br.cdn.tv.br.stbnative.util.getImage
import br.cdn.tv.br.stbnative.utils.Common
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class CastEpisodePresenter(
    private val isFirst: Boolean = false
) : Presenter() {

    private lateinit var config: Config

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inf = LayoutInflater.from(parent.context)

        val view = inf.inflate(R.layout.episode_item_view, parent, false)
        val params = view.layoutParams
        // The card takes 11% of the screen width and 29% of the height, making it narrower than
        // ItemPresenter's 12% by 32% cards.
        params.width = Common.getWidthInPercent(parent.context, 11)
        params.height = Common.getHeightInPercent(parent.context, 29)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // This is a hard cast, so binding any item that is not a VODFullInfo throws
        // ClassCastException.
        val vodDto = item as VODFullInfo
        config = Config(viewHolder.view.context)
        val baseUrl: String? = config.get(PropertiesEnum.BASE_URL)

        val imageView = viewHolder.view.findViewById<ImageView>(R.id.episode_image)
        // There is no size suffix here, unlike the other presenters, so the path is just
        // name_poster.jpg under the base URL's images folder.
        val imageUrl = "$baseUrl/images/${vodDto.name}_poster.jpg"

        if (isFirst) {
            // A generated id lets the view name itself as its left target, so pressing left stays
            // on this card.
            viewHolder.view.id = View.generateViewId()
            viewHolder.view.nextFocusLeftId = viewHolder.view.id
        }

        getImage(imageUrl, viewHolder.view.context)
            .placeholder(R.drawable.skeleton_loading)
            .error(R.drawable.error_poster_movie)
            .transition(
                DrawableTransitionOptions
                    .withCrossFade()
            )
            .into(imageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
