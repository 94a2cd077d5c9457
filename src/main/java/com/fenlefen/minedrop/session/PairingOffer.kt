package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.crypto.Sodium
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Clock

/**
 * A single-use pairing offer: a host, a port, and a fresh 32-byte PSK,
 * serialized as a `minedrop://pair` deep link for a QR code.
 *
 * A QR code is a visual channel: whoever photographs it within ten minutes
 * can pair.
 *
 * The offer expires [TTL_MS] after creation and can be consumed only once.
 * Thread-safe.
 */
public class PairingOffer private constructor(private val pairing: PairUri, private val clock: () -> Long) {
  /**
   * Expiry is measured from this single reading of the injected clock.
   */
  private val createdAt = clock()

  private val consumed = AtomicBoolean(false)

  /** The deep-link URI to render in the QR code. */
  public val uri: String
    get() = pairing.build()

  public val name: String
    get() = pairing.name

  /** Wall-clock expiry, in epoch milliseconds. */
  public val expiresAt: Long
    get() = createdAt + TTL_MS

  /** Whether the offer can still be consumed. */
  public val available: Boolean
    get() = valid()

  /** Ends future activation attempts. */
  public fun revoke() {
    // Shares the consumed flag, so a revoked offer also fails consume().
    consumed.set(true)
  }

  /** Returns a copy of the PSK only while the offer remains valid. */
  internal fun availablePsk(): ByteArray? = if (valid()) pairing.psk else null

  /**
   * Permanently consumes an unused offer; an expired, revoked or already
   * consumed offer throws [HandshakeRejected].
   */
  internal fun consume() {
    // compareAndSet lets only one concurrent caller consume the offer.
    if (!valid() || !consumed.compareAndSet(false, true)) {
      throw HandshakeRejected()
    }
  }

  private fun valid(): Boolean {
    val age = clock() - createdAt
    // A negative age (clock moved back) also counts as invalid; age 599999 ms is valid, 600000 is
    // not.
    return !consumed.get() && age in 0..<TTL_MS
  }

  public companion object {
    /** Offers expire after 10 minutes. */
    public const val TTL_MS: Long = 10 * 60 * 1000

    /**
     * Creates a fresh offer with a random PSK.
     *
     * @param host LAN address of this device ("192.168.1.10").
     * @param port the server's listening port.
     * @param name human-readable network name ("Workshop").
     * @param clock epoch-millis clock; injectable for tests.
     */
    public fun create(
      host: String,
      port: Int,
      name: String,
      clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    ): PairingOffer {
      // Sodium must be initialized before randomBytes is used.
      Sodium.ensureInit()
      return PairingOffer(PairUri(host, port, name = name, psk = Sodium.randomBytes(32)), clock)
    }
  }
}
