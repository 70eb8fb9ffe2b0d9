/*
 * Holds one project as returned by getProjects, with nullable owner and key.
 */
package com.ellebex.paulinasource

data class Project(
    val _id: String,
    val name: String,
    val owner: String?,
    val apiKey: String?
)
