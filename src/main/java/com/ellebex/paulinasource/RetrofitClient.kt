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

    /**
     * The system property sms.api.baseUrl points the app (REST and GatewayService's socket) at
     * another backend, such as one on this machine.
     */
    val baseUrl: String = System.getProperty("sms.api.baseUrl", BASE_URL)

    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
