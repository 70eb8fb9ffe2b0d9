package com.ellebex.paulinasource

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows gateway status, today's sent/failed counts and a log, and starts the address book sync.
 * Live updates arrive by local broadcasts only while the fragment is resumed.
 */
class DashboardFragment : Fragment(R.layout.fragment_dashboard) {

    private lateinit var tvStatusBadge: TextView
    private lateinit var tvLogs: TextView
    private lateinit var btnSyncContacts: MaterialButton
    private lateinit var pbSyncing: ProgressBar
    private lateinit var tvSentCount: TextView
    private lateinit var tvFailedCount: TextView

    private val logBuffer = StringBuilder()

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.ellebex.paulinasource.ACTION_STATUS_UPDATE" -> {
                    val status = intent.getStringExtra("status") ?: "Unknown"
                    appendLog("Status Update Received: $status")
                    updateStatusBadge(status)
                }
                "com.ellebex.paulinasource.ACTION_LOG_UPDATE" -> {
                    // A log update without a message is ignored.
                    val log = intent.getStringExtra("log_message") ?: return
                    appendLog(log)
                }
                "com.ellebex.paulinasource.SYNC_COMPLETE" -> {
                    val count = intent.getIntExtra("count", 0)
                    // If the fragment is no longer attached to an activity, the update is dropped.
                    activity?.runOnUiThread {
                        pbSyncing.visibility = View.GONE
                        btnSyncContacts.isEnabled = true
                        btnSyncContacts.text = "Synced $count Contacts"
                    }
                }
                "com.ellebex.paulinasource.ACTION_STATS_UPDATE" -> {
                    val sent = intent.getIntExtra("sent", 0)
                    val failed = intent.getIntExtra("failed", 0)
                    activity?.runOnUiThread {
                        tvSentCount.text = sent.toString()
                        tvFailedCount.text = failed.toString()
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvStatusBadge = view.findViewById(R.id.tvStatusBadge)
        tvLogs = view.findViewById(R.id.tvLogs)
        btnSyncContacts = view.findViewById(R.id.btnSyncContacts)
        pbSyncing = view.findViewById(R.id.pbSyncing)
        tvSentCount = view.findViewById(R.id.tvSentCount)
        tvFailedCount = view.findViewById(R.id.tvFailedCount)

        tvLogs.movementMethod = ScrollingMovementMethod()

        btnSyncContacts.setOnClickListener {
            checkContactsPermissionAndSync()
        }

        val tvGreeting = view.findViewById<TextView>(R.id.tvGreeting)
        try {
            val prefs = requireContext().getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
            val projectsStr = prefs.getString("PROJECTS_ARRAY", "[]")
            // A missing key yields "[]" and a count of 0. Unparseable JSON falls through to the
            // generic title.
            val arr = JSONArray(projectsStr)
            tvGreeting.text = "Linked Projects: ${arr.length()}"
        } catch (e: Exception) {
            tvGreeting.text = "Gateway Overview"
        }

        // Pre-load stats from SharedPrefs
        loadStatsFromPrefs()

        // Set default state
        updateStatusBadge("Disconnected")
    }

    private fun loadStatsFromPrefs() {
        val prefs = requireContext().getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
        // Counts are stored per local day under keys like "sent_count_" plus the yyyy-MM-dd date.
        // On a new day no key exists yet, so both show 0.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val sent = prefs.getInt("sent_count_$todayStr", 0)
        val failed = prefs.getInt("failed_count_$todayStr", 0)
        tvSentCount.text = sent.toString()
        tvFailedCount.text = failed.toString()
    }

    private fun updateStatusBadge(status: String) {
        tvStatusBadge.text = status
        // "Disconnected" itself contains "Connected" when case is ignored, so it has to be
        // excluded first. "Online" and "Connected" give green; "Disconnected" and "Unknown" give
        // red.
        val colorRes = if (!status.contains("Disconnected", true) &&
            (status.contains("Connected", true) || status.contains("Online", true))) {
            R.color.primary_green
        } else {
            R.color.error_red
        }
        context?.let { 
            tvStatusBadge.setTextColor(ContextCompat.getColor(it, colorRes))
        }
    }

    private fun appendLog(msg: String) {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val timestamp = sdf.format(Date())
        // The newest entry goes on top, so the latest line is visible without scrolling.
        logBuffer.insert(0, "[$timestamp] $msg\n")
        tvLogs.text = logBuffer.toString()
    }

    private val PERMISSION_REQUEST_READ_CONTACTS = 100

    private fun checkContactsPermissionAndSync() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSION_REQUEST_READ_CONTACTS)
        } else {
            readAndSyncContacts()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_READ_CONTACTS) {
            // An empty result array means the request was interrupted, and it is treated as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readAndSyncContacts()
            } else {
                appendLog("Contacts sync failed: Permission denied.")
            }
        }
    }

    private fun readAndSyncContacts() {
        // The button stays disabled until SYNC_COMPLETE arrives or reading fails, which blocks
        // overlapping syncs.
        activity?.runOnUiThread {
            btnSyncContacts.isEnabled = false
            btnSyncContacts.text = "Syncing..."
            pbSyncing.visibility = View.VISIBLE
        }
        appendLog("Reading device contacts. Please wait...")

        CoroutineScope(Dispatchers.IO).launch {
            val contactsArray = JSONArray()
            try {
                val cursor = requireContext().contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null
                )

                cursor?.use {
                    val nameIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val numIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

                    while (it.moveToNext()) {
                        // A missing name column or a null name falls back to "Unknown".
                        var name = "Unknown"
                        if (nameIdx >= 0) {
                            name = it.getString(nameIdx) ?: "Unknown"
                        }
                        var phone = ""
                        if (numIdx >= 0) {
                            phone = it.getString(numIdx) ?: ""
                        }
                        // sanitize phone
                        phone = phone.replace(Regex("[^0-9+]"), "")
                        if (phone.isNotEmpty()) {
                            val obj = JSONObject()
                            obj.put("name", name)
                            obj.put("phone", phone)
                            contactsArray.put(obj)
                        }
                    }
                }

                // appendLog writes to views, so it must run on the main thread.
                withContext(Dispatchers.Main) {
                    appendLog("Found ${contactsArray.length()} contacts. Syncing...")
                }

                // Broadcast the collected contacts for syncing
                val intent = Intent("com.ellebex.paulinasource.SYNC_CONTACTS").apply {
                    // The whole list travels as one JSON array string of {name, phone} objects.
                    putExtra("contacts_json", contactsArray.toString())
                }
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    appendLog("Error reading contacts: ${e.message}")
                    pbSyncing.visibility = View.GONE
                    btnSyncContacts.isEnabled = true
                    btnSyncContacts.text = "Sync Address Book"
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val prefs = requireContext().getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
        val isLoggedIn = prefs.getBoolean("IS_LOGGED_IN", false)
        val authToken = prefs.getString("ACCESS_TOKEN", null)
        
        // Without the login flag there is no dashboard. With no token the user goes to login; with
        // a token but no flag, to project selection. Returning here skips registering the
        // receiver.
        if (!isLoggedIn) {
            if (authToken.isNullOrEmpty()) {
                findNavController().navigate(R.id.navigation_login)
            } else {
                findNavController().navigate(R.id.navigation_project_selection)
            }
            return
        }

        val filter = IntentFilter().apply {
            addAction("com.ellebex.paulinasource.ACTION_STATUS_UPDATE")
            addAction("com.ellebex.paulinasource.ACTION_LOG_UPDATE")
            addAction("com.ellebex.paulinasource.SYNC_COMPLETE")
            addAction("com.ellebex.paulinasource.ACTION_STATS_UPDATE")
        }
        // The receiver is registered before the status request is sent, so the reply to
        // ACTION_REQUEST_STATUS can reach it.
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(statusReceiver, filter)
            // Request current status
            LocalBroadcastManager.getInstance(it).sendBroadcast(
                Intent("com.ellebex.paulinasource.ACTION_REQUEST_STATUS")
            )
        }
    }

    /**
     * Pairs with the registration in onResume, so no view updates are attempted while paused.
     */
    override fun onPause() {
        super.onPause()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(statusReceiver)
        }
    }
}
