/*
 * Persists the local identity key pair, known peers, received assets and their chunk digests over
 * one SqlDriver, and tracks live trust authorizations in memory. Each authorization pins a peer's
 * trust epoch when it is made, and check compares that pin against the current database row.
 * forgetPeer and close revoke the affected authorizations. Work guarded by an authorization runs
 * its check inside the same transaction as the write, so the write commits only if the epoch still
 * matches.
 */
package com.fenlefen.minedrop.store

import app.cash.sqldelight.db.SqlDriver

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.TrustRevoked

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class Store(
    internal val driver: SqlDriver,
    private val clock: () -> Long
) : AutoCloseable {

    private val db = MineDropDb(driver)
    val transfers = TransferStore(db, clock)
    internal val queries = db.mineDropQueries
    private val closed = AtomicBoolean(false)
    private val authorizations = AtomicReference<List<TrustAuthorization>>(emptyList())

    /**
     * keyGen runs only when no identity row exists. The stored row is read back so the result
     * always comes from the database.
     */
    fun identity(keyGen: () -> KeyPair): KeyPair =
        db.transactionWithResult {
            queries.selectIdentity().executeAsOneOrNull()?.let { KeyPair(it.static_public, it.static_private) }
                ?: run {
                    val k = keyGen()
                    queries.insertIdentity(k.privateKey, k.publicKey, clock())
                    queries.selectIdentity().executeAsOne().let { KeyPair(it.static_public, it.static_private) }
                }
        }

    /** Records or updates a peer and returns the stored row. */
    fun upsertPeer(staticPublic: ByteArray, name: String, host: String? = null, port: Int? = null): Peer {
        queries.upsertPeer(staticPublic, name, host, port?.toLong(), clock())
        return queries.peerByKey(staticPublic).executeAsOne()
    }

    fun peerByKey(staticPublic: ByteArray): Peer? = queries.peerByKey(staticPublic).executeAsOneOrNull()

    fun peersByName(name: String): List<Peer> = queries.peersByName(name).executeAsList()

    fun peers(): List<Peer> = queries.allPeers().executeAsList()

    fun latestPeer(): Peer? = queries.latestPeer().executeAsOneOrNull()

    /** Forgets a device, revokes every live authorization for it and returns whether it was known. */
    fun forgetPeer(identity: DeviceIdentity): Boolean {
        // Whether the peer existed is read before the delete, inside the same transaction.
        val deleted = db.transactionWithResult {
            val trusted = peerByKey(identity.staticPublic) != null
            queries.forgetPeer(identity.staticPublic)
            trusted
        }
        // Every registered grant for this identity is revoked, including pairing grants that do
        // not require trust. Revocation happens after the transaction has finished.
        val matching = authorizations.get().filter { it.identity == identity }
        revoke(matching)
        return deleted
    }

    /**
     * Every grant's revoke is attempted even if an earlier one throws. The first throwable is
     * rethrown and later ones are added as suppressed. For example, if the second and third of
     * three grants fail, the second's exception is thrown with the third's attached.
     */
    private fun revoke(grants: List<TrustAuthorization>) {
        grants.fold<TrustAuthorization, Throwable?>(null) { first, grant ->
            try {
                grant.revoke()
                first
            } catch (throwable: Throwable) {
                first?.also { it.addSuppressed(throwable) } ?: throwable
            }
        }?.let { throw it }
    }

    internal fun authorize(peer: Peer, onRevoked: () -> Unit): TrustAuthorization =
        watch(DeviceIdentity(peer.static_public), peer.trust_epoch, true, onRevoked)

    internal fun rememberEndpoint(peer: Peer, endpoint: DeviceEndpoint) {
        // The grant is checked inside the transaction, and the update also matches the peer's
        // trust_epoch, so a concurrent re-pair or forget stops a stale endpoint write. use closes
        // the grant afterwards.
        authorize(peer) {}.use { grant ->
            db.transaction {
                grant.check()
                queries.updatePeerEndpoint(endpoint.host, endpoint.port.toLong(), peer.id, peer.trust_epoch)
            }
        }
    }

    internal fun beginPairing(identity: DeviceIdentity, onRevoked: () -> Unit): TrustAuthorization =
        watch(identity, queries.peerRecordByKey(identity.staticPublic).executeAsOneOrNull()?.trust_epoch ?: 0L, false, onRevoked)

    private fun watch(
        identity: DeviceIdentity,
        epoch: Long,
        requiresTrust: Boolean,
        onRevoked: () -> Unit
    ): TrustAuthorization {
        val grant = TrustAuthorization(identity, epoch, requiresTrust, this, onRevoked)
        // The grant is registered before its first check, so a close or forgetPeer racing with
        // this call still sees it and revokes it.
        while (true) {
            val current = authorizations.get()
            if (authorizations.compareAndSet(current, current + grant)) break
        }
        try {
            // If the initial check fails, the grant is closed and the failure rethrown, so callers
            // only receive grants that passed once.
            grant.check()
        } catch (failure: Throwable) {
            grant.close()
            throw failure
        }
        return grant
    }

    /** Throws when the store is closed, the trust epoch changed, or required trust is missing. */
    @Throws(TrustRevoked::class)
    internal fun check(grant: TrustAuthorization) {
        if (closed.get()) throw TrustRevoked()
        val current = queries.peerRecordByKey(grant.identity.staticPublic).executeAsOneOrNull()
        // A missing row counts as epoch 0. For example, a grant pinned at 3 fails once the row
        // reads 4, and a trust-requiring grant also fails when trusted is not 1.
        val currentEpoch = current?.trust_epoch ?: 0L
        if (currentEpoch != grant.epoch || (grant.requiresTrust && current?.trusted != 1L)) throw TrustRevoked()
    }

    internal fun release(grant: TrustAuthorization) {
        while (true) {
            val current = authorizations.get()
            // List minus removes the first element equal to the grant. The loop retries until no
            // concurrent change intervenes.
            if (authorizations.compareAndSet(current, current - grant)) return
        }
    }

    internal fun trust(
        authorization: TrustAuthorization,
        name: String,
        host: String?,
        port: Int?
    ): Peer = db.transactionWithResult {
        // The check and the upsert share one transaction, so trust is recorded only under the
        // epoch the authorization pinned.
        authorization.check()
        upsertPeer(authorization.identity.staticPublic, name, host, port)
    }

    fun assetByKey(peerId: Long, sourceKey: String): Received_asset? =
        queries.assetByKey(peerId, sourceKey).executeAsOneOrNull()

    fun upsertPartialAsset(
        peerId: Long, sourceKey: String, fileName: String,
        createdAt: Long, size: Long?
    ): Received_asset {
        queries.upsertPartialAsset(peerId, sourceKey, fileName, createdAt, size, clock())
        return queries.assetByKey(peerId, sourceKey).executeAsOne()
    }

    fun markVerified(id: Long, digest: ByteArray, size: Long, relPath: String) {
        queries.markVerified(digest, size, relPath, id)
    }

    fun resetAsset(id: Long) {
        queries.resetAsset(id)
    }

    fun verifiedByDigestSize(digest: ByteArray, size: Long, excludeId: Long): Received_asset? =
        queries.verifiedByDigestSize(digest, size, excludeId).executeAsOneOrNull()

    fun upsertChunk(assetId: Long, index: Int, digest: ByteArray) {
        queries.upsertChunk(assetId, index.toLong(), digest)
    }

    fun chunksForAsset(assetId: Long): List<Received_chunk> =
        queries.chunksForAsset(assetId).executeAsList()

    fun deleteChunk(assetId: Long, index: Int) {
        queries.deleteChunk(assetId, index.toLong())
    }

    fun deleteChunks(assetId: Long) {
        queries.deleteChunks(assetId)
    }

    override fun close() {
        // Only the first call does anything. Later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        try {
            // getAndSet empties the registry before revoking, and the finally clause closes the
            // driver even if a revoke throws.
            revoke(authorizations.getAndSet(emptyList()))
        } finally {
            driver.close()
        }
    }
}
