/*
 * Compares addresses by IP family only.
 */
package com.fenlefen.minedrop.android

import java.net.Inet4Address
import java.net.InetAddress

// IPv4 addresses sort before all others.
class RefreshAddressComparator<T> : Comparator<InetAddress> {
    /**
     * Same-family addresses compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: InetAddress, b: InetAddress): Int = compareValues(
        if (a is Inet4Address) 0 else 1,
        if (b is Inet4Address) 0 else 1,
    )
}
