/*
 * Pairs this device with another one and reopens sessions to peers it already trusts. Both pair
 * (initiator) and accept (responder) go through verify, which runs the handshake inside a
 * coroutine scope. The handshake's decision callback opens a pairing authorization in the store
 * and then asks the user-supplied compare. Only after that does verify save the peer and bind it
 * to the session.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.TrustAuthorization
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object TrustedDevices {
    /**
     * Passed to Connector.open on every reconnect to a stored peer.
     */
    const val SELECTOR: Int = 4

    suspend fun pair(
        endpoint: DeviceEndpoint,
        name: String,
        store: Store,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig = SessionConfig()
    ): TrustedConnection {
        // The name lambda below ignores the remote identity, so a blank name is rejected here,
        // before any connection starts.
        require(name.isNotBlank()) { "device name is empty" }
        return verify(store, { name }, endpoint, compare, initiator = true) { decision ->
            val identity = store.identity(X25519::keyPair)
            FirstConnection.connect(endpoint, identity, decision, config)
        }
    }

    suspend fun open(
        peer: Peer,
        endpoint: DeviceEndpoint,
        store: Store,
        config: SessionConfig = SessionConfig()
    ): SecureSession = Connector.open(peer, store, config, listOf(2), endpoint, SELECTOR)

    /**
     * The responder has no endpoint, so the peer it stores gets a null host and port.
     */
    internal suspend fun accept(
        pending: PendingFirstConnection,
        store: Store,
        handler: TrustedConnectionHandler
    ): TrustedConnection = verify(
        store = store,
        name = handler.deviceName,
        endpoint = null,
        compare = handler.compare,
        initiator = false
    ) { decision -> pending.verify(decision) }

    private suspend fun verify(
        store: Store,
        name: (DeviceIdentity) -> String,
        endpoint: DeviceEndpoint?,
        compare: suspend (PairingChallenge) -> Boolean,
        initiator: Boolean,
        establish: suspend (suspend (PairingChallenge) -> Boolean) -> VerifiedConnection
    ): TrustedConnection {
        var connected: VerifiedConnection? = null
        var authorization: TrustAuthorization? = null
        val trusted = try {
            try {
                coroutineScope {
                    // A revoked authorization cancels this whole scope through the beginPairing
                    // callback, which aborts the handshake.
                    val connection = establish { challenge ->
                        authorization = store.beginPairing(challenge.remoteIdentity) { cancel("device trust was revoked") }
                        compare(challenge)
                    }
                    connected = connection
                    // Comparison callbacks must not be trusted merely because they return before cancellation is observed.
                    currentCoroutineContext().ensureActive()
                    val deviceName = name(connection.remoteIdentity)
                    require(deviceName.isNotBlank()) { "device name is empty" }
                    // If establish returns without ever calling the decision callback, this fails
                    // and the catch below closes the session.
                    val trust = checkNotNull(authorization)
                    val peer = store.trust(trust, deviceName, host = endpoint?.host, port = endpoint?.port?.toInt())
                    connection.session.bindTrust(store, peer)
                    // The session is bound to the stored peer before trust is confirmed, so
                    // confirmation always refers to a saved peer.
                    connection.session.confirmTrustCommitted(initiator)
                    TrustedConnection(connection.session, peer)
                }
            } catch (cancel: CancellationException) {
                // A cancellation caused by revocation becomes TrustRevoked. Any other cancellation
                // is rethrown unchanged.
                if (authorization?.isRevoked == true) throw TrustRevoked()
                throw cancel
            }
        } catch (error: Throwable) {
            // Any failure, including the blank-name check, releases the authorization and any
            // opened session.
            authorization?.close()
            connected?.session?.close()
            throw error
        }
        authorization?.close()
        return trusted
    }
}
