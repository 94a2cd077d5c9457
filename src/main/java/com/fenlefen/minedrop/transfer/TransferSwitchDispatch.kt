package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.TransferAccepted
import com.fenlefen.minedrop.wire.TransferCancel
import com.fenlefen.minedrop.wire.TransferRejected

import java.util.Objects

/**
 * Index of the first reply type, checked from [start] on, that [reply] matches;
 * -1 for a null reply and -2 when none matches.
 */
fun switchDispatch(reply: Any?, start: Int): Int {
    // Throws IndexOutOfBoundsException unless start is 0..3. With start 3 no type is checked, so
    // any non-null reply gives -2.
    Objects.checkIndex(start, 4)
    if (reply == null) {
        return -1
    }
    if (start <= 0 && reply is TransferAccepted) {
        return 0
    }
    if (start <= 1 && reply is TransferRejected) {
        return 1
    }
    if (start <= 2 && reply is TransferCancel) {
        return 2
    }
    return -2
}
