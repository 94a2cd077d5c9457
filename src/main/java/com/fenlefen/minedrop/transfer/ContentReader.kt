/*
 * Suspending content access: open yields an AssetReader, and retain returns a reference.
 */
package com.fenlefen.minedrop.transfer

interface ContentReader {
    suspend fun open(reference: ContentReference): AssetReader
    suspend fun retain(reference: ContentReference): ContentReference
}
