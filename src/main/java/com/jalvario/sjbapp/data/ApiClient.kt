package com.jalvario.sjbapp.data

import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The one Retrofit service, on [ApiConfig.BASE_URL] with the app's lenient Json. */
object ApiClient {
    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .addConverterFactory(getJson().asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }
}
