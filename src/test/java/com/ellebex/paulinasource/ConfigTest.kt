/*
 * Tests the settings tab of a signed-in user with two linked projects: what it shows, logout, and
 * the update check against each answer Backend can give. Every test starts on that tab with
 * earlier activity starts cleared, so nextStartedActivity sees only what the test itself causes.
 */
package com.ellebex.paulinasource

import android.net.Uri
import android.widget.TextView
import backend.Backend
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConfigTest : AppTest() {
    @Before
    fun openSettings() {
        // IS_LOGGED_IN with a token makes the splash open the dashboard, from which the config tab
        // is reachable.
        prefs.edit().putBoolean("IS_LOGGED_IN", true).putString("ACCESS_TOKEN", "t").putString("project_id", "p1")
            .putString("PROJECTS_ARRAY", """[{"projectId":"p1","name":"Shop"},{"projectId":"p2","name":"School"}]""").commit()
        startApp()
        selectTab(R.id.navigation_config)
        shadowOf(app).clearNextStartedActivities()
    }

    @Test
    fun settingsShowTheGatewayAndLogoutEndsTheSession() {
        assertTrue(view<TextView>(R.id.tvDeviceId).text.startsWith("Device ID: "))
        // All linked project names are shown joined by a comma, in stored order.
        assertEquals("Shop, School", view<TextView>(R.id.tvCurrentProject).text)
        assertEquals("Version: v1.4.1", view<TextView>(R.id.tvAppVersion).text)
        click(R.id.btnChangeProject)
        assertEquals(R.id.navigation_project_selection, destination())

        navigate(R.id.navigation_config)
        click(R.id.btnLogout)
        listOf("IS_LOGGED_IN", "ACCESS_TOKEN", "PROJECTS_ARRAY", "project_id").forEach { assertFalse(prefs.contains(it)) }
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(R.id.navigation_login, destination())
    }

    @Test
    fun updateCheckOpensTheNewReleaseOrTheFallback() {
        // A newer release toasts and opens its URL. The same version only toasts, and no release
        // reports a server failure.
        Backend.release = "1.5.0" to "http://127.0.0.1/app-1.5.0.apk"
        click(R.id.btnUpdateApp)
        waitFor { toast() == "Nova Atualização Descoberta: v1.5.0" }
        assertEquals(Uri.parse("http://127.0.0.1/app-1.5.0.apk"), shadowOf(app).nextStartedActivity.data)

        Backend.release = "1.4.1" to "http://127.0.0.1/app-1.4.1.apk"
        click(R.id.btnUpdateApp)
        waitFor { toast() == "Estás na Versão Mais Recente" }
        assertNull(shadowOf(app).nextStartedActivity)

        Backend.release = null
        click(R.id.btnUpdateApp)
        waitFor { toast() == "Falha ao contactar servidor de Atualizações." }

        // With the backend stopped, the check fails on the network and falls back to a fixed
        // download address for the installed version, opened exactly once.
        Backend.stop()
        click(R.id.btnUpdateApp)
        waitFor { toast()!!.startsWith("Erro de rede ao verificar versão: ") }
        assertEquals("https://downloads.example/sms_apk_version/smsgateway-1.4.1.apk", shadowOf(app).nextStartedActivity.dataString)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun leavingBeforeTheUpdateAnswerOpensNothing() {
        Backend.release = "1.5.0" to "http://127.0.0.1/app-1.5.0.apk"
        // The held answer arrives after Back closed the screen: the toast still shows, but no
        // activity is started.
        Backend.gate = CountDownLatch(1)
        click(R.id.btnUpdateApp)
        pressBack()
        answer()
        assertEquals("Nova Atualização Descoberta: v1.5.0", toast())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
