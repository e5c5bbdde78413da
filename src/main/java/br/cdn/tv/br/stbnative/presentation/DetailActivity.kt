/*
 * Shows one title's details. It loads the title's full info on the IO dispatcher, then fills the
 * title, description and poster on the main thread. It also wires a play button that passes the
 * name and saved time to the player screen, and lists the episodes in a horizontal row. Choosing
 * an episode opens another instance of this same screen for that episode's name. When the response
 * carries no data, nothing is filled and the layout keeps its defaults.
 */
package br.cdn.tv.br.stbnative.presentation

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.lifecycleScope

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.responses.VODFullInfo
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.presentation.player.PlaybackActivity
import br.cdn.tv.br.stbnative.presenter.CastEpisodePresenter
import br.cdn.tv.br.stbnative.util.getImage
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads its title once in onCreate. PlaybackActivity comes back here with CLEAR_TOP (no SINGLE_TOP),
 * which recreates this activity, so the saved time is read again.
 */
class DetailActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        // vodName is required, and a launch without it fails at this line.
        val vodName = intent.getStringExtra("vodName")!!
        val baseUrl = Config(this).get(PropertiesEnum.BASE_URL)

        lifecycleScope.launch(Dispatchers.IO) {
            val response = VodService(applicationContext).info(vodName)
            withContext(Dispatchers.Main) {
                val info = response.data ?: return@withContext
                findViewById<TextView>(R.id.detail_title).text = info.title
                findViewById<TextView>(R.id.detail_description).text = info.description
                // The poster URL is built from the title name. For example, a name abc gives
                // base/images/abc_poster.jpg, and the error drawable replaces any poster that
                // fails to load.
                getImage("$baseUrl/images/${info.name}_poster.jpg", this@DetailActivity)
                    .error(R.drawable.error_poster_movie)
                    .into(findViewById<ImageView>(R.id.detail_image))

                val playButton = findViewById<TextView>(R.id.btn_play)
                playButton.setOnClickListener {
                    val intent = Intent(this@DetailActivity, PlaybackActivity::class.java)
                    intent.putExtra("title", info.title)
                    intent.putExtra("vodName", info.name)
                    // The saved position is passed on exactly as received, as text in seconds or
                    // null.
                    intent.putExtra("currentTime", info.currentTime)
                    startActivity(intent)
                }
                // Focus starts on the play button, so the centre key plays at once.
                playButton.requestFocus()
                // When there are no episodes, the row stays empty.
                showEpisodes(info.episodes.orEmpty())
            }
        }
    }

    private fun showEpisodes(episodes: List<VODFullInfo>) {
        val first = CastEpisodePresenter(true)
        val others = CastEpisodePresenter()
        val episodesAdapter = ArrayObjectAdapter(object : PresenterSelector() {
            // An identity check against the first episode. With an empty list, getPresenter is
            // never called because no item is added.
            override fun getPresenter(item: Any?) = if (item === episodes[0]) first else others
        })
        episodesAdapter.addAll(0, episodes)

        val bridgeAdapter = ItemBridgeAdapter(episodesAdapter)
        bridgeAdapter.setAdapterListener(object : ItemBridgeAdapter.AdapterListener() {
            override fun onBind(viewHolder: ItemBridgeAdapter.ViewHolder) {
                // The item is read from the holder at click time, so a recycled view opens the
                // episode it currently shows.
                viewHolder.itemView.setOnClickListener {
                    // Stacks a new detail screen for the episode, and that screen loads its own
                    // info.
                    val intent = Intent(this@DetailActivity, DetailActivity::class.java)
                    intent.putExtra("vodName", (viewHolder.item as VODFullInfo).name)
                    startActivity(intent)
                }
            }
        })
        findViewById<HorizontalGridView>(R.id.episodes_list).adapter = bridgeAdapter
    }
}
