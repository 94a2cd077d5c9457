package com.fenlefen.minedrop.transfer

import android.content.Context
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.LoopbackDevice
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.shadows.ShadowStatFs

/**
 * A [LoopbackDevice] with the transfer engine joined to it as the app joins it: a
 * DefaultTransferCoordinator over its store and DeviceConnections, receiving the listener's
 * trusted connections, with file and inline content and FileTransferSink into [received].
 */
internal class TransferDevice(context: Context, name: String) : AutoCloseable {
    val device = LoopbackDevice(context, name)
    val received: Path = Files.createDirectories(context.filesDir.toPath().resolve("$name-received")).also {
        // Robolectric's StatFs reports no space unless told; this device has plenty.
        ShadowStatFs.registerStats(it.toFile(), 1 shl 30, 1 shl 29, 1 shl 29)
    }
    val files = FileContentAccess()
    val inline = InlineContentAccess()

    /** (entry, chunk index) of every chunk that reached the receiving sink. */
    val written = CopyOnWriteArrayList<Pair<String, Int>>()

    /** When set, a file read past [holdAfter] bytes waits for it. */
    @Volatile var hold: CompletableDeferred<Unit>? = null
    var holdAfter = 0L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val reader = object : ContentReader {
        override suspend fun retain(reference: ContentReference) =
            if (reference.token.startsWith("inline:")) inline.retain(reference) else files.retain(reference)

        override suspend fun open(reference: ContentReference): AssetReader {
            if (reference.token.startsWith("inline:")) return inline.open(reference)
            val file = files.open(reference)
            return object : AssetReader by file {
                var read = 0L
                override suspend fun read(buf: ByteArray, off: Int, len: Int): Int {
                    if (read >= holdAfter) hold?.await()
                    return file.read(buf, off, len).also { if (it > 0) read += it }
                }
            }
        }
    }
    val coordinator = DefaultTransferCoordinator(
        scope, device.store, device.connections(), reader, { received.toString() },
    ) { manifest, sender, target ->
        val sink = FileTransferSink(Paths.get(target), manifest, sender, device.store)
        object : TransferSink by sink {
            override suspend fun writeChunk(entryId: String, index: Int, data: ByteArray, digest: ByteArray) {
                sink.writeChunk(entryId, index, data, digest)
                written += entryId to index
            }
        }
    }

    init {
        device.onSession = { coordinator.receive(it) }
        runBlocking { coordinator.ready() }
    }

    /** This device as a typed-address target, with its identity hint as its connection QR has it. */
    fun target() = ConnectionTarget.Direct(device.endpoint, device.name, DiscoveryTxt.identityHint(device.identity))

    /** Waits until [condition] holds for this device's jobs. */
    fun await(condition: (List<TransferJob>) -> Boolean): List<TransferJob> = runBlocking {
        withTimeout(30_000) {
            while (!condition(coordinator.jobs.value)) delay(20)
            coordinator.jobs.value
        }
    }

    override fun close() {
        runBlocking { coordinator.close() }
        scope.cancel()
        device.close()
    }
}
