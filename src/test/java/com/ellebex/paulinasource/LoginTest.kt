/*
 * Tests the login screen against Backend. A correct sign-in stores the session and lists the
 * account's projects, while refusals, empty fields and network errors only toast. An answer that
 * arrives after the screen closed must not crash the app.
 */
package com.ellebex.paulinasource

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    private fun signIn(email: String, password: String) {
        view<EditText>(R.id.etEmail).setText(email)
        view<EditText>(R.id.etPassword).setText(password)
        click(R.id.btnLogin)
    }

    @Test
    fun signInStoresTheSessionAndListsTheAccountsProjects() {
        val userId = Backend.addAccount("ana@example.com", "secret", "Ana")
        Backend.addProject(userId, "Shop")
        startApp()
        signIn("ana@example.com", "secret")
        waitFor { destination() == R.id.navigation_project_selection }
        assertEquals(userId, prefs.getString("USER_ID", null))
        assertEquals("Ana", prefs.getString("USER_NAME", null))
        assertTrue(prefs.getString("ACCESS_TOKEN", "")!!.isNotEmpty())
        waitFor { view<LinearLayout>(R.id.projectsContainer).childCount == 1 }
        assertEquals("Shop", view<TextView>(R.id.tvProjectName).text)
    }

    @Test
    fun refusedEmptyAndFailedSignInsEachSaySo() {
        Backend.addAccount("bo@example.com", "right", "Bo")
        startApp()
        signIn("bo@example.com", "wrong")
        // A refused sign-in toasts the HTTP code and stores no token.
        waitFor { toast() == "Login failed: 401" }
        assertNull(prefs.getString("ACCESS_TOKEN", null))

        signIn("bo@example.com", "")
        // Empty fields are caught before any request, so the toast is checked without waiting.
        assertEquals("Please fill all fields", toast())

        Backend.stop()
        signIn("bo@example.com", "right")
        // With the backend stopped the call fails, and the toast starts with "Error: " followed by
        // the failure text.
        waitFor { toast()!!.startsWith("Error: ") }
        assertNull(prefs.getString("ACCESS_TOKEN", null))

        click(R.id.btnScanQr)
        assertEquals(R.id.navigation_scan_qr, destination())
    }

    /** Back closes the login screen while the answer is on its way; the answer must not crash the app. */
    @Test
    fun leavingBeforeTheAnswerIsHarmless() {
        Backend.addAccount("di@example.com", "pw", "Di")
        startApp()
        // Set just before the sign-in, so the login answer is the one held.
        Backend.gate = CountDownLatch(1)
        signIn("di@example.com", "pw")
        pressBack()
        answer()
    }
}
