/*
 * Serializable set of the content categories a transfer can carry.
 */
package com.fenlefen.minedrop.transfer

import kotlinx.serialization.Serializable

@Serializable enum class TransferContentKind { FILE, FOLDER, PHOTO, VIDEO, TEXT, LINK }
