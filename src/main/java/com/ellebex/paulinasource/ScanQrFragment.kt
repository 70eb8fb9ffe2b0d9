/*
 * Links a project by scanning a QR code with the camera. A decoded text that parses as a JSON
 * object with a non-empty projectId adds or updates that project in PROJECTS_ARRAY and makes it
 * the primary project. A text whose handling throws, such as one that is not a JSON object, is
 * stored as a bare project ID if it is exactly 24 characters long. Either way the fragment marks
 * the user logged in, sends GatewayService a RECONNECT intent and opens the dashboard; the camera
 * preview starts once permission is held and is released on every pause.
 */
package com.ellebex.paulinasource

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import org.json.JSONArray
import org.json.JSONObject

class ScanQrFragment : Fragment() {

    /**
     * Created in onViewCreated; onResume checks isInitialized before touching it.
     */
    private lateinit var codeScanner: CodeScanner

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_scan_qr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val scannerView = view.findViewById<CodeScannerView>(R.id.scanner_view)
        val activity = requireActivity()
        codeScanner = CodeScanner(activity, scannerView)
        
        codeScanner.decodeCallback = DecodeCallback {
            // The Toasts, preference edits and navigation below are posted to the UI thread rather
            // than run directly in the decode callback.
            activity.runOnUiThread {
                try {
                    val json = JSONObject(it.text)
                     // A code without projectId gives an empty ID and ends in the Invalid QR
                     // branch, while a missing name or apiKey falls back to the defaults given.
                     val projectId = json.optString("projectId")
                     val projectName = json.optString("name", "Unknown Project")
                     val apiKey = json.optString("apiKey", "")

                     if (projectId.isNotEmpty()) {
                         Toast.makeText(activity, "Project Linked!", Toast.LENGTH_SHORT).show()
                         
                         val prefs = activity.getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
                         val projectsArrayStr = prefs.getString("PROJECTS_ARRAY", "[]")
                         val projectsArray = JSONArray(projectsArrayStr)
                         
                         // Check duplicate
                         var exists = false
                         for(i in 0 until projectsArray.length()) {
                             // getJSONObject returns the element held in the array, so the puts
                             // below change the stored entry and show up in toString.
                             val obj = projectsArray.getJSONObject(i)
                             if (obj.optString("projectId") == projectId) {
                                 exists = true
                                 // Update key and name of the existing entry
                                 obj.put("apiKey", apiKey)
                                 obj.put("name", projectName)
                                 break
                             }
                         }
                         
                         if (!exists) {
                             val newProject = JSONObject()
                             newProject.put("projectId", projectId)
                             newProject.put("apiKey", apiKey)
                             newProject.put("name", projectName)
                             projectsArray.put(newProject)
                         }

                         prefs.edit().apply {
                             // The scanned project becomes primary whatever its position. Example:
                             // with [A, B] stored, scanning B with key k2 keeps the order, updates
                             // B's key to k2 and sets project_id to B and api_key to k2.
                             putString("project_id", projectId)
                             putString("api_key", apiKey)
                             putString("PROJECTS_ARRAY", projectsArray.toString())
                             putBoolean("IS_LOGGED_IN", true)
                             apply()
                         }
                         
                         // Start Service
                         val serviceIntent = Intent(activity, GatewayService::class.java).apply {
                             action = "RECONNECT"
                         }
                         activity.startService(serviceIntent)
                         
                         // Navigate to Dashboard
                         findNavController().navigate(R.id.navigation_dashboard)
                         
                     } else {
                         Toast.makeText(activity, "Invalid QR Code", Toast.LENGTH_SHORT).show()
                     }
                } catch (e: Exception) {
                    // Not usable JSON: a 24-character text is taken as a raw project ID
                    if (it.text.length == 24) {
                         // Linked like a JSON code without key or name: stored once, and no other project's key is kept
                         val prefs = activity.getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
                         // The lambdas name their parameters i and p, so it still refers to the
                         // decode result.
                         val projectsArray = JSONArray(prefs.getString("PROJECTS_ARRAY", "[]"))
                         val stored = (0 until projectsArray.length()).map { i -> projectsArray.getJSONObject(i) }
                             .find { p -> p.optString("projectId") == it.text }
                         // The elvis applies to the whole chain, so a new entry is built and
                         // appended only when none matches. Example: an ID already stored with key
                         // k sets api_key to k and leaves the array unchanged, while a new ID is
                         // appended with an empty key and the name Unknown Project.
                         val project = stored ?: JSONObject().put("projectId", it.text).put("apiKey", "")
                             .put("name", "Unknown Project").also { p -> projectsArray.put(p) }
                         prefs.edit()
                            .putString("project_id", it.text)
                            .putString("api_key", project.optString("apiKey"))
                            .putString("PROJECTS_ARRAY", projectsArray.toString())
                            .putBoolean("IS_LOGGED_IN", true)
                            .apply()
                            
                        val serviceIntent = Intent(activity, GatewayService::class.java).apply {
                             action = "RECONNECT"
                        }
                        activity.startService(serviceIntent)
                        findNavController().navigate(R.id.navigation_dashboard)
                    } else {
                        // Any text that throws above and is not 24 characters long ends here; the
                        // preview is not restarted, and tapping the view starts it again.
                        Toast.makeText(activity, "Error scanning QR", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        scannerView.setOnClickListener {
            // Lets the user restart a stopped preview, for example after a failed scan.
            codeScanner.startPreview()
        }
        
        checkPermission()
    }

    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is the one onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA), 101)
        } else {
            codeScanner.startPreview()
        }
    }
    
    // Start the preview once the camera permission is granted
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
         if (requestCode == 101 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
             codeScanner.startPreview()
         }
    }

    override fun onResume() {
        super.onResume()
        if (::codeScanner.isInitialized && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
             // Covers returning to the screen after onPause released the camera, and a permission
             // granted while the screen was away.
             codeScanner.startPreview()
        }
    }

    override fun onPause() {
        // The camera is released on every pause, and onResume starts the preview again.
        codeScanner.releaseResources()
        super.onPause()
    }
}
