/*
 * Release info returned by getLatestRelease; the settings screen compares its version.
 */
package com.ellebex.paulinasource

data class AppRelease(val version: String, val downloadUrl: String, val isMandatory: Boolean)
