/*
 * Holds a store-tracked trust grant for one device identity and epoch. close releases it to the
 * store and revoke runs onRevoked, each at most once through compareAndSet. After either call,
 * check throws TrustRevoked without asking the store.
 */
package com.fenlefen.minedrop.store

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.TrustRevoked
import java.util.concurrent.atomic.AtomicBoolean

class TrustAuthorization internal constructor(
    val identity: DeviceIdentity,
    val epoch: Long,
    val requiresTrust: Boolean,
    private val store: Store,
    private val onRevoked: () -> Unit,
) : AutoCloseable {
    private val ended = AtomicBoolean(false)
    private val revoked = AtomicBoolean(false)

    val isRevoked: Boolean get() = revoked.get()

    fun check() {
        if (ended.get() || revoked.get()) {
            throw TrustRevoked()
        }
        // Both local flags are clear, so the store decides whether the grant still holds.
        store.check(this)
    }

    fun revoke() {
        if (revoked.compareAndSet(false, true)) {
            onRevoked()
        }
    }

    override fun close() {
        if (ended.compareAndSet(false, true)) {
            store.release(this)
        }
    }
}
