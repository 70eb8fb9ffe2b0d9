package com.ellebex.paulinasource

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Single shared ApiService, created on first access.
 */
object RetrofitClient {
    /**
     * Retrofit requires the base URL to end with a slash.
     */
    private const val BASE_URL = "https://sms-api.example/v1/"

    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
