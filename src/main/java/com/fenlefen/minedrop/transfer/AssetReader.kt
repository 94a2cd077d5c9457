package com.fenlefen.minedrop.transfer

/** Sender source stream. */
interface AssetReader : AutoCloseable {
    /** Reads at an explicit buffer offset and length. */
    @Throws(ContentAccessException::class)
    suspend fun read(buf: ByteArray, off: Int = 0, len: Int = buf.size - off): Int

    /**
     * As an AutoCloseable, a reader can be scoped with a use block.
     */
    override fun close()
}
