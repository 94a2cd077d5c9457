/*
 * Tests the transfer engine between two TransferDevice instances, phone and laptop, which are
 * paired through the laptop's typed-address target before each test. Sends go through the phone's
 * coordinator enqueue, and the laptop sees each one as coordinator.incoming. The test accepts or
 * rejects it by a job id rebuilt with TransferJob.incoming from the offer's manifest and sender.
 * Outcomes are observed by polling each coordinator's job list through TransferDevice.await,
 * bounded at 30 s. One test skips the coordinator and drives the wire protocol by hand over an
 * opened session.
 */
package com.fenlefen.minedrop.transfer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetResult
import com.fenlefen.minedrop.wire.AssetStatus
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.TransferAccepted
import com.fenlefen.minedrop.wire.TransferFinished
import com.fenlefen.minedrop.wire.TransferReady
import com.fenlefen.minedrop.wire.TransferRequest
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var phone: TransferDevice
    private lateinit var laptop: TransferDevice
    private val source: Path = Files.createTempDirectory("selection")

    @Before
    fun pair() = runBlocking<Unit> {
        phone = TransferDevice(context, "phone")
        laptop = TransferDevice(context, "laptop")
        withTimeout(20_000) { phone.device.connections().pair(laptop.target()) { true } }
    }

    @After
    fun close() {
        phone.close()
        laptop.close()
    }

    /**
     * The bytes come from a Random seeded with the name's hash, so a given name always yields the
     * same content.
     */
    private fun file(name: String, size: Int): Path =
        source.resolve(name).also { Files.write(it, Random(name.hashCode()).nextBytes(size)) }

    /**
     * The phone's file access turns the paths into SelectedContent before anything is sent.
     */
    private fun select(vararg paths: Path) = runBlocking { phone.files.prepare(paths.toList()) }

    /**
     * Every send goes to the laptop's typed-address target under the display name "Laptop".
     */
    private fun send(content: SelectedContent) = runBlocking { phone.coordinator.enqueue(content, laptop.target(), "Laptop") }

    /** Accepts the offer that the laptop is shown. */
    private fun acceptOffer() = runBlocking {
        // Polls every 20 ms for up to 20 s. The job id is rebuilt from the offer's manifest and
        // sender, which must match the id the laptop gave its incoming job.
        val offer = withTimeout(20_000) { while (laptop.coordinator.incoming.value == null) kotlinx.coroutines.delay(20); laptop.coordinator.incoming.value!! }
        laptop.coordinator.accept(TransferJob.incoming(offer.manifest, offer.sender).id)
    }

    /**
     * savedPath is relative to the laptop's received directory.
     */
    private fun savedBytes(result: TransferItemResult): ByteArray = Files.readAllBytes(laptop.received.resolve(result.savedPath!!))

    @Test
    fun selectionOfFilesAndTextArrivesVerified() {
        val photo = file("photo.jpg", 100_000)
        // Larger than one 8_388_608-byte chunk, so this file spans two chunks.
        val notes = file("notes.pdf", 9_000_000)
        val files = select(photo, notes)
        // The inline text arrives as the entry whose relative path is "Metin.txt".
        val text = phone.inline.text("Toplantı saat 15:00'te")
        val content = ContentManifestBuilder().apply { include(files); include(text) }.build()
        send(content)
        acceptOffer()

        val sent = phone.await { jobs -> jobs.single().terminal }.single()
        // The laptop's list can be empty until the offer is taken up, hence singleOrNull rather
        // than single.
        val got = laptop.await { jobs -> jobs.singleOrNull()?.terminal == true }.single()
        assertEquals(TransferJobState.COMPLETED, sent.state)
        assertEquals(TransferJobState.COMPLETED, got.state)
        // Three results: two files and the text.
        assertEquals(3, got.results.size)
        assertTrue(got.results.all { it.status == TransferItemStatus.VERIFIED })
        val byName = content.manifest.entries.associate { it.relativePath to it.id }
        val results = got.results.associateBy { it.entryId }
        assertArrayEquals(Files.readAllBytes(photo), savedBytes(results.getValue(byName.getValue("photo.jpg"))))
        assertArrayEquals(Files.readAllBytes(notes), savedBytes(results.getValue(byName.getValue("notes.pdf"))))
        assertEquals("Toplantı saat 15:00'te", savedBytes(results.getValue(byName.getValue("Metin.txt"))).decodeToString())
        assertEquals(setOf(TransferItemStatus.VERIFIED), sent.results.map { it.status }.toSet())
    }

    @Test
    fun sendsQueuedBehindARunningSendEachGoInTurn() = runBlocking<Unit> {
        listOf("bir", "iki", "üç").forEach { send(phone.inline.text(it)) }
        val accepted = mutableSetOf<String>()
        withTimeout(30_000) {
            while (accepted.size < 3) {
                // An offer still shown from an earlier poll is skipped by its transfer id, so no
                // offer is accepted twice.
                laptop.coordinator.incoming.value?.takeIf { it.manifest.transferId !in accepted }?.let {
                    accepted += it.manifest.transferId
                    laptop.coordinator.accept(TransferJob.incoming(it.manifest, it.sender).id)
                }
                kotlinx.coroutines.delay(20)
            }
        }
        // All three queued sends must reach the laptop and complete.
        val sent = phone.await { jobs -> jobs.size == 3 && jobs.all { it.terminal } }
        assertEquals(List(3) { TransferJobState.COMPLETED }, sent.map { it.state })
    }

    @Test
    fun rejectedAndReceivingDisabledEndTheSenderRejected() = runBlocking<Unit> {
        send(select(file("a.txt", 10)))
        val offer = withTimeout(20_000) { while (laptop.coordinator.incoming.value == null) kotlinx.coroutines.delay(20); laptop.coordinator.incoming.value!! }
        // Turning down the shown offer must end the phone's job as REJECTED with DECLINED.
        laptop.coordinator.reject(TransferJob.incoming(offer.manifest, offer.sender).id)
        val declined = phone.await { jobs -> jobs.single().terminal }.single()
        assertEquals(TransferJobState.REJECTED, declined.state)
        assertEquals(TransferRejection.DECLINED, declined.rejection)

        // With receiving off, the second send is refused with RECEIVING_DISABLED. first() takes
        // the newer job here because the assertion expects the phone's list to put it first.
        laptop.coordinator.receivingEnabled = false
        send(select(file("b.txt", 10)))
        val disabled = phone.await { jobs -> jobs.size == 2 && jobs.all { it.terminal } }.first()
        assertEquals(TransferJobState.REJECTED, disabled.state)
        assertEquals(TransferRejection.RECEIVING_DISABLED, disabled.rejection)
    }

    @Test
    fun pausedTransferResumesFromItsCheckpointsAndCancelLeavesNoPartial() = runBlocking<Unit> {
        // 2 × 8_388_608 + 1_000 bytes gives chunks 0 and 1 at full size and a chunk 2 of 1_000
        // bytes.
        val big = file("video.mp4", 2 * 8_388_608 + 1_000)
        val content = select(big)
        // Once the phone's reader has read 8_388_608 bytes, it waits on hold. Chunk 0 can then
        // reach the laptop while chunk 1 is stuck, which gives the pause a fixed point to land on.
        phone.hold = CompletableDeferred()
        phone.holdAfter = 8_388_608
        send(content)
        acceptOffer()
        val entry = content.manifest.entries.single().id
        // The pause is issued only after chunk 0 has been written, so the checkpoint exists.
        withTimeout(20_000) { while (laptop.written.isEmpty()) kotlinx.coroutines.delay(20) }
        val id = phone.coordinator.jobs.value.single().id
        phone.coordinator.pause(id)
        assertEquals(TransferPauseReason.USER, phone.await { it.single().state == TransferJobState.PAUSED }.single().pauseReason)
        // hold is cleared before resume, so reads made after resuming do not wait.
        phone.hold = null
        phone.coordinator.resume(id)
        val done = laptop.await { jobs -> jobs.single().terminal }.single()
        assertEquals(TransferJobState.COMPLETED, done.state)
        assertArrayEquals(Files.readAllBytes(big), savedBytes(done.results.single()))
        // chunk 0 was checkpointed before the pause and not sent again
        assertEquals(listOf(entry to 0, entry to 1, entry to 2), laptop.written.toList())

        // a cancelled transfer ends CANCELLED on both sides and leaves no partial file behind
        val second = select(file("movie.mp4", 2 * 8_388_608))
        phone.hold = CompletableDeferred()
        send(second)
        acceptOffer()
        // Four writes are three from the video plus chunk 0 of this movie, so cancel lands
        // mid-transfer.
        withTimeout(20_000) { while (laptop.written.size < 4) kotlinx.coroutines.delay(20) }
        val cancelled = phone.coordinator.jobs.value.first { it.transferId == second.manifest.transferId }
        phone.coordinator.cancel(cancelled.id)
        // Completing the deferred releases any read still waiting on it, so the cancelled send can
        // end.
        phone.hold?.complete(Unit)
        assertEquals(TransferJobState.CANCELLED, phone.await { jobs -> jobs.first { it.id == cancelled.id }.terminal }.first { it.id == cancelled.id }.state)
        val received = laptop.await { jobs -> jobs.size == 2 && jobs.all { it.terminal } }
        assertEquals(TransferJobState.CANCELLED, received.first { it.transferId == second.manifest.transferId }.state)
        // Counts regular files with "movie" in their path, partial files included. use closes the
        // walk's stream.
        val leftovers = Files.walk(laptop.received).use { paths -> paths.filter { Files.isRegularFile(it) && "movie" in it.toString() }.count() }
        assertEquals(0L, leftovers)
    }

    @Test
    fun corruptChunkIsRefusedAndChangedSourceFailsItsItem() = runBlocking<Unit> {
        // a chunk whose digest does not match is refused, also when sent again
        val peer = phone.device.store.peerByKey(laptop.device.identity.staticPublic)!!
        // One 4-byte file entry "f", sent over a session opened by hand instead of through the
        // coordinator.
        val manifest = TransferManifest("raw-1", listOf("f"), listOf(TransferEntry("f", "f.bin", TransferContentKind.FILE, 4)))
        val session = withTimeout(20_000) { phone.device.connections().open(peer, ConnectionTarget.Direct(laptop.device.endpoint)) }
        session.send(TransferRequest(manifest))
        acceptOffer()
        // The laptop answers TransferAccepted and then TransferReady before any chunk is sent.
        assertTrue(session.receive() is TransferAccepted)
        assertTrue(session.receive() is TransferReady)
        val data = byteArrayOf(1, 2, 3, 4)
        repeat(2) {
            // The chunk's digest is over a single byte 9 and does not match the data, while
            // AssetEnd states 4 bytes, one chunk and the data's real digest. The laptop answers
            // CORRUPT both times.
            session.send(Chunk("f", 0, data, Blake2b.hash256(byteArrayOf(9))))
            session.send(AssetEnd("f", 4, 1, Blake2b.hash256(data)))
            assertEquals(AssetResult("f", AssetStatus.CORRUPT), session.receive())
        }
        // After the second refusal the laptop ends the transfer by itself, with the item failed as
        // CORRUPT.
        val finished = session.receive() as TransferFinished
        assertEquals(TransferFailure.CORRUPT, finished.items.single().failure)
        session.send(Bye)
        session.close()
        // No refused chunk reached the sink.
        assertTrue(laptop.written.isEmpty())

        // a source that changed after it was selected fails the send with SOURCE_CHANGED
        val changed = file("draft.txt", 100)
        val content = select(changed)
        // The file is rewritten to 150 bytes after selection, so it no longer matches what prepare
        // recorded for the 100-byte file.
        Files.write(changed, ByteArray(150))
        send(content)
        val failed = phone.await { jobs -> jobs.any { it.transferId == content.manifest.transferId && it.terminal } }
            .first { it.transferId == content.manifest.transferId }
        assertEquals(TransferJobState.FAILED, failed.state)
        assertEquals(TransferFailure.SOURCE_CHANGED, failed.failure)
        // Unavailable content is keyed by job id and gives the reason for each affected item.
        assertEquals(ContentAccessFailure.SOURCE_CHANGED, phone.coordinator.unavailableContent.value.getValue(failed.id).single().reason)
    }

    @Test
    fun publishingNeverReplacesAnExistingFile() {
        // publishTransferFile must refuse an occupied destination, leaving both files untouched.
        // When the name is free it moves the part file there.
        val part = file("part", 10)
        val existing = file("taken.txt", 20)
        val before = Files.readAllBytes(existing)
        assertThrows(FileAlreadyExistsException::class.java) { publishTransferFile(part, existing) }
        assertArrayEquals(before, Files.readAllBytes(existing))
        assertTrue(Files.exists(part))
        val free = source.resolve("free.txt")
        publishTransferFile(part, free)
        assertFalse(Files.exists(part))
        assertEquals(10L, Files.size(free))
    }
}
