/*
 * Leanback presenter that draws a VodDTO as a wide banner card. Each card is sized from the
 * screen's pixel size, and its image is loaded through getImage with a skeleton placeholder and an
 * error poster. The buy icon is shown only when the item is selling. Config is created again on
 * every bind to read the base URL for the image path. With isFirst set, each bound card points its
 * up focus at itself.
 */
package br.cdn.tv.br.stbnative.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.Presenter

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.responses.VodDTO
import br.cdn.tv.br.stbnative.util.getImage
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class BannerPresenter(
    private val isFirst: Boolean = false
) : Presenter() {

    private lateinit var config: Config

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inf = LayoutInflater.from(parent.context)

        val view = inf.inflate(R.layout.item_view, parent, false)
        val params = view.layoutParams

        val context = parent.context
        // Sizes come from the display metrics: on a 1920x1080 screen the card is 1728 px wide and
        // 432 px tall.
        params.width = getWidthInPercent(context, 90)
        params.height = getHeightInPercent(context, 40)

        return ViewHolder(view)
    }

    private fun getWidthInPercent(context: Context, percentage: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // The value is multiplied before it is divided, so Int truncation happens only once: 1920
        // * 90 / 100 = 1728.
        return (screenWidth * percentage) / 100
    }

    private fun getHeightInPercent(context: Context, percentage: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels
        return (screenHeight * percentage) / 100
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        config = Config(viewHolder.view.context)
        val baseUrl: String? = config.get(PropertiesEnum.BASE_URL)
        val vodDto = item as? VodDTO

        val imageView = viewHolder.view.findViewById<ImageView>(R.id.poster_image)
        val iconImage = viewHolder.view.findViewById<ImageView>(R.id.cart_vod_buy)
        // The banner path adds a fixed size suffix after the extension, for example
        // Foo_banner.jpg_1920_480 for an item named Foo.
        val imageUrl = "$baseUrl/images/${vodDto?.name}_banner.jpg_1920_480"

        // Items must be VodDTO, because the safe cast above gives null for any other type and !!
        // then throws.
        iconImage.visibility = if (vodDto!!.selling) View.VISIBLE else View.GONE

        if (isFirst) {
            // The view needs an id so it can name itself as its up target, which keeps focus on
            // the card when the user presses up.
            viewHolder.view.id = View.generateViewId()
            viewHolder.view.nextFocusUpId = viewHolder.view.id
        }

        getImage(imageUrl, viewHolder.view.context)
            .placeholder(R.drawable.skeleton_loading)
            .error(R.drawable.error_poster_movie)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // No-op
    }
}
