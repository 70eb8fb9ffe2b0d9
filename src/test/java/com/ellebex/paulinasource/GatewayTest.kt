/*
 * Tests GatewayService together with the dashboard. An SMS job from Backend is sent, reported and
 * counted; a wrong key is refused; choosing other projects and sending RECONNECT moves the phone's
 * registration; and the dashboard sends users without a session away. link stores projects in
 * PROJECTS_ARRAY the way the service reads them.
 */
package com.ellebex.paulinasource

import android.telephony.SmsManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import backend.Backend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GatewayTest : AppTest() {
    private fun link(vararg projects: Backend.Project) {
        val array = JSONArray()
        projects.forEach { array.put(JSONObject().put("projectId", it.id).put("apiKey", it.apiKey).put("name", it.name)) }
        prefs.edit().putBoolean("IS_LOGGED_IN", true).putString("PROJECTS_ARRAY", array.toString()).commit()
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    @Test
    fun anSmsJobIsSentCountedAndShownOnTheDashboard() {
        val project = Backend.addProject("owner", "Shop")
        link(project)
        val service = startGateway()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals("Linked Projects: 1", text(R.id.tvGreeting))
        waitFor { text(R.id.tvStatusBadge) == "Connected" }
        assertEquals(ContextCompat.getColor(app, R.color.primary_green), view<TextView>(R.id.tvStatusBadge).currentTextColor)

        // The returned job key is how Backend.outcomes records the service's sms_status answer.
        val job = Backend.sendSms(project.id, "+351912345678", "Your code is 1234")!!
        // Waits for both the backend outcome and the newest log line, which the dashboard shows
        // first.
        waitFor { Backend.outcomes[job] == "sent" && text(R.id.tvLogs).lines().first().endsWith("SMS sent to +351912345678") }
        assertEquals("1", text(R.id.tvSentCount))
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+351912345678", sms.destinationAddress)
        assertEquals("Your code is 1234", sms.text)

        // An empty message makes the send throw, so the job is reported failed and the failed
        // counter rises to 1.
        val empty = Backend.sendSms(project.id, "+351912345678", "")!!
        waitFor { Backend.outcomes[empty] == "failed" && text(R.id.tvFailedCount) == "1" }

        // A fresh dashboard shows the counts stored in prefs and still reaches Connected while the
        // same service keeps running.
        startApp()
        assertEquals("1", text(R.id.tvSentCount))
        assertEquals("1", text(R.id.tvFailedCount))
        waitFor { text(R.id.tvStatusBadge) == "Connected" }
        service.destroy()
    }

    @Test
    fun aWrongApiKeyLeavesTheGatewayDisconnected() {
        val project = Backend.addProject("owner", "Shop")
        // The same project id with the wrong key is refused by the backend, so the status never
        // leaves its initial Disconnected.
        link(Backend.Project(project.id, "Shop", "owner", "wrong key"))
        val service = startGateway()
        waitFor { text(R.id.tvLogs).contains("Registration refused for project Shop") }
        assertEquals("Disconnected", text(R.id.tvStatusBadge))
        assertEquals(ContextCompat.getColor(app, R.color.error_red), view<TextView>(R.id.tvStatusBadge).currentTextColor)
        assertFalse(Backend.isPhoneRegistered(project.id))
        service.destroy()
    }

    @Test
    fun reconnectRegistersTheChosenProjectAndLogoutDropsThePhone() {
        val userId = Backend.addAccount("di@example.com", "pw", "Di")
        val first = Backend.addProject(userId, "First")
        val second = Backend.addProject(userId, "Second")
        // A real token from the login endpoint lets project selection list both of the account's
        // projects.
        prefs.edit().putString("ACCESS_TOKEN", RetrofitClient.instance.login(LoginRequest("di@example.com", "pw")).execute().body()!!.access_token).commit()
        link(first)
        val service = startGateway()
        waitFor { Backend.isPhoneRegistered(first.id) }

        navigate(R.id.navigation_project_selection)
        val container = view<LinearLayout>(R.id.projectsContainer)
        // Clicking each listed row toggles it, so the first, linked and pre-checked, is dropped
        // and the second is chosen.
        waitFor { container.childCount == 2 }
        (0 until container.childCount).map { container.getChildAt(it) }.forEach(View::performClick)
        click(R.id.btnContinue)
        // The RECONNECT intent is delivered to the running service as its second start, which
        // closes the old socket and registers the new choice.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { Backend.isPhoneRegistered(second.id) && !Backend.isPhoneRegistered(first.id) }

        selectTab(R.id.navigation_config)
        click(R.id.btnLogout)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        // Destroying the service closes the socket, which ends the remaining registration on the
        // backend.
        waitFor { !Backend.isPhoneRegistered(second.id) }
    }

    @Test
    fun theDashboardSendsAUserWhoIsNotLoggedInAway() {
        prefs.edit().putBoolean("IS_LOGGED_IN", true).commit()
        startApp()
        // The flag is removed after start, so the redirect comes from the dashboard's own check
        // when it is reopened.
        prefs.edit().remove("IS_LOGGED_IN").commit()
        selectTab(R.id.navigation_config)
        selectTab(R.id.navigation_dashboard)
        assertEquals(R.id.navigation_login, destination())

        // A token without the flag leads to project selection instead of login.
        prefs.edit().putString("ACCESS_TOKEN", "t").commit()
        navigate(R.id.navigation_dashboard)
        assertEquals(R.id.navigation_project_selection, destination())
    }
}
