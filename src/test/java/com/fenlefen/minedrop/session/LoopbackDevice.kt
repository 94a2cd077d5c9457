package com.fenlefen.minedrop.session

import android.content.Context
import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.DeviceDirectory
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.initializeStore
import com.fenlefen.minedrop.store.openStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * One device joined as the app joins it: its own store (opened as the app opens it) and a
 * [Listener] on 127.0.0.1 with an ephemeral port, handing trusted connections to [onSession].
 */
internal class LoopbackDevice(
    context: Context,
    val name: String,
    legacyOffer: Boolean = false,
) : AutoCloseable {
    var compare: suspend (PairingChallenge) -> Boolean = { true }
    /** As the app's receiver does, the session is read until the peer's first message (a paired device's Bye). */
    var onSession: suspend (TrustedConnection) -> Unit = { it.session.receive() }
    val errors = CopyOnWriteArrayList<Throwable>()
    val store: Store = run {
        initializeStore(context)
        openStore(File(context.filesDir, name).path)
    }
    val identity = DeviceIdentity(store.identity { X25519.keyPair() }.publicKey)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tcp = runBlocking { TcpListener.bind("127.0.0.1", 0) }
    val endpoint = DeviceEndpoint("127.0.0.1", tcp.boundPort)
    val offer = if (legacyOffer) PairingOffer.create(endpoint.host, endpoint.port, name) else null
    val paired = CopyOnWriteArrayList<String>()
    private val listener = Listener(
        tcp, store, offer, SessionConfig(), { paired += it.name }, { session, _ -> session.close() }, { errors += it },
        trustedConnection = if (legacyOffer) null else TrustedConnectionHandler({ "Remote" }, { compare(it) }, { onSession(it) }),
    )

    init {
        scope.launch { listener.run() }
    }

    /** DeviceConnections over a directory that knows no nearby device. */
    fun connections() = DeviceConnections(
        object : DeviceDirectory {
            override val state = MutableStateFlow(DiscoveryState(DiscoveryStatus.STOPPED))
            override suspend fun resolve(serviceId: String): DiscoveredDevice? = null
        },
        store,
        name,
    )

    override fun close() {
        listener.close()
        scope.cancel()
        store.close()
    }
}
