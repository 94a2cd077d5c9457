/*
 * Unwraps an awaited Result, returning the message or rethrowing its failure.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.Msg

import kotlinx.coroutines.Deferred

suspend fun Deferred<Result<Msg>>.awaitResponse(): Msg = this.await().getOrThrow()
