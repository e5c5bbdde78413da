/*
 * Registers the app's network objects in Hilt's singleton component. One OkHttpClient, which
 * rewrites the User-Agent of every request, backs two Retrofit services, VodApi and AuthApi. Each
 * service decodes JSON with Gson and uses the base URL read from Config. AuthRepository is then
 * built from the AuthApi that Hilt supplies.
 */
package br.cdn.tv.br.stbnative.data.di

import android.content.Context

import br.cdn.tv.br.stbnative.data.remote.AuthApi
import br.cdn.tv.br.stbnative.data.remote.VodApi
import br.cdn.tv.br.stbnative.data.repositories.AuthRepository
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * This client is created once, when the object first loads, and both Retrofit instances share
     * it, so they use one connection pool and the same header rule.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor { chain ->
            // Replace the default user agent with the app's own
            chain.proceed(chain.request().newBuilder()
                .removeHeader("user-agent")
                .addHeader(
                    "User-Agent",
                    "cdntv-stb/1.2.20"
                )
                .build()
            )
        }
        .build()

    @Provides
    @Singleton
    fun provideAuthRepository(api: AuthApi) = AuthRepository(api)

    @Provides
    @Singleton
    fun provideVodApi(@ApplicationContext context: Context): VodApi =
        Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(Config(context).get(PropertiesEnum.BASE_URL))
            .build().create(VodApi::class.java)

    @Provides
    @Singleton
    fun provideAuthApi(@ApplicationContext context: Context): AuthApi =
        Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(Config(context).get(PropertiesEnum.BASE_URL))
            .build().create(AuthApi::class.java)
}
