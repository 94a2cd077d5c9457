/*
 * Sealed marker for transfer control messages, which are also Msg values.
 */
package com.fenlefen.minedrop.wire

sealed interface TransferControl : Msg
