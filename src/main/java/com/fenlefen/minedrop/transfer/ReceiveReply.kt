/*
 * Receives the next session message in a new coroutine, holding any exception inside the Result
 * instead of failing the scope.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.Msg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

fun CoroutineScope.receiveReply(session: SecureSession): Deferred<Result<Msg>> =
    async {
        runCatching { session.receive() }
    }
