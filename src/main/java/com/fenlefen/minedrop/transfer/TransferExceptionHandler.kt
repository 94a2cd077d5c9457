package com.fenlefen.minedrop.transfer

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

private class TransferExceptionHandler(
    private val coordinator: DefaultTransferCoordinator,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Overwrites any earlier value, so only the latest uncaught coroutine failure is kept.
        coordinator.error.value = exception
    }
}
