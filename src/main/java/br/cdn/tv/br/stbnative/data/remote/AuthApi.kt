/*
 * Retrofit declarations for the authentication and account endpoints. Each call suspends and
 * throws on a failing HTTP status, and call turns that failure into an error Resource carrying the
 * status code.
 */
package br.cdn.tv.br.stbnative.data.remote

import br.cdn.tv.br.stbnative.auth.AuthResponseDTO
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewDTO
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.data.remote.responses.SelfAccount
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {
    /**
     * Login credentials are sent as a form body rather than JSON.
     */
    @FormUrlEncoded
    @POST("auth/login")
    suspend fun login(@Field("username") username: String, @Field("password") password: String): AuthResponseDTO

    @POST("auth/renew")
    suspend fun renewToken(@Body body: AuthRenewDTO): AuthRenewResponseDTO

    /**
     * The access token goes in the t query parameter and the refresh token goes in the JSON body.
     */
    @POST("auth/logout")
    suspend fun logout(@Query("t") token: String, @Body body: AuthRenewDTO)

    @GET("account/self")
    suspend fun selfAccount(@Query("t") token: String): SelfAccount

    /**
     * Both values travel as query parameters, and the request has no body.
     */
    @POST("account/validate-email")
    suspend fun validateEmail(@Query("email") email: String, @Query("t") token: String)
}
