/*
 * Stand-in for the SMS gateway's backend, which can't be had here: one small server on 127.0.0.1
 * that the tests and the start run bring up in-process, pointing the app at it with the system
 * property sms.api.baseUrl. REST under /v1/ (login, the account's projects, the latest release) and
 * socket.io (phones register a project with its apiKey, take SMS jobs, report their outcomes and
 * upload contacts). It holds only what it is given; nothing is stored on disk.
 */
package backend

import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.JettyWebSocketHandler
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    class Account(val password: String, val userId: String, val name: String)
    class Project(val id: String, val name: String, val owner: String, val apiKey: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val projects = ConcurrentHashMap<String, Project>()
    private val phones = ConcurrentHashMap<String, SocketIoSocket>()

    /** The latest release as {version, downloadUrl}; none answers 404. */
    @Volatile
    var release: Pair<String, String>? = null

    /** While set, REST answers wait for it to count down, so that a test can leave a screen first. */
    @Volatile
    var gate: CountDownLatch? = null

    /** The outcome ("sent" or "failed") each SMS job's phone reported, by job id. */
    val outcomes = ConcurrentHashMap<String, String>()

    /** The contacts a project's phone uploaded last, by project id. */
    val contacts = ConcurrentHashMap<String, JSONArray>()

    private var server: Server? = null
    private var port = 0

    /** Starts the server, on the port of its first start when it starts again. */
    @Synchronized
    fun start() {
        if (server != null) return
        val engineIo = EngineIoServer()
        SocketIoServer(engineIo).namespace("/").on("connection") { args -> onConnection(args[0] as SocketIoSocket) }
        val context = ServletContextHandler(ServletContextHandler.NO_SESSIONS)
        context.addServlet(ServletHolder(Rest()), "/v1/*")
        val polling = object : HttpServlet() {
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) = engineIo.handleRequest(req, resp)
        }
        context.addServlet(ServletHolder(polling).apply { isAsyncSupported = true }, "/socket.io/*")
        NativeWebSocketServletContainerInitializer.configure(context) { _, ws ->
            ws.addMapping("/socket.io/*") { _, _ -> JettyWebSocketHandler(engineIo) }
        }
        WebSocketUpgradeFilter.configure(context)
        server = Server(InetSocketAddress("127.0.0.1", port)).apply {
            handler = context
            start()
        }
        port = (server!!.connectors[0] as ServerConnector).localPort
        System.setProperty("sms.api.baseUrl", "http://127.0.0.1:$port/v1/")
    }

    @Synchronized
    fun stop() {
        server?.stop()
        server = null
        phones.clear()
    }

    fun addAccount(email: String, password: String, name: String): String {
        val account = Account(password, UUID.randomUUID().toString(), name)
        accounts[email] = account
        return account.userId
    }

    /** A project of the owner's, with a new 24-character id and apiKey. */
    fun addProject(owner: String, name: String): Project {
        val id = UUID.randomUUID().toString().replace("-", "").take(24)
        val project = Project(id, name, owner, UUID.randomUUID().toString())
        projects[id] = project
        return project
    }

    fun isPhoneRegistered(projectId: String) = phones.containsKey(projectId)

    /** Hands an SMS job to the phone registered for the project; its id, or null with no phone. */
    fun sendSms(projectId: String, to: String, message: String): String? {
        val phone = phones[projectId] ?: return null
        val id = UUID.randomUUID().toString()
        phone.send("send_sms", JSONObject().put("id", id).put("to", to).put("message", message))
        return id
    }

    private fun onConnection(socket: SocketIoSocket) {
        socket.on("register") { args ->
            val request = args[0] as JSONObject
            val project = projects[request.optString("projectId")]
            val accepted = project != null && project.apiKey == request.optString("apiKey")
            if (accepted) phones[project!!.id] = socket
            (args.last() as SocketIoSocket.ReceivedByLocalAcknowledgementCallback).sendAcknowledgement(accepted)
        }
        socket.on("sms_status") { args ->
            val outcome = args[0] as JSONObject
            outcomes[outcome.getString("id")] = outcome.getString("status")
        }
        socket.on("sync_contacts") { args ->
            val list = args[0] as JSONArray
            phones.filterValues { it == socket }.keys.forEach { contacts[it] = list }
            (args.last() as SocketIoSocket.ReceivedByLocalAcknowledgementCallback).sendAcknowledgement(list.length())
        }
        socket.on("disconnect") { phones.values.removeIf { it == socket } }
    }

    private class Rest : HttpServlet() {
        override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
            gate?.await()
            val (code, body) = when ("${req.method} ${req.pathInfo}") {
                "POST /auth/login" -> login(JSONObject(req.reader.readText()))
                "GET /projects" -> projectsOf(req.getHeader("Authorization"))
                "GET /releases/latest" -> release?.let { (version, url) ->
                    200 to JSONObject().put("version", version).put("downloadUrl", url).put("isMandatory", false)
                } ?: (404 to JSONObject())
                else -> 404 to JSONObject()
            }
            resp.status = code
            resp.contentType = "application/json"
            resp.writer.write(body.toString())
        }

        private fun login(request: JSONObject): Pair<Int, Any> {
            val account = accounts[request.optString("email")]
            if (account == null || account.password != request.optString("password")) return 401 to JSONObject()
            val token = UUID.randomUUID().toString()
            tokens[token] = account
            return 200 to JSONObject().put("access_token", token).put("userId", account.userId).put("name", account.name)
        }

        private fun projectsOf(authorization: String?): Pair<Int, Any> {
            val account = authorization?.let { tokens[it.removePrefix("Bearer ")] } ?: return 401 to JSONObject()
            val list = JSONArray()
            projects.values.filter { it.owner == account.userId }.forEach {
                list.put(JSONObject().put("_id", it.id).put("name", it.name).put("owner", it.owner).put("apiKey", it.apiKey))
            }
            return 200 to list
        }
    }
}
