/*
 * Wraps a ServerSocket so that failures in binding, accepting or closing surface as
 * TransportException. bind validates the port, binds with address reuse on the IO dispatcher and
 * returns a listener. accept then waits on that dispatcher for each incoming connection and wraps
 * it in a TcpSocket.
 */
package com.fenlefen.minedrop.session

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Listening TCP socket.
class TcpListener private constructor(private val server: ServerSocket) {
    /**
     * When bind was given port 0, this reports the port the system actually chose.
     */
    val boundPort: Int
        get() = server.localPort

    suspend fun accept(): TcpSocket =
        withContext(Dispatchers.IO) {
            try {
                TcpSocket(server.accept())
            } catch (e: IOException) {
                throw TransportException("TCP accept failed", e)
            }
        }

    fun close() {
        try {
            server.close()
        } catch (e: IOException) {
            throw TransportException("TCP listener close failed", e)
        }
    }

    companion object {
        suspend fun bind(host: String, port: Int): TcpListener =
            withContext(Dispatchers.IO) {
                // The port is checked before the socket is created, so a bad port leaves nothing
                // to close.
                if (port !in 0..65535) throw TransportException("invalid TCP port")
                val server = ServerSocket()
                try {
                    // Address reuse has to be set before bind to take effect.
                    server.reuseAddress = true
                    server.bind(InetSocketAddress(host, port))
                    TcpListener(server)
                } catch (e: IOException) {
                    // Closes the unbound socket so a failed bind leaves no open handle.
                    server.close()
                    throw TransportException("TCP bind failed", e)
                }
            }
    }
}
