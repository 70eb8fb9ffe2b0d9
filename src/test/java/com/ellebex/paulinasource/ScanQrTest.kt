/*
 * Tests the QR scanner by feeding its camera a generated frame. A JSON code with a projectId links
 * that project or updates its entry and opens the dashboard, and a bare id links with an empty
 * key. Anything else is refused with a toast. scan reaches the scanner's camera through reflection
 * and hands it a frame that holds the code.
 */
package com.ellebex.paulinasource

import android.Manifest
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanQrTest : AppTest() {
    @Before
    fun openScanner() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        startApp()
        click(R.id.btnScanQr)
        shadowOf(app).clearStartedServices()
    }

    /**
     * Reads a private field by name, so the scanner's camera can be reached from outside.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** Shows the camera a frame with the text as a QR code. */
    @Suppress("DEPRECATION")
    private fun scan(text: String) {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as ScanQrFragment
        val camera = field(field(fragment, "codeScanner"), "camera") as Camera
        val size = camera.parameters.previewSize
        // The code is drawn square at the preview height, so it fits inside the frame starting at
        // its top-left corner.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
        // A YUV 4:2:0 frame needs width×height luminance bytes plus half as many for colour, so
        // 640×480 gives 460800. -1 is byte 0xFF, white, and each dark module of the code is
        // written as 0, black.
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) frame[y * size.width + x] = 0
        shadowOf(camera).invokePreviewCallback(frame)
        idle()
    }

    @Test
    fun jsonCodeLinksItsProjectAndOpensTheDashboard() {
        prefs.edit().putString("PROJECTS_ARRAY", """[{"projectId":"p1","apiKey":"old","name":"Old"}]""").commit()
        // A new projectId is appended, giving two stored projects, and the service is told to
        // reconnect.
        scan("""{"projectId":"p2","name":"Shop","apiKey":"k2"}""")
        assertEquals(R.id.navigation_dashboard, destination())
        assertEquals("RECONNECT", shadowOf(app).nextStartedService.action)
        assertEquals(2, JSONArray(prefs.getString("PROJECTS_ARRAY", null)).length())

        navigate(R.id.navigation_scan_qr)
        // A known projectId has its entry replaced in place, keeping the order, and becomes the
        // primary project.
        scan("""{"projectId":"p1","name":"School","apiKey":"k1"}""")
        val stored = JSONArray(prefs.getString("PROJECTS_ARRAY", null))
        assertEquals("""[{"projectId":"p1","apiKey":"k1","name":"School"},{"projectId":"p2","apiKey":"k2","name":"Shop"}]""", stored.toString())
        assertEquals("p1", prefs.getString("project_id", null))
        assertEquals("k1", prefs.getString("api_key", null))
        assertTrue(prefs.getBoolean("IS_LOGGED_IN", false))
        assertEquals(R.id.navigation_dashboard, destination())
    }

    @Test
    fun bareIdLinksAndOtherCodesAreRefused() {
        prefs.edit().putString("project_id", "p1").putString("api_key", "k1")
            .putString("PROJECTS_ARRAY", """[{"projectId":"p1","apiKey":"k1","name":"Shop"}]""").commit()
        // JSON without a projectId is refused as invalid, while text that is neither JSON nor a
        // bare id reports a scanning error; neither leaves the scanner.
        scan("""{"name":"No id"}""")
        assertEquals("Invalid QR Code", toast())
        click(R.id.scanner_view)
        scan("hello")
        assertEquals("Error scanning QR", toast())
        assertEquals(R.id.navigation_scan_qr, destination())

        click(R.id.scanner_view)
        // A bare id is appended with an empty api_key and becomes the primary project.
        scan("0123456789abcdef01234567")
        assertEquals("0123456789abcdef01234567", prefs.getString("project_id", null))
        assertEquals("", prefs.getString("api_key", null))
        assertEquals(listOf("p1", "0123456789abcdef01234567"), JSONArray(prefs.getString("PROJECTS_ARRAY", null)).let { stored ->
            (0 until stored.length()).map { stored.getJSONObject(it).getString("projectId") }
        })
        assertTrue(prefs.getBoolean("IS_LOGGED_IN", false))
        assertEquals("RECONNECT", shadowOf(app).nextStartedService.action)
        assertEquals(R.id.navigation_dashboard, destination())
    }
}
