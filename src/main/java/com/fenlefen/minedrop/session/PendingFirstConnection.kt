/*
 * Runs the confirmation step that follows a finished first handshake. A caller-supplied comparison
 * decides whether to accept, and that decision is sent encrypted as one byte while the peer's
 * one-byte decision is read and decrypted at the same time. A SecureSession with keep-alive
 * started is built only when both sides accept. Each instance allows a single verify call, and
 * every failure, timeout or cancellation closes the socket.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.noise.CipherState
import com.fenlefen.minedrop.noise.NoiseException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Connection whose first handshake has finished and which still awaits pairing confirmation. */
public class PendingFirstConnection internal constructor(
    private val socket: TcpSocket,
    private val sending: CipherState,
    private val receiving: CipherState,
    private val challenge: PairingChallenge,
    private val config: SessionConfig,
) {
    /**
     * Set by the first verify call and never reset, so even a failed attempt blocks a retry.
     */
    private val started = AtomicBoolean(false)

    /**
     * Exchanges the local and remote pairing confirmations concurrently.
     * The socket is closed if verification fails or times out.
     */
    public suspend fun verify(
        compare: suspend (PairingChallenge) -> Boolean,
        confirmationMs: Long = FirstConnection.CONFIRMATION_MS,
    ): VerifiedConnection {
        check(started.compareAndSet(false, true)) { "pairing verification already started" }
        val completed = AtomicBoolean(false)
        try {
            checkTimeout(confirmationMs)
            // The read timeout covers the handshake budget plus the confirmation window, capped at
            // Int.MAX_VALUE; for example, handshakeMs 10000 and confirmationMs 60000 give 70000.
            socket.readTimeout = (config.handshakeMs + confirmationMs).coerceAtMost(Int.MAX_VALUE.toLong())
            val confirmed = withTimeoutOrNull(confirmationMs) {
                coroutineScope {
                    // It starts undispatched, so its try block is entered before either
                    // confirmation begins. Any cancellation of this scope, including the outer
                    // timeout, then reaches its catch and closes the socket while a read or write
                    // may still be pending, unless completed was already set.
                    val watchdog = launch(start = CoroutineStart.UNDISPATCHED) {
                        try {
                            awaitCancellation()
                        } catch (ex: Throwable) {
                            if (!completed.get()) socket.close()
                            throw ex
                        }
                    }
                    try {
                        val localConfirmation = async {
                            try {
                                val accepted = compare(challenge)
                                // The local decision is encrypted and sent even when it rejects,
                                // so the peer receives the rejection before this side throws
                                // LOCAL_REJECTED.
                                val ciphertext = sending.encryptWithAd(
                                    ByteArray(0),
                                    byteArrayOf(if (accepted) 1 else 0),
                                )
                                socket.writeNoiseMessage(ciphertext)
                                if (!accepted) {
                                    throw PairingVerificationFailed(
                                        PairingVerificationFailure.LOCAL_REJECTED,
                                    )
                                }
                            } catch (ex: Throwable) {
                                // Cancellation of this coroutine takes precedence over its own failure.
                                currentCoroutineContext().ensureActive()
                                throw ex
                            }
                        }
                        val remoteConfirmation = async {
                            try {
                                val ciphertext = socket.readNoiseMessage()
                                // One plaintext byte plus the 16-byte Noise authentication tag
                                // gives 17, so any other length is rejected before decryption.
                                if (ciphertext.size != 17) {
                                    throw TransportException("invalid pairing confirmation size")
                                }
                                // The decrypted payload must be exactly one byte: 1 means the peer
                                // accepted, 0 means it rejected, and any other value is treated as
                                // a protocol error.
                                when (receiving.decryptWithAd(ByteArray(0), ciphertext).single().toInt()) {
                                    1 -> Unit
                                    0 -> throw PairingVerificationFailed(
                                        PairingVerificationFailure.REMOTE_REJECTED,
                                    )
                                    else -> throw TransportException("invalid pairing confirmation")
                                }
                            } catch (ex: Throwable) {
                                // Cancellation of this coroutine takes precedence over its own failure.
                                currentCoroutineContext().ensureActive()
                                throw ex
                            }
                        }
                        // If either async fails, coroutineScope cancels its sibling and rethrows
                        // the failure, so both awaits succeed only when both sides accepted.
                        localConfirmation.await()
                        remoteConfirmation.await()
                        // This must be set before the finally cancels the watchdog, so that the
                        // cancellation leaves the socket open for the session.
                        completed.set(true)
                    } finally {
                        // Cancelling the watchdog closes the socket unless both confirmations succeeded.
                        watchdog.cancelAndJoin()
                    }
                    // The scope always returns true on success, so a null from withTimeoutOrNull
                    // can only mean the confirmation window expired.
                    true
                }
            } ?: throw PairingVerificationFailed(PairingVerificationFailure.TIMED_OUT)

            return VerifiedConnection(
                SecureSession(socket, sending, receiving, config, false, 2).also { it.startKeepAlive() },
                challenge.remoteIdentity,
            )
        } catch (ex: NoiseException) {
            // A NoiseException here, such as a failed decryption, is wrapped as a
            // TransportException after the socket is closed.
            socket.close()
            throw TransportException("pairing confirmation authentication failed", ex)
        } catch (ex: Throwable) {
            socket.close()
            throw ex
        }
    }

    /**
     * Closes the socket directly, whether or not verify was ever called.
     */
    public fun close(): Unit = socket.close()
}
