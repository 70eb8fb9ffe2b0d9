/*
 * Tests project selection. The account's projects are listed with the stored ones pre-checked, and
 * a pasted id is added only if the account may see it. Continue stores the chosen projects, makes
 * the first one primary and asks GatewayService to reconnect. row finds a listed project by the id
 * its row shows.
 */
package com.ellebex.paulinasource

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProjectSelectionTest : AppTest() {
    private fun row(projectId: String): View {
        val container = view<LinearLayout>(R.id.projectsContainer)
        return (0 until container.childCount).map { container.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvProjectId).text == projectId }
    }

    private fun paste(projectId: String) {
        view<EditText>(R.id.etPasteProjectId).setText(projectId)
        click(R.id.btnAddPastedProject)
    }

    @Test
    fun continueStoresTheChosenProjectsAndReconnects() {
        val userId = Backend.addAccount("cy@example.com", "pw", "Cy")
        val school = Backend.addProject(userId, "School")
        val shop = Backend.addProject(userId, "Shop")
        val token = RetrofitClient.instance.login(LoginRequest("cy@example.com", "pw")).execute().body()!!.access_token
        prefs.edit().putString("ACCESS_TOKEN", token)
            .putString("PROJECTS_ARRAY", """[{"projectId":"${school.id}"}]""").commit()
        startApp()
        // Drops the service start made at startup, so the next start seen is the one Continue
        // sends.
        shadowOf(app).clearStartedServices()
        waitFor { view<LinearLayout>(R.id.projectsContainer).childCount == 2 }
        // A project already in PROJECTS_ARRAY starts checked.
        assertTrue(row(school.id).findViewById<CheckBox>(R.id.cbProject).isChecked)

        // An id the account does not own is refused with a toast and adds no row.
        paste("0".repeat(24))
        assertEquals("Project not found. Make sure you own it or have access.", toast())
        paste(shop.id)
        assertTrue(row(shop.id).findViewById<CheckBox>(R.id.cbProject).isChecked)

        click(R.id.btnContinue)
        // The stored entries carry names from the backend although the stored seed held only an
        // id. The first chosen project also fills project_id and api_key.
        val stored = JSONArray(prefs.getString("PROJECTS_ARRAY", null))
        assertEquals(listOf("School", "Shop"), (0 until stored.length()).map { stored.getJSONObject(it).getString("name") })
        assertEquals(school.id, prefs.getString("project_id", null))
        assertEquals(school.apiKey, prefs.getString("api_key", null))
        assertTrue(prefs.getBoolean("IS_LOGGED_IN", false))
        assertEquals("RECONNECT", shadowOf(app).nextStartedService.action)
        assertEquals(R.id.navigation_dashboard, destination())
    }

    @Test
    fun anUnknownTokenListsNothingAndContinueWithNothingChosenStays() {
        // A token the backend does not know makes the project list fail.
        prefs.edit().putString("ACCESS_TOKEN", "unknown").commit()
        startApp()
        waitFor { toast() == "Failed to load projects" }
        // With nothing checked, Continue only toasts and stays on the screen.
        click(R.id.btnContinue)
        assertEquals("Please select a project", toast())
        assertEquals(R.id.navigation_project_selection, destination())
    }

    /** Back closes the screen while the list is on its way; the answer must not crash the app. */
    @Test
    fun leavingBeforeTheListArrivesIsHarmless() {
        prefs.edit().putString("ACCESS_TOKEN", "unknown").commit()
        // Holds the project list, which the screen requests as soon as the splash opens it.
        Backend.gate = CountDownLatch(1)
        startApp()
        pressBack()
        answer()
    }
}
