/*
 * Runs as a foreground service and opens one socket, held by SocketClient, for every linked
 * project. Each project is registered on connect, and the backend then pushes send_sms jobs that
 * are sent through SmsManager and answered with sms_status. The status text and the per-day
 * counters in SMSGatewayPrefs are this service's only state, and each change goes out as a local
 * broadcast. onStartCommand connects only when no socket exists, so a RECONNECT start or onDestroy
 * must close the socket first for the projects to be read again.
 */
package com.ellebex.paulinasource

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.telephony.SmsManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.socket.client.Ack
import io.socket.client.Socket
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the socket to the backend for every linked project, sends the SMS jobs the backend hands
 * it and reports status, logs and today's counts to the dashboard by local broadcasts.
 */
class GatewayService : Service() {

    /**
     * Written from socket callback threads and read on the main thread when a screen asks for the
     * status, hence volatile.
     */
    @Volatile
    private var status = ""

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Local broadcasts arrive on the main thread: a status request is answered at once
            // with the last status, and a missing contacts_json extra syncs an empty array.
            when (intent.action) {
                "com.ellebex.paulinasource.ACTION_REQUEST_STATUS" -> broadcastStatus()
                "com.ellebex.paulinasource.SYNC_CONTACTS" ->
                    syncContacts(JSONArray(intent.getStringExtra("contacts_json") ?: "[]"))
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Starts as disconnected, so a status request answered before any socket event still
        // carries a readable state.
        status = getString(R.string.status_disconnected)
        val channel = NotificationChannel("gateway", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, "gateway")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_running))
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
        // The channel must exist before the notification that names it. IMPORTANCE_LOW shows the
        // notification without sound.
        startForeground(1, notification)

        val filter = IntentFilter().apply {
            addAction("com.ellebex.paulinasource.ACTION_REQUEST_STATUS")
            addAction("com.ellebex.paulinasource.SYNC_CONTACTS")
        }
        // Registered only after startForeground and unregistered in onDestroy, so only a live
        // service answers status and sync requests.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // RECONNECT drops the socket, so the stored projects are registered anew.
        if (intent?.action == "RECONNECT") {
            SocketClient.close()
        }
        // A start without RECONNECT while a socket exists changes nothing, so repeated starts
        // never open a second connection.
        if (SocketClient.getInstance() == null) {
            connect()
        }
        // START_STICKY makes the system recreate the service after it is killed and call this
        // again with a null intent, which connects afresh.
        return START_STICKY
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        SocketClient.close()
        super.onDestroy()
    }

    /**
     * The linked projects as {projectId, apiKey, name}: PROJECTS_ARRAY, else the primary project_id
     * and api_key.
     */
    private fun linkedProjects(): JSONArray {
        val prefs = getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
        val projects = JSONArray(prefs.getString("PROJECTS_ARRAY", "[]"))
        val projectId = prefs.getString("project_id", "")
        // The single project under project_id and api_key is used only when the array is empty.
        // For example, "[]" with project_id p1 gives [{projectId:p1, apiKey:…}] with no name, so
        // connect labels it p1.
        if (projects.length() == 0 && !projectId.isNullOrEmpty()) {
            projects.put(JSONObject().put("projectId", projectId).put("apiKey", prefs.getString("api_key", "")))
        }
        return projects
    }

    private fun connect() {
        val projects = linkedProjects()
        // With no linked project, no socket is opened and no handler is registered.
        if (projects.length() == 0) return
        // The socket lives on the backend host that RetrofitClient's base URL names.
        val socket = SocketClient.getSocket(URI(RetrofitClient.baseUrl).resolve("/").toString()) ?: return
        // Registration runs on every connect event, so a socket that connects again re-registers.
        // The projects array is the one read when connect ran.
        socket.on(Socket.EVENT_CONNECT) {
            for (i in 0 until projects.length()) {
                val project = projects.getJSONObject(i)
                val name = project.optString("name", project.optString("projectId"))
                // Only an acknowledgement whose first argument is boolean true counts. The first
                // accepted project turns the status connected, while a refusal only logs and
                // leaves the status as it was.
                socket.emit("register", project, Ack { args ->
                    if (args.firstOrNull() == true) {
                        setStatus(getString(R.string.status_connected))
                        log("Registered project $name")
                    } else {
                        log("Registration refused for project $name")
                    }
                })
            }
        }
        socket.on(Socket.EVENT_DISCONNECT) { setStatus(getString(R.string.status_disconnected)) }
        socket.on("send_sms") { args -> sendSms(socket, args[0] as JSONObject) }
        socket.connect()
    }

    private fun sendSms(socket: Socket, job: JSONObject) {
        val to = job.optString("to")
        // Any exception counts the job as failed instead of ending the handler, for example one
        // thrown for an empty message. Because no sent PendingIntent is passed, true means only
        // that the message was handed to SmsManager.
        val sent = try {
            SmsManager.getDefault().sendTextMessage(to, null, job.optString("message"), null, null)
            true
        } catch (e: Exception) {
            false
        }
        // The job's id is echoed back unchanged, so the backend can match this outcome to its job.
        socket.emit("sms_status", JSONObject().put("id", job.opt("id")).put("status", if (sent) "sent" else "failed"))

        val prefs = getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
        // Counters are keyed by the local date, so each day starts from zero. A success adds 1 to
        // sent_count_ followed by today's yyyy-MM-dd.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val key = (if (sent) "sent_count_" else "failed_count_") + todayStr
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
        // apply updates the in-memory preferences at once, so both totals read back here already
        // include this job.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("com.ellebex.paulinasource.ACTION_STATS_UPDATE")
                .putExtra("sent", prefs.getInt("sent_count_$todayStr", 0))
                .putExtra("failed", prefs.getInt("failed_count_$todayStr", 0))
        )
        log(if (sent) "SMS sent to $to" else "SMS to $to failed")
    }

    private fun syncContacts(contacts: JSONArray) {
        // Without a socket the sync only logs the failure, and no SYNC_COMPLETE is broadcast.
        val socket = SocketClient.getInstance() ?: return log("Contacts sync failed: not connected")
        // The backend's acknowledgement carries the number of stored contacts. A missing or
        // non-numeric answer reports 0.
        socket.emit("sync_contacts", contacts, Ack { args ->
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                Intent("com.ellebex.paulinasource.SYNC_COMPLETE").putExtra("count", (args.firstOrNull() as? Number)?.toInt() ?: 0)
            )
        })
    }

    private fun setStatus(newStatus: String) {
        status = newStatus
        broadcastStatus()
    }

    private fun broadcastStatus() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("com.ellebex.paulinasource.ACTION_STATUS_UPDATE").putExtra("status", status)
        )
    }

    private fun log(message: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("com.ellebex.paulinasource.ACTION_LOG_UPDATE").putExtra("log_message", message)
        )
    }
}
