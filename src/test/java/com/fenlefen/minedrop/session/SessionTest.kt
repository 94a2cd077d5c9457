/*
 * Runs the session layer end to end between LoopbackDevice instances, each with its own store and
 * a listener on a loopback port, and also checks how pairing URIs and connection targets parse.
 * Devices are made through device(), which records them so the @After method closes every
 * listener, scope and store even when a test fails partway. The phone dials from its
 * DeviceConnections, and the laptop answers through its compare and onSession hooks, which a test
 * must replace before dialling. Every network wait sits inside withTimeout, so a stalled handshake
 * fails the test instead of hanging it.
 */
package com.fenlefen.minedrop.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Hello
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val devices = mutableListOf<LoopbackDevice>()

    private fun device(name: String, legacyOffer: Boolean = false) = LoopbackDevice(context, name, legacyOffer).also { devices += it }

    @After
    fun close() = devices.forEach { it.close() }

    /**
     * The phone accepts its own code without looking. Whether pairing succeeds depends only on
     * laptop.compare, and the result is the peer record the phone stored.
     */
    private fun pair(phone: LoopbackDevice, laptop: LoopbackDevice) = runBlocking {
        withTimeout(20_000) { phone.connections().pair(ConnectionTarget.Direct(laptop.endpoint, "Laptop")) { true } }
    }

    @Test
    fun firstConnectionComparesOneCodeAndTrustsBothWays() = runBlocking<Unit> {
        val phone = device("phone")
        val laptop = device("laptop")
        val laptopCode = CompletableDeferred<String>()
        // The laptop's comparison runs on its listener coroutine. Completing a deferred with the
        // code it was shown lets the test read that code after pair returns.
        laptop.compare = { laptopCode.complete(it.code); true }
        var phoneCode = ""
        val peer = withTimeout(20_000) {
            phone.connections().pair(ConnectionTarget.Direct(laptop.endpoint, "Laptop")) { phoneCode = it.code; true }
        }
        // Each side computes the code on its own, so equality shows that both derived the same
        // value.
        assertEquals(laptopCode.await(), phoneCode)
        // Four groups of four uppercase letters or digits joined by hyphens, 19 characters in all,
        // for example "AB12-CD34-EF56-GH78".
        assertTrue(Regex("[0-9A-Z]{4}(-[0-9A-Z]{4}){3}").matches(phoneCode))
        assertEquals("Laptop", peer.name)
        assertNotNull(phone.store.peerByKey(laptop.identity.staticPublic))
        // The laptop stores the phone on its own coroutine, which may finish after pair returns
        // here. The test therefore polls every 20 ms for up to 5 s instead of asserting at once.
        withTimeout(5_000) { while (laptop.store.peerByKey(phone.identity.staticPublic) == null) Thread.sleep(20) }
    }

    @Test
    fun rejectedCodeOnEitherSideEndsThePairing() = runBlocking<Unit> {
        val phone = device("phone")
        val laptop = device("laptop")
        // Here only the laptop refuses and the phone's own callback is the default true, so the
        // failure reason must name the remote side.
        val remote = assertThrows(PairingVerificationFailed::class.java) {
            laptop.compare = { false }
            pair(phone, laptop)
        }
        assertEquals(PairingVerificationFailure.REMOTE_REJECTED, remote.reason)
        laptop.compare = { true }
        // assertThrows takes a plain lambda, so the suspending pair call needs its own
        // runBlocking.
        val local = assertThrows(PairingVerificationFailed::class.java) {
            runBlocking { phone.connections().pair(ConnectionTarget.Direct(laptop.endpoint, "Laptop")) { false } }
        }
        assertEquals(PairingVerificationFailure.LOCAL_REJECTED, local.reason)
        // Neither refused attempt may leave a peer record on either side.
        assertNull(phone.store.peerByKey(laptop.identity.staticPublic))
        assertNull(laptop.store.peerByKey(phone.identity.staticPublic))
    }

    @Test
    fun trustedDeviceReconnectsAndOthersAreRefused() = runBlocking<Unit> {
        val phone = device("phone")
        val laptop = device("laptop")
        val peer = pair(phone, laptop)
        // This handler reads one message and replies using the peer name the laptop recorded. That
        // name comes from the name supplier LoopbackDevice gives its TrustedConnectionHandler,
        // which is why the expected reply says "Remote" and not "phone".
        laptop.onSession = { connection ->
            val message = connection.session.receive()
            connection.session.send(Error(ErrorCode.TOO_LARGE, "echo ${(message as Error).detail} from ${connection.peer.name}"))
        }
        // open uses the stored peer, so no code comparison takes place this time.
        val session = withTimeout(20_000) { phone.connections().open(peer, ConnectionTarget.Direct(laptop.endpoint)) }
        // An Error message serves as the payload. The laptop echoes its detail back under
        // TOO_LARGE, so "hi" returns as "echo hi from Remote".
        session.send(Error(ErrorCode.PROTOCOL_ERROR, "hi"))
        assertEquals(Error(ErrorCode.TOO_LARGE, "echo hi from Remote"), withTimeout(10_000) { session.receive() })
        session.close()

        // a device that the laptop never paired with, and the phone once the laptop forgets it
        val stranger = device("stranger")
        // The stranger records the laptop's key in its own store, so it dials as if the devices
        // were paired. The laptop holds no record of the stranger, and its refusal reaches this
        // side as a TransportException.
        val known = stranger.store.upsertPeer(laptop.identity.staticPublic, "Laptop")
        assertThrows(TransportException::class.java) {
            runBlocking { withTimeout(20_000) { stranger.connections().open(known, ConnectionTarget.Direct(laptop.endpoint)) } }
        }
        // Only the laptop forgets. The phone still holds its peer record, yet its next open is
        // refused in the same way as the stranger's.
        assertTrue(laptop.store.forgetPeer(phone.identity))
        assertThrows(TransportException::class.java) {
            runBlocking { withTimeout(20_000) { phone.connections().open(peer, ConnectionTarget.Direct(laptop.endpoint)) } }
        }
    }

    @Test
    fun legacyQrOfferPairsThroughTheListener() = runBlocking<Unit> {
        // With legacyOffer, the listener gets a PairingOffer and no TrustedConnectionHandler.
        val laptop = device("laptop", legacyOffer = true)
        val phone = device("phone")
        val offer = laptop.offer!!
        // The URI carries the listener's ephemeral port and the device name as the laptop gave it.
        val uri = PairUri.parse(offer.uri)
        assertEquals(laptop.endpoint.port, uri.port)
        assertEquals("laptop", uri.name)
        // The laptop fills its paired list from a listener callback, which can run after this call
        // returns, hence the polling below.
        val peer = withTimeout(20_000) { Connector.pair(uri, phone.store, "Phone") }
        assertEquals("laptop", peer.name)
        withTimeout(5_000) { while (laptop.paired.isEmpty()) Thread.sleep(20) }
        assertEquals(listOf("Phone"), laptop.paired)
        // the offer is consumed: a second dialler is refused
        assertThrows(TransportException::class.java) { runBlocking { withTimeout(20_000) { Connector.pair(uri, device("other").store, "Other") } } }
        // The listener reports the refused second dialler through its error callback.
        assertTrue(laptop.errors.any { it is HandshakeRejected })
    }

    @Test
    fun malformedPairingUrisGiveTheirException() {
        // Built from a 32-byte key and a name with non-ASCII letters. The round trip shows that
        // the name survives encoding.
        val valid = PairUri("192.168.1.5", 4000, ByteArray(32) { 7 }, "Ev bilgisayarı").build()
        assertEquals("Ev bilgisayarı", PairUri.parse(valid).name)
        // Each case alters one parameter of the valid URI and maps it to the exception it must
        // raise. The URI is passed as the assertion message, so a failure names the case.
        val cases = mapOf(
            "minedrop://connect?v=1" to BadUri::class.java,
            valid.replace("v=1", "v=3") to BadVersion::class.java,
            valid.replace("p=4000", "p=70000") to BadPort::class.java,
            valid.replace("h=192.168.1.5", "h=a%20b") to BadHost::class.java,
            valid.replace(Regex("s=[^&]*"), "s=short") to BadPsk::class.java,
            valid.replace(Regex("&n=[^&]*"), "") to MissingParam::class.java,
        )
        for ((uri, type) in cases) assertThrows(uri, type) { PairUri.parse(uri) }
    }

    @Test
    fun connectionTargetsParse() {
        // Whitespace around the input is trimmed before host and port are split.
        val typed = ConnectionTarget.parse(" 192.168.1.20:4000 ") as ConnectionTarget.Direct
        assertEquals("192.168.1.20" to 4000, typed.endpoint.host to typed.endpoint.port)
        // For bracketed IPv6, the brackets are dropped and the zone suffix is kept as part of the
        // host.
        val v6 = ConnectionTarget.parse("[fe80::1%wlan0]:4000") as ConnectionTarget.Direct
        assertEquals("fe80::1%wlan0", v6.endpoint.host)
        // A target with a name and a 32-hex-character hint must come back equal after qr() and
        // parse.
        val qr = ConnectionTarget.Direct(typed.endpoint, "Çalışma odası", "0123456789abcdef0123456789abcdef")
        assertEquals(qr, ConnectionTarget.parse(qr.qr()))
        // A host name, not only an IP literal, is accepted.
        assertTrue(ConnectionTarget.parse("laptop.local:80") is ConnectionTarget.Direct)
        // Rejected inputs: empty text, no port, a three-part or out-of-range IPv4 address, port
        // zero, a port with a leading zero, unbracketed IPv6, a malformed bracketed address, a
        // slash in the host, and a pairing URI.
        for (junk in listOf("", "hello", "1.2.3:80", "256.1.1.1:80", "host:0", "host:080", "fe80::1:80", "[1::2::3]:80", "a/b:80", "minedrop://connect?v=2&h=x")) {
            assertThrows(junk, IllegalArgumentException::class.java) { ConnectionTarget.parse(junk) }
        }
    }
}
