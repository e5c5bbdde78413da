/*
 * Loads the VOD catalogue and, on the main thread, shows the streaming menu entry only when the
 * catalogue is non-empty and the username is not the one excluded value; an error hides it and
 * other statuses leave it unchanged.
 */
package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VodMenuUpdater(
    private val vodService: VodService,
    private val fragment: PlayerFragment
) {
    suspend fun execute() {
        val vodData = vodService.all()
        withContext(Dispatchers.Main) {
            when (vodData.status) {
                Status.SUCCESS -> {
                    // Does nothing if the nav view or menu item is absent.
                    fragment.navView?.menu?.findItem(R.id.streaming)?.let {
                        it.isVisible = !vodData.data.isNullOrEmpty() && fragment.username != "apple"
                    }
                }
                Status.ERROR -> {
                    fragment.navView?.menu?.findItem(R.id.streaming)?.isVisible = false
                }
                else -> {}
            }
        }
    }
}
