package com.pellelix.islamic.api

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A singleton that creates, stores, and provides the single Retrofit client used across the whole
 * application.
 */
object APIClient {
    private var retrofit: Retrofit? = null
    private lateinit var lang: String

    const val BASE_URL = "http://backend.example/"
    const val TAFSER_URL: String = "Extra/Quran/Tafser/Audio/3/{000}.mp3"
    const val MAANEE_URL: String = "api/DownloadData/maanee/2.db"
    const val ERAB_URL: String = "api/DownloadData/erab/1.db"
    const val VIRTUE_URL: String = "api/DownloadData/Virtue/1.db"
    const val NZOLSURA_URL: String = "api/DownloadData/nzolsura/1.db"
    const val TAFSER_TEXT_URL: String = "api/DownloadData/tafaser/"
    const val TRANSLATION_URL: String = "api/DownloadData/tarajem/"



    // This method returns the singleton Retrofit instance used for all API calls.
    // The timeout only takes effect when the instance is first created.
    fun getInstance(timeout: Long): Retrofit {
        lang = Locale.getDefault().language.toString()
        val httpClient = OkHttpClient.Builder()
            .addInterceptor { chain: Interceptor.Chain ->
                val request = chain.request().newBuilder()
                    .addHeader("Accept-Language", lang)
                    .build()
                chain.proceed(request)
            }
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .build()
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()
        }
        return retrofit!!
    }

    // This method returns the API interface built from the Retrofit instance
    fun getClient(): APIInterface {
            lang = Locale.getDefault().language.toString()
            return getInstance(100).create(APIInterface::class.java)
        }
}
