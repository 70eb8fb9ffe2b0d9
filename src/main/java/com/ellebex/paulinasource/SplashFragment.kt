/*
 * Shows the splash layout for two seconds, then reads the saved login flag and access token and
 * navigates to the dashboard, login or project selection, removing the splash from the back stack.
 */
package com.ellebex.paulinasource

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

class SplashFragment : Fragment(R.layout.fragment_splash) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Handler(Looper.getMainLooper()).postDelayed({
            checkAuthAndNavigate()
        }, 2000)
    }

    private fun checkAuthAndNavigate() {
        // The delayed callback still runs if the fragment was removed during the wait, and
        // requireContext and findNavController would throw then.
        if (!isAdded) return

        val prefs = requireContext().getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
        val isLoggedIn = prefs.getBoolean("IS_LOGGED_IN", false)
        // A missing or empty token both count as not configured.
        val isConfigured = !prefs.getString("ACCESS_TOKEN", null).isNullOrEmpty()

        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.navigation_splash, true)
            .build()

        // The login flag is checked first, so a logged-in user reaches the dashboard even without
        // a stored token.
        if (isLoggedIn) {
            findNavController().navigate(R.id.navigation_dashboard, null, navOptions)
        } else if (!isConfigured) {
            findNavController().navigate(R.id.navigation_login, null, navOptions)
        } else {
            // Has an access token but is not logged in yet
            findNavController().navigate(R.id.navigation_project_selection, null, navOptions)
        }
    }
}
