package com.ellebex.paulinasource

import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException

object SocketClient {
    private var socket: Socket? = null
    private var currentUrl: String? = null

    @Synchronized
    fun getSocket(url: String): Socket? {
        // If we have a socket but the URL has changed, disconnect and recreate
        if (socket != null && currentUrl != url) {
            socket?.disconnect()
            socket = null
        }

        if (socket == null) {
            try {
                val options = IO.Options()
                options.reconnection = true
                // forceNew gives this socket its own connection manager, so the one dropped on a
                // URL change is not reused.
                options.forceNew = true
                socket = IO.socket(url, options)
                // Recorded only after IO.socket succeeds; a malformed URL leaves the socket null
                // and the next call tries again.
                currentUrl = url
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        }
        return socket
    }

    fun close() {
        socket?.disconnect()
        socket = null
        currentUrl = null
    }

    // Returns the current socket, if any, without creating one
    fun getInstance(): Socket? {
        return socket
    }
}
