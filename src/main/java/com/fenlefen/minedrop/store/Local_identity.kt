/*
 * Row of local_identity: a static key pair and its creation time.
 */
package com.fenlefen.minedrop.store

data class Local_identity(
    val id: Long,
    val static_private: ByteArray,
    val static_public: ByteArray,
    val created_at: Long,
)
