package com.ellebex.paulinasource

data class LoginRequest(val email: String, val password: String)
