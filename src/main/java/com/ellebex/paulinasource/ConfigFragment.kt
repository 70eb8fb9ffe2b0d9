/*
 * Settings screen of the gateway app, set up entirely in onViewCreated. It shows a device
 * identifier taken from the DRM device ID or the Android ID, the project names cached in the
 * "SMSGatewayPrefs" preferences file, and the build's version name, then attaches click handlers.
 * The update handler asks the server for the latest release and opens a download link in another
 * app. Logout clears the session keys from the same preferences file, stops GatewayService and
 * returns to the login screen. The permissions button requests whichever runtime permissions are
 * still missing.
 */
package com.ellebex.paulinasource

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfigFragment : Fragment(R.layout.fragment_config) {

    /**
     * Bound in onViewCreated; reading any of these before that point throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnPermissions: Button
    private lateinit var btnLogout: Button
    private lateinit var btnChangeProject: Button
    private lateinit var tvDeviceId: TextView
    private lateinit var tvAppVersion: TextView
    private lateinit var tvCurrentProject: TextView
    private lateinit var btnUpdateApp: Button

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnPermissions = view.findViewById(R.id.btnPermissions)
        btnLogout = view.findViewById(R.id.btnLogout)
        btnChangeProject = view.findViewById(R.id.btnChangeProject)
        tvDeviceId = view.findViewById(R.id.tvDeviceId)
        tvAppVersion = view.findViewById(R.id.tvAppVersion)
        tvCurrentProject = view.findViewById(R.id.tvCurrentProject)
        btnUpdateApp = view.findViewById(R.id.btnUpdateApp)

        val context = requireContext()
        // The login screen writes the token and user fields into this same preferences file; the
        // project list and logout read or edit it here.
        val sharedPrefs = context.getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)

        // Show Physical Hardware Unique ID Generation
        val uniqueHWID = try {
            // Scheme UUID built from two fixed longs and passed to MediaDrm; if the device has no
            // plugin for it, the constructor throws and the Android ID fallback is used.
            val WIDEVINE_UUID = java.util.UUID(-1301668207276963122L, -6645017420763422227L)
            val wvDrm = android.media.MediaDrm(WIDEVINE_UUID)
            // The finally releases the MediaDrm object even when reading the property fails, so it
            // is not leaked before the exception reaches the outer catch.
            val widevineId = try {
                wvDrm.getPropertyByteArray(android.media.MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            } finally {
                wvDrm.release()
            }
            // Base64 output can contain plus, slash and equals signs; the next line strips them,
            // keeps the first 16 remaining characters and uppercases them, so an encoding starting
            // "ab+c/de=" gives "ABCDE" after the HW- prefix.
            val base64Id = java.util.Base64.getEncoder().encodeToString(widevineId)
            "HW-" + base64Id.replace("[^A-Za-z0-9]".toRegex(), "").take(16).uppercase()
        } catch (e: Exception) {
            // Fallback to the Android ID when the DRM device ID is unavailable
            val androidId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            "AND-$androidId"
        }
        // The identifier is only displayed; this fragment stores it nowhere.
        tvDeviceId.text = "Device ID: $uniqueHWID"

        // Load Current Assigned Client Projects from SharedPref JSON Array
        try {
            // The "[]" default means a missing key shows "Not Connected" instead of failing.
            val rawProjectsArray = sharedPrefs.getString("PROJECTS_ARRAY", "[]")
            val jsonArray = org.json.JSONArray(rawProjectsArray)
            if (jsonArray.length() > 0) {
                val userProjectList = ArrayList<String>()
                for (i in 0 until jsonArray.length()) {
                    // Each element must be a JSON object: an element of another type throws, and
                    // the catch turns that into "Error reading projects", while an object without
                    // a name shows "Unknown Project".
                    userProjectList.add(jsonArray.getJSONObject(i).optString("name", "Unknown Project"))
                }
                // Example: [{"name":"A"},{}] is shown as "A, Unknown Project".
                tvCurrentProject.text = userProjectList.joinToString(", ")
            } else {
                tvCurrentProject.text = "Not Connected"
            }
        } catch (e: Exception) {
            tvCurrentProject.text = "Error reading projects"
        }

        // Set Current Version
        val currentVersion = BuildConfig.VERSION_NAME
        tvAppVersion.text = "Version: v$currentVersion"

        // Update Button Event Listener
        btnUpdateApp.setOnClickListener {
            // Disabled until a callback runs, so repeated taps cannot queue several requests at
            // once.
            btnUpdateApp.isEnabled = false
            btnUpdateApp.text = "Checking updates..."

            // enqueue runs the request off the main thread, and Retrofit on Android delivers both
            // callbacks on the main thread, so the views can be touched directly.
            RetrofitClient.instance.getLatestRelease()
                .enqueue(object : Callback<AppRelease> {
                    override fun onResponse(call: Call<AppRelease>, response: Response<AppRelease>) {
                        btnUpdateApp.isEnabled = true
                        btnUpdateApp.text = "Update App"

                        // A 2xx response with an empty body is treated the same as an error
                        // status.
                        if (response.isSuccessful && response.body() != null) {
                            val remoteInfo = response.body()!!
                            val remoteVersion = remoteInfo.version

                            // Plain string inequality, not a version ordering: any difference
                            // counts as an update, including a remote version lower than the
                            // installed one or "1.2" against "1.2.0".
                            if (remoteVersion != currentVersion) {
                                Toast.makeText(context, "Nova Atualização Descoberta: v$remoteVersion", Toast.LENGTH_LONG).show()

                                // Open browser/download manager to download updated APK, unless the screen was left
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(remoteInfo.downloadUrl))
                                // startActivity on a fragment that is no longer attached throws
                                // IllegalStateException, hence the isAdded check.
                                if (isAdded) startActivity(intent)
                            } else {
                                Toast.makeText(context, "Estás na Versão Mais Recente", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(context, "Falha ao contactar servidor de Atualizações.", Toast.LENGTH_SHORT).show()
                        }
                    }

                    // A network failure re-enables the button the same way onResponse does. It
                    // then sends the user to a link built locally rather than one supplied by the
                    // server.
                    override fun onFailure(call: Call<AppRelease>, t: Throwable) {
                        btnUpdateApp.isEnabled = true
                        btnUpdateApp.text = "Update App"
                        Toast.makeText(context, "Erro de rede ao verificar versão: ${t.message}", Toast.LENGTH_SHORT).show()
                        
                        // Open the fallback download link of the installed release, unless the screen was left
                        val releaseUrl = "https://downloads.example/sms_apk_version/smsgateway-$currentVersion.apk"
                        // The link embeds currentVersion, so it names the APK of the release
                        // already installed, not a newer one.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(releaseUrl))
                        if (isAdded) startActivity(intent)
                    }
                })
        }

        // Change Project Navigation
        btnChangeProject.setOnClickListener {
            // Destination of the project chooser; login also navigates there after a successful
            // sign-in.
            findNavController().navigate(R.id.navigation_project_selection)
        }

        // Logout Button
        btnLogout.setOnClickListener {
            // Removes the session keys written by login (token, user id, name) together with the
            // project selection keys. apply updates the in-memory preferences at once and writes
            // to disk in the background, so the next screen already sees them cleared.
            sharedPrefs.edit()
                .remove("IS_LOGGED_IN")
                .remove("ACCESS_TOKEN")
                .remove("USER_ID")
                .remove("USER_NAME")
                .remove("PROJECT_NAME")
                .remove("PROJECTS_ARRAY")
                .remove("project_id")
                .remove("api_key")
                .apply()

            val stopIntent = Intent(context, GatewayService::class.java)
            // Ends the gateway service for the logged-out user; stopService simply returns false
            // if it is not running.
            context.stopService(stopIntent)

            findNavController().navigate(R.id.navigation_login)
            Toast.makeText(context, "Logged out", Toast.LENGTH_SHORT).show()
        }

        btnPermissions.setOnClickListener {
            val activity = requireActivity()
            checkAndRequestPermissions(activity)
        }
    }

    private fun checkAndRequestPermissions(activity: FragmentActivity) {
        // Mutable because two entries depend on the platform version.
        val permissions = mutableListOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE
        )

        // FOREGROUND_SERVICE exists only from API 28 and POST_NOTIFICATIONS only from API 33, so
        // on older devices they are neither checked nor requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Only permissions not yet granted are requested; when all are granted, no dialog appears
        // and only a toast is shown.
        val missingPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isNotEmpty()) {
            // The request goes through the activity, so the grant results reach the activity's
            // permission callback with request code 100, not this fragment.
            ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), 100)
        } else {
            Toast.makeText(activity, "All permissions granted", Toast.LENGTH_SHORT).show()
        }
    }
}
