/*
 * Retrofit declarations for the catalogue, watch-time and live channel endpoints. Every call
 * passes the access token as the query parameter t.
 */
package br.cdn.tv.br.stbnative.data.remote

import br.cdn.tv.br.stbnative.channel.ChannelDTO
import br.cdn.tv.br.stbnative.data.remote.responses.CategoryDTO
import br.cdn.tv.br.stbnative.data.remote.responses.VODFullInfo
import br.cdn.tv.br.stbnative.data.remote.responses.VodDTO
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface VodApi {
    @GET("vod/categories")
    suspend fun categories(@Query("t") token: String): List<CategoryDTO>

    @GET("vod/search")
    suspend fun search(@Query("q") text: String, @Query("t") token: String): List<VodDTO>

    /**
     * Stores a title's playback position in whole seconds under its name.
     */
    @POST("vod/time")
    suspend fun updateTime(@Query("vod") vodName: String, @Query("seconds") seconds: Int, @Query("t") token: String)

    /**
     * Returns the full info for a title, including its saved time and episodes.
     */
    @GET("vod/info")
    suspend fun info(@Query("vod") vodName: String, @Query("t") token: String): VODFullInfo

    @GET("channels")
    suspend fun channels(@Query("t") token: String): List<ChannelDTO>

    @GET("channels/{id}")
    suspend fun channel(@Path("id") id: Int, @Query("t") token: String): ChannelDTO
}
