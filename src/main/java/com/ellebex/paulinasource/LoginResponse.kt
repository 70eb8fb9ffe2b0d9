/*
 * Login reply body; the login screen saves all three fields to shared preferences.
 */
package com.ellebex.paulinasource

data class LoginResponse(
    val access_token: String,
    val userId: String,
    val name: String
)
