/*
 * Tests the persistent Store against a SQLite database under filesDir/state. Several tests open
 * the store a second time to check what survives a reopen. initializeStore runs before each test,
 * and every store is opened with use so it is closed even when an assertion throws. Pairing is
 * simulated directly on the store with beginPairing followed by trust, without any network.
 */
package com.fenlefen.minedrop.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.TrustRevoked
import com.fenlefen.minedrop.transfer.ContentReference
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferManifest
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stateDir = File(context.filesDir, "state").path
    /**
     * JUnit makes a new instance for each test, so each test pairs a different remote key.
     */
    private val remote = DeviceIdentity(X25519.keyPair().publicKey)

    @Before
    fun initialize() = initializeStore(context)

    private fun pairRemote(store: Store): Peer = store.trust(store.beginPairing(remote) {}, "Laptop", "10.0.0.2", 4000)

    @Test
    fun identityIsMadeOnceAndKept() {
        // The generator runs only when no identity is stored yet. The second open passes one that
        // throws, so making a key again would fail the test.
        val first = openStore(stateDir).use { store -> store.identity { X25519.keyPair() } }
        val again = openStore(stateDir).use { store -> store.identity { error("a second key was made") } }
        assertArrayEquals(first.publicKey, again.publicKey)
        assertArrayEquals(first.privateKey, again.privateKey)
    }

    @Test
    fun pairedPeerIsTrustedUntilForgotten() = openStore(stateDir).use { store ->
        val peer = pairRemote(store)
        // Trust is stored as the integer 1, and a trusted peer carries a positive epoch.
        assertEquals(1L, peer.trusted)
        assertTrue(peer.trust_epoch > 0)
        assertEquals(peer.id, store.peerByKey(remote.staticPublic)?.id)
        assertEquals(listOf(peer.id), store.peersByName("Laptop").map { it.id })
        store.rememberEndpoint(peer, DeviceEndpoint("10.0.0.9", 5000))
        assertEquals("10.0.0.9" to 5000L, store.peerByKey(remote.staticPublic)!!.let { it.last_host to it.last_port })

        var revoked = false
        // The grant keeps this callback. revoked is true right after forgetPeer returns, so the
        // callback runs during that call.
        val grant = store.authorize(peer) { revoked = true }
        assertTrue(store.forgetPeer(remote))
        assertTrue(revoked)
        assertThrows(TrustRevoked::class.java) { grant.check() }
        assertNull(store.peerByKey(remote.staticPublic))
        assertTrue(store.peers().isEmpty())
        // With no peer left, a second forget returns false.
        assertFalse(store.forgetPeer(remote))
        // the old epoch no longer authorizes, and pairing again trusts under a new one
        assertThrows(TrustRevoked::class.java) { store.authorize(peer) {} }
        // Pairing the same key again must trust it under a larger epoch than the forgotten one.
        assertTrue(pairRemote(store).trust_epoch > peer.trust_epoch)
    }

    @Test
    fun transferJournalAndDraftsPersist() {
        // The root list names only the folder "d". The photo "a" of 9_000_000 bytes sits inside
        // the folder by its relative path.
        val manifest = TransferManifest(
            "job-1",
            listOf("d"),
            listOf(
                TransferEntry("d", "Album", TransferContentKind.FOLDER, 0),
                TransferEntry("a", "Album/a.jpg", TransferContentKind.PHOTO, 9_000_000),
            ),
        )
        val sources = mapOf("a" to ContentReference("content://a", "v1"))
        // The checkpoint covers chunk 0 of 8_388_608 bytes, so the 9_000_000-byte photo needs a
        // second chunk. The digest is 64 hex characters.
        val checkpoint = TransferChunkCheckpoint(0, 8_388_608, "0f".repeat(32))
        val jobId = openStore(stateDir).use { store ->
            pairRemote(store)
            // A draft can target a nearby device named by the "mdns:" prefix and the remote's
            // identity hint.
            val nearby = ConnectionTarget.Nearby("mdns:" + DiscoveryTxt.identityHint(remote))
            store.transfers.saveDraft(SelectedContent(manifest, sources), nearby, "Laptop")
            assertEquals(listOf(manifest.transferId), store.transfers.drafts().map { it.job.transferId })
            assertEquals(sources, store.transfers.drafts().single().content.sources)

            // beginning the job takes the draft and its sources away as one
            val job = store.transfers.begin(manifest, remote, TransferDirection.SEND, sources = sources)
            assertTrue(store.transfers.drafts().isEmpty())
            // The raw source query is checked too, so no source rows are left behind under the
            // transfer id.
            assertTrue(store.queries.transferDraftSources(manifest.transferId).executeAsList().isEmpty())
            store.transfers.chunk(job.id, "a", checkpoint)
            store.transfers.state(job.id, TransferJobState.PAUSED, TransferPauseReason.USER)
            job.id
        }
        // A fresh open reads the job, manifest, entries, sources and checkpoint back from disk.
        openStore(stateDir).use { store ->
            val job = store.transfers.job(jobId)
            assertEquals(TransferJobState.PAUSED, job.state)
            assertEquals(TransferPauseReason.USER, job.pauseReason)
            assertEquals(manifest.entries, store.transfers.manifest(jobId).entries)
            assertEquals(setOf("d", "a"), store.transfers.entries(jobId).map { it.entry_id }.toSet())
            assertEquals(sources, store.transfers.sources(jobId))
            assertEquals(listOf(checkpoint), store.transfers.chunks(jobId, "a"))
            // a restart pauses interrupted work; a user pause keeps its reason
            store.transfers.recoverInterrupted()
            assertEquals(TransferPauseReason.USER, store.transfers.job(jobId).pauseReason)
        }
    }

    @Test
    fun databaseOfAnotherSchemaVersionIsRefused() {
        openStore(stateDir).close()
        val file = File(stateDir, "minedrop.db")
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.version = (MineDropDb.Schema.version + 1).toInt()
        }
        assertThrows(Exception::class.java) { openStore(stateDir) }
    }
}
