/*
 * Tests the contacts sync button. With permission, the address book is read, its numbers are
 * cleaned, the result is uploaded through GatewayService's socket and the count is shown on the
 * button; without permission, the denial is logged. A ContentProvider registered for the contacts
 * authority serves three fixed rows.
 */
package com.ellebex.paulinasource

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.TextView
import backend.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

class ContactsTest : AppTest() {
    /** The phone's address book. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                // The rows hold a formatted number, a blank number and a national format, so
                // cleaning and dropping are both exercised.
                addRow(arrayOf("Ana", "+351 912-345-678"))
                addRow(arrayOf("Bo", " "))
                addRow(arrayOf("Cy", "(21) 555 0100"))
            }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun syncUploadsTheAddressBookWithNumbersStripped() {
        // Registered under the contacts authority, so the app's query of Phone content reaches
        // this provider.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", Contacts())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val project = Backend.addProject("owner", "Shop")
        prefs.edit().putBoolean("IS_LOGGED_IN", true).putString("project_id", project.id).putString("api_key", project.apiKey).commit()
        val service = startGateway()
        // The sync needs an open socket, so registration must finish first.
        waitFor { Backend.isPhoneRegistered(project.id) }

        click(R.id.btnSyncContacts)
        // Two of the three rows reach the backend: spaces, dashes and parentheses are removed, a
        // leading + is kept, and the row with a blank number is left out.
        waitFor { view<TextView>(R.id.btnSyncContacts).text == "Synced 2 Contacts" }
        val uploaded = Backend.contacts[project.id]!!
        assertEquals(listOf("Ana" to "+351912345678", "Cy" to "215550100"),
            (0 until uploaded.length()).map { uploaded.getJSONObject(it).let { c: JSONObject -> c.getString("name") to c.getString("phone") } })
        service.destroy()
    }

    @Test
    fun aDeniedPermissionIsLogged() {
        prefs.edit().putBoolean("IS_LOGGED_IN", true).commit()
        startApp()
        click(R.id.btnSyncContacts)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        // Answers the permission request directly with a denial, as the system dialog would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(view<TextView>(R.id.tvLogs).text.contains("Contacts sync failed: Permission denied."))
    }
}
