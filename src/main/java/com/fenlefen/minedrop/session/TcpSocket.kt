package com.fenlefen.minedrop.session

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * A connected TCP socket. Blocking I/O runs on [Dispatchers.IO] and failures
 * are reported as [TransportException].
 */
class TcpSocket(private val socket: Socket) {
    /** Reads exactly [len] bytes into [buf] at [off], or throws if the peer closes. */
    suspend fun readFully(buf: ByteArray, off: Int = 0, len: Int = buf.size - off): Unit = withContext(Dispatchers.IO) {
        checkBuffer(buf, off, len)
        try {
            val stream = socket.getInputStream()
            var done = 0
            while (done < len) {
                coroutineContext.ensureActive()
                // A read may return fewer bytes than asked for, so the loop keeps going until len
                // is reached.
                val n = stream.read(buf, off + done, len - done)
                // The peer closed before len bytes arrived, and done counts the bytes already in
                // buf.
                if (n < 0) throw EndOfStream(done)
                done += n
            }
        } catch (error: IOException) {
            // If cancellation closed the socket and made the read fail, this rethrows the
            // cancellation instead of reporting it as a TCP failure.
            coroutineContext.ensureActive()
            throw TransportException("TCP read failed", error)
        }
    }

    /** Writes [len] bytes from [buf] at [off]. */
    suspend fun writeFully(buf: ByteArray, off: Int = 0, len: Int = buf.size - off): Unit = withContext(Dispatchers.IO) {
        checkBuffer(buf, off, len)
        try {
            socket.getOutputStream().write(buf, off, len)
        } catch (error: IOException) {
            throw TransportException("TCP write failed", error)
        }
    }

    /**
     * Bounds how long a blocking read waits. Zero means no timeout.
     */
    var readTimeout: Long
        get() = socket.soTimeout.toLong()
        set(ms) {
            checkTimeout(ms)
            try {
                socket.soTimeout = ms.toInt()
            } catch (error: IOException) {
                throw TransportException("TCP timeout setup failed", error)
            }
        }

    fun close() {
        try {
            socket.close()
        } catch (error: IOException) {
            throw TransportException("TCP socket close failed", error)
        }
    }

    companion object {
        /** Connects to [host]:[port], failing after [timeoutMs]. */
        suspend fun connect(host: String, port: Int, timeoutMs: Long): TcpSocket {
            checkTimeout(timeoutMs)
            // Port 0 cannot be connected to, so the range starts at 1.
            if (port !in 1..65535) throw TransportException("invalid TCP port")
            val socket = Socket()
            return try {
                withContext(Dispatchers.IO) {
                    try {
                        socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
                        TcpSocket(socket)
                    } catch (error: IOException) {
                        // The unconnected socket is closed here so that a failed connect does not leak it.
                        socket.close()
                        throw TransportException("TCP connect failed", error)
                    }
                }
            } catch (cancelled: CancellationException) {
                // A connect that finished after the caller was cancelled is dropped by withContext.
                socket.close()
                throw cancelled
            }
        }
    }
}
