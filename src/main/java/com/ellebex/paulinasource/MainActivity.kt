/*
 * Hosts the app's navigation and starts the gateway service at launch. onCreate inflates the
 * layout, wires the bottom navigation to the NavHostFragment's controller and hides that bar on
 * the splash, login and project-selection screens. It then asks for any runtime permissions still
 * missing and starts GatewayService as a foreground service. The permission request is
 * asynchronous, so starting the service does not wait for the user's answer.
 */
package com.ellebex.paulinasource

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Setup Navigation
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // Selecting a bottom-nav item navigates to the destination with the matching ID, and the
        // checked item follows the current destination.
        navView.setupWithNavController(navController)

        // Toggle Bottom Nav Visibility based on destination
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.navigation_splash,
                R.id.navigation_login, 
                R.id.navigation_project_selection -> {
                    // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
                    navView.visibility = View.GONE
                }
                else -> {
                    navView.visibility = View.VISIBLE
                }
            }
        }

        checkAndRequestPermissions()
        startService()
    }

    private fun checkAndRequestPermissions() {
        val permissionsToRequest = mutableListOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE
        )

        // Foreground Service Permission (Android 9+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissionsToRequest.add(Manifest.permission.FOREGROUND_SERVICE)
        }

        // Notification Permission (Android 13/Tiramisu+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Filter out already granted permissions
        val permissionsNeeded = permissionsToRequest.filter { 
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED 
        }

        // Only permissions not yet granted are asked for; when all are granted, no dialog appears.
        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toTypedArray(), 100)
        }
    }

    private fun startService() {
        val intent = Intent(this, GatewayService::class.java)
        // Runs on every onCreate, including recreation after rotation, and before any permission
        // result has arrived.
        startForegroundService(intent)
    }
}
