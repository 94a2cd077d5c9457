/*
 * Wraps a gallery export exception, keeping the original as its cause.
 */
package com.fenlefen.minedrop.android

class GallerySaveFailed(cause: Exception) : Exception("gallery export failed", cause)
