/*
 * Retrofit calls to the backend: auth/login trades credentials for a session, projects lists the
 * projects the sent Authorization header grants, and releases/latest returns the newest app
 * release.
 */
package com.ellebex.paulinasource

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    @POST("auth/login")
    fun login(@Body request: LoginRequest): Call<LoginResponse>

    /**
     * token is the whole Authorization header value, "Bearer " included.
     */
    @GET("projects")
    fun getProjects(@Header("Authorization") token: String): Call<List<Project>>

    @GET("releases/latest")
    fun getLatestRelease(): Call<AppRelease>
}
