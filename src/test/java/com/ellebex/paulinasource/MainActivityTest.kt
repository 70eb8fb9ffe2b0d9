/*
 * Checks where the splash routes for each stored session. Nothing stored opens login, a token
 * alone opens project selection, and IS_LOGGED_IN opens the dashboard, the only one of the three
 * that shows the bottom nav. Startup also starts GatewayService and asks for the SMS and
 * phone-state permissions.
 */
package com.ellebex.paulinasource

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun splashOpensTheScreenThatTheStoredSessionCallsFor() {
        startApp()
        assertEquals(R.id.navigation_login, destination())
        assertEquals(View.GONE, view<View>(R.id.nav_view).visibility)
        val started = shadowOf(app).nextStartedService
        assertEquals(GatewayService::class.java.name, started.component?.className)
        assertEquals(
            listOf(android.Manifest.permission.SEND_SMS, android.Manifest.permission.READ_PHONE_STATE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.take(2)
        )

        // Each startApp builds a new activity, which reads the stored session again.
        prefs.edit().putString("ACCESS_TOKEN", "token").commit()
        startApp()
        assertEquals(R.id.navigation_project_selection, destination())
        assertEquals(View.GONE, view<View>(R.id.nav_view).visibility)

        prefs.edit().putBoolean("IS_LOGGED_IN", true).commit()
        startApp()
        assertEquals(R.id.navigation_dashboard, destination())
        assertEquals(View.VISIBLE, view<View>(R.id.nav_view).visibility)
    }
}
