package com.fenlefen.minedrop.session

/**
 * Why pairing verification failed; carried by PairingVerificationFailed.
 */
public enum class PairingVerificationFailure {
  /** The pairing was rejected on the local side. */
  LOCAL_REJECTED,

  /** The connected remote rejected the pairing. */
  REMOTE_REJECTED,

  /** No decision arrived in time. */
  TIMED_OUT,
}
