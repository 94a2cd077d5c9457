package com.fenlefen.minedrop.android

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import com.fenlefen.minedrop.device.AndroidDiscoveryService
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.session.Listener
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.AndroidDocumentContentAccess
import com.fenlefen.minedrop.transfer.AssetReader
import com.fenlefen.minedrop.transfer.BackgroundTransferSnapshot
import com.fenlefen.minedrop.transfer.ContentReader
import com.fenlefen.minedrop.transfer.ContentReference
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.FileContentAccess
import com.fenlefen.minedrop.transfer.InlineContentAccess
import com.fenlefen.minedrop.ui.ContentChoice
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class AndroidTransferController internal constructor(
  context: Context,
  private val stateDirectory: String = File(context.filesDir, "MineDrop").path,
  private val destination: Path = ReceivedFiles.root(context),
  private val discovery: DiscoveryService = AndroidDiscoveryService(context),
  private val preferences: SharedPreferences? = context.getSharedPreferences("minedrop", Context.MODE_PRIVATE),
  initialName: String = Build.MODEL,
  private val listenHost: String = InetSocketAddress(0).address.hostAddress!!,
  private val permitted: () -> Boolean = { AndroidDiscoveryService.hasLocalNetworkPermission(context) },
  private val startForegroundService: (Long) -> Unit = { generation -> TransferService.start(context, generation) },
) : GeneralTransferActions {
  private val app = context.applicationContext
  // SupervisorJob keeps one failed child from cancelling the other collectors. Main.immediate runs
  // work at once when already on the main thread instead of re-dispatching.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val lifecycle = Mutex()
  private val selection = Mutex()
  private val gallery = Mutex()
  // The name comes from preferences, then from initialName. If it fails validName, "Android" is
  // used instead. With no preferences or no stored key, receiveOnly starts as true.
  private val _state =
    MutableStateFlow(
      GeneralTransferState(
        deviceName = (preferences?.getString("deviceName", null) ?: initialName).takeIf { validName(it) } ?: "Android",
        destination = destination.toString(),
        folder = "Dosyalar · MineDrop · Alınanlar",
        false,
        receiveOnly = preferences?.getBoolean("receiving", true) ?: true,
      )
    )
  val state: StateFlow<GeneralTransferState> = _state.asStateFlow()
  override var supportsLegacyQr: Boolean = false
    private set
  private val _qr = MutableStateFlow<AndroidQrState?>(null)
  val qrState: StateFlow<AndroidQrState?> = _qr.asStateFlow()
  private val _foregroundWork = MutableStateFlow<ForegroundTransfer?>(null)
  val foregroundWork: StateFlow<ForegroundTransfer?> = _foregroundWork.asStateFlow()
  private val foregroundJobs = mutableSetOf<String>()
  private val foregroundPending = mutableSetOf<String>()
  private var foregroundGeneration = 0L
  private var visible = true
  val contentAccess = AndroidDocumentContentAccess(app)
  private val inline = InlineContentAccess()
  private val files = FileContentAccess()
  private val shares = AndroidShareDrafts(app, Paths.get(stateDirectory).resolve("ShareDrafts"))
  private val sharedSelections = mutableSetOf<String>()
  private var cleanedTerminalIds = emptySet<String>()
  private val galleryAccess = AndroidGalleryAccess(app)
  // Routes each reference to the access that owns its token scheme.
  private val reader =
    object : ContentReader {
      override suspend fun retain(reference: ContentReference): ContentReference =
        when {
          // Prefixes are checked in this order. Any token without "inline:" or "file:" goes to
          // contentAccess, so retain and open must keep the same routing.
          reference.token.startsWith("inline:") -> inline.retain(reference)
          reference.token.startsWith("file:") -> files.retain(reference)
          else -> contentAccess.retain(reference)
        }
      override suspend fun open(reference: ContentReference): AssetReader =
        when {
          reference.token.startsWith("inline:") -> inline.open(reference)
          reference.token.startsWith("file:") -> files.open(reference)
          else -> contentAccess.open(reference)
        }
    }
  private val coordinators = MutableStateFlow<DefaultTransferCoordinator?>(null)
  private var listener: Listener? = null
  private var listenerJob: Job? = null
  private var advertisement: DeviceAdvertisement? = null
  private var store: Store? = null
  private var backgroundSnapshot: BackgroundTransferSnapshot? = null
  private var networkGrace: Job? = null
  private var partialAllowed = false
  private var publishedFiles = emptySet<Pair<String, String>>()
  var onChooseContent: ((ContentChoice) -> Unit)? = null
  var onOpenReceived: (() -> Unit)? = null
  var onOpenFile: ((Uri, String) -> Unit)? = null
  var onOpenLink: ((String) -> Unit)? = null
  var onRequestNetwork: (() -> Unit)? = null
  var onRequestNotifications: (() -> Unit)? = null

  init {
    scope.launch {
      discovery.state.collect { snapshot ->
        _state.update { value ->
          if (value.listening) {
            // Device entries are rebuilt from every discovery snapshot using the state, name and
            // allowLessSecure values current at that moment.
            value.copy(
              devices = snapshot.devices.map { device -> AndroidTransferState.make(value.state, value.deviceName, device.fullName, device.alias, device.protocolVersions, device.address, null, false, value.allowLessSecure) },
              discoveryError = discoveryMessage(snapshot),
            )
          } else {
            // When not listening, the device list, the selected device and the remote password are
            // all cleared, so none of them outlive listening.
            value.copy(devices = emptyList(), selectedDevice = null, discoveryError = discoveryMessage(snapshot), remotePassword = "")
          }
        }
      }
    }
    scope.launch {
      // collectLatest cancels collection of the previous coordinator when a new one is set, so
      // only the current coordinator's state is merged. Setting null stops merging and leaves the
      // last merged state in place.
      coordinators.collectLatest { coordinator ->
        if (coordinator == null) return@collectLatest
        coordinator.state.collect(::merge)
      }
    }
  }

  // This only launches the save and returns before it completes.
  private val saveMediaToGallery: (String, String) -> Unit = { jobId, entryId ->
    perform { saveMedia(jobId, entryId) }
  }

  private fun perform(block: suspend () -> Unit): Job =
    scope.launch {
      block()
    }

  // Bytes and characters are limited separately. For example, 84 characters of 3 UTF-8 bytes each
  // make 252 bytes, which is rejected although 84 ≤ 100.
  companion object {
    /** A device name must be non-blank, at most 100 characters and 250 UTF-8 bytes, without control characters. */
    fun validName(name: String): Boolean =
      !name.isBlank() &&
        name.length <= 100 &&
        name.encodeToByteArray().size <= 250 &&
        name.none { it.isISOControl() }
  }
}
