/*
 * Connects to a remote device, either to pair with it or to open a session with an already known
 * peer. Both paths first turn a ConnectionTarget into a name, an optional identity hint, protocol
 * versions and endpoints. They then check the hint and the versions, and try the endpoints through
 * attempt, which moves on only after transport failures that another endpoint might fix. Pairing
 * sends Bye, closes its session and returns only the peer. open returns the live session, which
 * the caller must then close.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceDirectory
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.noise.NoiseException
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.Bye

class DeviceConnections(
    private val directory: DeviceDirectory,
    private val store: Store,
    private val localName: String,
    private val config: SessionConfig = SessionConfig(),
) {
    suspend fun pair(
        target: ConnectionTarget,
        compare: suspend (PairingChallenge) -> Boolean,
    ): Peer {
        // Legacy QR targets pair through Connector directly, with no resolution, version check or
        // endpoint retry.
        if (target is ConnectionTarget.LegacyQr) {
            return Connector.pair(target.pairing, store, localName, config)
        }
        val resolved = resolve(target)
        // Pairing requires version 2, so a device advertising only version 1 fails here before any
        // connection is made.
        if (2 !in resolved.versions) throw DeviceUpdateRequired()
        // Once the user has been prompted, a failure must not silently move on to another endpoint.
        var prompted = false
        // retry turns false once the prompt has been reached, so any later transport failure ends
        // pairing instead of trying the next endpoint.
        return attempt(resolved.endpoints, retry = { !prompted }) { endpoint ->
            val connection = TrustedDevices.pair(
                endpoint,
                resolved.name,
                store,
                {
                    prompted = true
                    // Runs before the user is asked, so a remote key whose hint differs from the
                    // advertised one aborts pairing without showing the comparison.
                    if (resolved.hint != null && DiscoveryTxt.identityHint(it.remoteIdentity) != resolved.hint) {
                        throw DeviceIdentityChanged()
                    }
                    compare(it)
                },
                config,
            )
            // The session is used only to send Bye, and finally closes it even if that send fails.
            try {
                connection.session.send(Bye)
                connection.peer
            } finally {
                connection.session.close()
            }
        }
    }

    suspend fun open(
        peer: Peer,
        target: ConnectionTarget,
    ): SecureSession {
        val resolved = resolve(target)
        // A null hint, as from a legacy QR target, skips this check against the hint derived from
        // the peer's stored static key.
        if (resolved.hint != null && resolved.hint != DiscoveryTxt.identityHint(DeviceIdentity(peer.static_public))) {
            throw DeviceIdentityChanged()
        }
        if (resolved.versions.none { it == 1 || it == 2 }) throw DeviceUpdateRequired()
        return attempt(resolved.endpoints) { endpoint ->
            val version = if (2 in resolved.versions) 2 else 1
            val session = when (version) {
                2 -> TrustedDevices.open(peer, endpoint, store, config)
                else -> Connector.open(peer, store, config, listOf(1), endpoint)
            }
            // If remembering the endpoint fails, the opened session is closed before the error
            // propagates; on success the caller owns it.
            try {
                store.rememberEndpoint(peer, endpoint)
                session
            } catch (error: Throwable) {
                session.close()
                throw error
            }
        }
    }

    private suspend fun resolve(target: ConnectionTarget): Resolved = when (target) {
        is ConnectionTarget.Direct -> Resolved(target.name, target.identityHint, setOf(2), listOf(target.endpoint))
        is ConnectionTarget.LegacyQr -> Resolved(
            target.pairing.name,
            null,
            setOf(1),
            listOf(DeviceEndpoint(target.pairing.host, target.pairing.port)),
        )
        is ConnectionTarget.Nearby -> {
            // The directory entry must report the requested service id, and its advertised hint
            // must equal that id minus the "mdns:" prefix, so "mdns:abc" requires the hint "abc".
            val device = directory.resolve(target.serviceId) ?: throw DeviceUnavailable()
            if (
                device.serviceId != target.serviceId ||
                device.advertisement.identityHint != target.serviceId.removePrefix("mdns:")
            ) {
                throw DeviceIdentityChanged()
            }
            Resolved(
                name = device.advertisement.name,
                hint = device.advertisement.identityHint,
                versions = device.advertisement.versions,
                endpoints = device.endpoints.toList(),
            )
        }
    }

    private suspend fun <T> attempt(
        endpoints: List<DeviceEndpoint>,
        retry: () -> Boolean = { true },
        connect: suspend (DeviceEndpoint) -> T,
    ): T {
        var last: TransportException? = null
        // Duplicates are dropped first, then at most eight endpoints are tried in their given
        // order.
        for (endpoint in endpoints.distinct().take(8)) {
            // Only TransportException is caught here; any other exception ends the loop at once.
            try {
                return connect(endpoint)
            } catch (error: TransportException) {
                // Failures that another endpoint cannot fix are rethrown at once.
                if (
                    !retry() ||
                    error is TrustRevoked ||
                    error is HandshakeRejected ||
                    error is RemoteError ||
                    error is PairingVerificationFailed ||
                    error is DeviceIdentityChanged ||
                    generateSequence<Throwable>(error) { it.cause }.any { it is NoiseException }
                ) {
                    throw error
                }
                last = error
            }
        }
        // Once every endpoint has failed, the last transport error is rethrown; an empty endpoint
        // list throws DeviceUnavailable instead.
        throw last ?: DeviceUnavailable()
    }

    private data class Resolved(
        val name: String,
        val hint: String?,
        val versions: Set<Int>,
        val endpoints: List<DeviceEndpoint>,
    )
}
