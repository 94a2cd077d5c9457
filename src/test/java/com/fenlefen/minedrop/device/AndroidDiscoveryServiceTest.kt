/*
 * Runs the Android discovery service against Robolectric's NSD shadow through one full cycle:
 * register, search, resolve, lose, stop. The test plays the network itself by calling the
 * discovery and resolve listeners that the service registered with the shadow. It idles the main
 * looper after each call so state updates are applied before the assertions. A device is told
 * apart from the others by the identity hint derived from a fresh X25519 key.
 */
package com.fenlefen.minedrop.device

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.transfer.TransferContentKind
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class AndroidDiscoveryServiceTest {
    /**
     * The test looks up registered listeners on this shadow of the context's NsdManager.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val nsd: ShadowNsdManager = shadowOf(context.getSystemService(NsdManager::class.java))

    /**
     * Each call uses a new key pair, so each advertisement has its own identity hint and instance
     * name.
     */
    private fun advertisement(name: String, port: Int) = DeviceAdvertisement(
        name, DiscoveryTxt.identityHint(DeviceIdentity(X25519.keyPair().publicKey)), port, setOf(2),
        TransferContentKind.entries.toSet(), true,
    )

    /**
     * Only the instance name and service type are set. That is enough for the shadow to match the
     * listeners registered for the same service.
     */
    private fun service(advertisement: DeviceAdvertisement) = NsdServiceInfo().apply {
        serviceName = DiscoveryTxt.instanceName(advertisement.identityHint)
        serviceType = DiscoveryService.SERVICE_TYPE
    }

    /**
     * Runs a suspending call on the main dispatcher, then idles the main looper, so the call and
     * any callbacks it posts are done before the test goes on.
     */
    private fun onMain(block: suspend () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch { block() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun advertisesFindsResolvesAndLosesDevices() {
        val discovery = AndroidDiscoveryService(context)
        val own = advertisement("Telefon", 4100)
        onMain { discovery.start(own) }

        // the registration carries the TXT record
        val registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service(own)))!!
        assertEquals(own.port, registered.port)
        // The TXT attributes decode back to the exact advertisement that was started.
        assertEquals(own, DiscoveryTxt.decode(registered.attributes, registered.port))
        val listener = nsd.getDiscoveryListeners(DiscoveryService.SERVICE_TYPE)!!.single()
        assertEquals(DiscoveryStatus.SEARCHING, discovery.state.value.status)

        // a remote device is found, resolved through the shadow, and listed with its endpoint
        val remote = advertisement("Laptop", 4200)
        val found = service(remote)
        // Finding a service should make the discovery service ask the shadow to resolve it. That
        // is why a resolve listener exists a few lines later.
        listener.onServiceFound(found)
        shadowOf(Looper.getMainLooper()).idle()
        val resolved = service(remote).apply {
            host = InetAddress.getByName("192.168.1.30")
            port = remote.port
            // The TXT values are set as strings, as they arrive from a resolved service.
            DiscoveryTxt.encode(remote).forEach { (key, value) -> setAttribute(key, value.decodeToString()) }
        }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        shadowOf(Looper.getMainLooper()).idle()
        val device = discovery.state.value.devices.single()
        // The service id is "mdns:" followed by the remote identity hint.
        assertEquals("mdns:${remote.identityHint}", device.serviceId)
        assertEquals(remote, device.advertisement)
        assertEquals(setOf(DeviceEndpoint("192.168.1.30", 4200)), device.endpoints)

        // this device's own advertisement is not listed
        listener.onServiceFound(service(own))
        shadowOf(Looper.getMainLooper()).idle()
        val self = service(own).apply {
            host = InetAddress.getByName("192.168.1.31")
            port = own.port
            DiscoveryTxt.encode(own).forEach { (key, value) -> setAttribute(key, value.decodeToString()) }
        }
        // The device's own service is resolved at a different host and still left out. The
        // exclusion therefore does not depend on the address.
        nsd.getResolveListeners(service(own))!!.single().onServiceResolved(self)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Laptop"), discovery.state.value.devices.map { it.advertisement.name })

        // Losing the found service removes it from the device list.
        listener.onServiceLost(found)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(discovery.state.value.devices.isEmpty())

        onMain { discovery.stop() }
        assertEquals(DiscoveryStatus.STOPPED, discovery.state.value.status)
        // Stopping removes the discovery listener for the service type.
        assertTrue(nsd.getDiscoveryListeners(DiscoveryService.SERVICE_TYPE).isNullOrEmpty())
    }
}
