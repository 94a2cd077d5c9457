/*
 * Row of peer: static public key, name, optional last host and port, and pairing and trust values.
 */
package com.fenlefen.minedrop.store

data class Peer(
    val id: Long,
    val static_public: ByteArray,
    val name: String,
    val last_host: String?,
    val last_port: Long?,
    val paired_at: Long,
    val trusted: Long,
    val trust_epoch: Long,
)
