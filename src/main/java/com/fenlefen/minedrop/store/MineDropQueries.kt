/*
 * Provides typed reads and writes over one SQLDelight SqlDriver for a local store of a single
 * identity key pair, peers, received assets with their chunks, transfer jobs with entries and
 * chunks, imported legacy transfer records, and transfer drafts with their sources. Each read
 * comes in two forms: a generic one whose mapper lambda gets column values in SELECT order, and
 * one that passes the matching row type's constructor as that mapper. Reads return Query objects
 * that register listeners on the tables they read, and every write runs through driver.execute and
 * then calls notifyQueries for the tables it touched. Writes return the driver's affected-row
 * count, which tells a caller whether a guarded UPDATE or an OR IGNORE insert actually changed a
 * row.
 */
package com.fenlefen.minedrop.store

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies transactionWithResult, used by the two upserts, and notifyQueries, used
 * by every write. The driver passed in is the one connection shared by all statements here and by
 * the inner Query classes below.
 */
public class MineDropQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only the row with id 1 is read, so the result holds zero rows until insertIdentity has run and
   * at most one row after that. Columns are read by position 0 to 3, and the !! on each means a
   * NULL in any of them throws during mapping rather than reaching the mapper.
   */
  public fun <T : Any> selectIdentity(mapper: (
    id: Long,
    static_private: ByteArray,
    static_public: ByteArray,
    created_at: Long,
  ) -> T): Query<T> = Query(-1_148_270_092, arrayOf("local_identity"), driver, "MineDrop.sq",
      "selectIdentity",
      "SELECT local_identity.id, local_identity.static_private, local_identity.static_public, local_identity.created_at FROM local_identity WHERE id = 1") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getBytes(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Hands the Local_identity constructor to the generic overload as the mapper, so each selected
   * column lands in the constructor argument at the same position.
   */
  public fun selectIdentity(): Query<Local_identity> = selectIdentity { id, static_private,
      static_public, created_at ->
    Local_identity(
      id,
      static_private,
      static_public,
      created_at
    )
  }

  /**
   * Matches only rows with trusted = 1, so a peer removed by forgetPeer gives an empty result even
   * when its key is still stored. Positions 3 and 4 (last_host, last_port) are read without !!
   * because the mapper declares them nullable; every other column must be non-NULL.
   */
  public fun <T : Any> peerByKey(static_public: ByteArray, mapper: (
    id: Long,
    static_public: ByteArray,
    name: String,
    last_host: String?,
    last_port: Long?,
    paired_at: Long,
    trusted: Long,
    trust_epoch: Long,
  ) -> T): Query<T> = PeerByKeyQuery(static_public) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Names such as static_public_ keep the lambda parameters from shadowing the method parameter of
   * the same name.
   */
  public fun peerByKey(static_public: ByteArray): Query<Peer> = peerByKey(static_public) { id,
      static_public_, name, last_host, last_port, paired_at, trusted, trust_epoch ->
    Peer(
      id,
      static_public_,
      name,
      last_host,
      last_port,
      paired_at,
      trusted,
      trust_epoch
    )
  }

  /**
   * Unlike peerByKey, the SQL has no trusted filter, so the row comes back whatever its trust
   * state. A caller can therefore see trusted = 0 and the current trust_epoch of a forgotten peer;
   * for example, a peer forgotten once after pairing at epoch 4 reads back with trusted 0 and
   * trust_epoch 5.
   */
  public fun <T : Any> peerRecordByKey(static_public: ByteArray, mapper: (
    id: Long,
    static_public: ByteArray,
    name: String,
    last_host: String?,
    last_port: Long?,
    paired_at: Long,
    trusted: Long,
    trust_epoch: Long,
  ) -> T): Query<T> = PeerRecordByKeyQuery(static_public) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Builds Peer rows exactly as peerByKey does; the two differ only in the trusted condition of
   * the underlying SQL.
   */
  public fun peerRecordByKey(static_public: ByteArray): Query<Peer> = peerRecordByKey(static_public) {
      id, static_public_, name, last_host, last_port, paired_at, trusted, trust_epoch ->
    Peer(
      id,
      static_public_,
      name,
      last_host,
      last_port,
      paired_at,
      trusted,
      trust_epoch
    )
  }

  /**
   * Compares name by equality and keeps only trusted rows. The query sets no limit, so every
   * trusted peer with that name is returned, and since there is no ORDER BY their order is not
   * fixed.
   */
  public fun <T : Any> peersByName(name: String, mapper: (
    id: Long,
    static_public: ByteArray,
    name: String,
    last_host: String?,
    last_port: Long?,
    paired_at: Long,
    trusted: Long,
    trust_epoch: Long,
  ) -> T): Query<T> = PeersByNameQuery(name) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun peersByName(name: String): Query<Peer> = peersByName(name) { id, static_public, name_,
      last_host, last_port, paired_at, trusted, trust_epoch ->
    Peer(
      id,
      static_public,
      name_,
      last_host,
      last_port,
      paired_at,
      trusted,
      trust_epoch
    )
  }

  /**
   * Lists trusted peers with the most recent paired_at first; id DESC breaks ties, so two peers
   * both paired at 500 with ids 3 and 7 come back as 7 then 3.
   */
  public fun <T : Any> allPeers(mapper: (
    id: Long,
    static_public: ByteArray,
    name: String,
    last_host: String?,
    last_port: Long?,
    paired_at: Long,
    trusted: Long,
    trust_epoch: Long,
  ) -> T): Query<T> = Query(-735_689_270, arrayOf("peer"), driver, "MineDrop.sq", "allPeers",
      "SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE trusted = 1 ORDER BY paired_at DESC, id DESC") {
      // Every row is mapped through the same eight-column layout as the keyed peer lookups, so one
      // mapper can serve all peer reads.
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun allPeers(): Query<Peer> = allPeers { id, static_public, name, last_host, last_port,
      paired_at, trusted, trust_epoch ->
    Peer(
      id,
      static_public,
      name,
      last_host,
      last_port,
      paired_at,
      trusted,
      trust_epoch
    )
  }

  /**
   * Uses the same filter and ordering as allPeers plus LIMIT 1, so it yields the first row
   * allPeers would list, or nothing when no peer is trusted.
   */
  public fun <T : Any> latestPeer(mapper: (
    id: Long,
    static_public: ByteArray,
    name: String,
    last_host: String?,
    last_port: Long?,
    paired_at: Long,
    trusted: Long,
    trust_epoch: Long,
  ) -> T): Query<T> = Query(846_656_163, arrayOf("peer"), driver, "MineDrop.sq", "latestPeer",
      "SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE trusted = 1 ORDER BY paired_at DESC, id DESC LIMIT 1") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun latestPeer(): Query<Peer> = latestPeer { id, static_public, name, last_host, last_port,
      paired_at, trusted, trust_epoch ->
    Peer(
      id,
      static_public,
      name,
      last_host,
      last_port,
      paired_at,
      trusted,
      trust_epoch
    )
  }

  /**
   * Looks an asset up by the (peer_id, source_key) pair that upsertPartialAsset writes under.
   * Positions 5 to 7 (size, digest, rel_path) are nullable; resetAsset and upsertPartialAsset set
   * digest and rel_path to NULL while an asset is PARTIAL.
   */
  public fun <T : Any> assetByKey(
    peer_id: Long,
    source_key: String,
    mapper: (
      id: Long,
      peer_id: Long,
      source_key: String,
      file_name: String,
      created_at: Long,
      size: Long?,
      digest: ByteArray?,
      rel_path: String?,
      state: String,
      updated_at: Long,
    ) -> T,
  ): Query<T> = AssetByKeyQuery(peer_id, source_key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getBytes(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * The trailing-underscore names avoid clashing with the peer_id and source_key parameters of
   * this method.
   */
  public fun assetByKey(peer_id: Long, source_key: String): Query<Received_asset> = assetByKey(peer_id,
      source_key) { id, peer_id_, source_key_, file_name, created_at, size, digest, rel_path, state,
      updated_at ->
    Received_asset(
      id,
      peer_id_,
      source_key_,
      file_name,
      created_at,
      size,
      digest,
      rel_path,
      state,
      updated_at
    )
  }

  /**
   * Finds some other VERIFIED asset with the same digest and size, skipping the row whose id is
   * given, so an asset never matches itself. Because of LIMIT 1 the result holds at most one row;
   * how NULL digest or size is compared is decided in VerifiedByDigestSizeQuery.
   */
  public fun <T : Any> verifiedByDigestSize(
    digest: ByteArray?,
    size: Long?,
    id: Long,
    mapper: (
      id: Long,
      peer_id: Long,
      source_key: String,
      file_name: String,
      created_at: Long,
      size: Long?,
      digest: ByteArray?,
      rel_path: String?,
      state: String,
      updated_at: Long,
    ) -> T,
  ): Query<T> = VerifiedByDigestSizeQuery(digest, size, id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getBytes(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * id_, size_ and digest_ are renamed because the method's own parameters already use those
   * names.
   */
  public fun verifiedByDigestSize(
    digest: ByteArray?,
    size: Long?,
    id: Long,
  ): Query<Received_asset> = verifiedByDigestSize(digest, size, id) { id_, peer_id, source_key,
      file_name, created_at, size_, digest_, rel_path, state, updated_at ->
    Received_asset(
      id_,
      peer_id,
      source_key,
      file_name,
      created_at,
      size_,
      digest_,
      rel_path,
      state,
      updated_at
    )
  }

  /**
   * Rows come back ordered by idx ascending, and every column is read with !!, so a stored NULL
   * digest throws during mapping.
   */
  public fun <T : Any> chunksForAsset(asset_id: Long, mapper: (
    asset_id: Long,
    idx: Long,
    digest: ByteArray,
  ) -> T): Query<T> = ChunksForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!
    )
  }

  public fun chunksForAsset(asset_id: Long): Query<Received_chunk> = chunksForAsset(asset_id) {
      asset_id_, idx, digest ->
    Received_chunk(
      asset_id_,
      idx,
      digest
    )
  }

  /**
   * A row must match remote_key, direction and transfer_id together; the same transfer_id under
   * another remote key or direction is a different row to this lookup. Positions 8 to 13 are
   * nullable and read without !!.
   */
  public fun <T : Any> transferByKey(
    remote_key: ByteArray,
    direction: String,
    transfer_id: String,
    mapper: (
      id: Long,
      transfer_id: String,
      remote_key: ByteArray,
      remote_name: String,
      direction: String,
      manifest: ByteArray,
      manifest_digest: String,
      state: String,
      pause_reason: String?,
      rejection: String?,
      failure: String?,
      approval_epoch: Long?,
      destination_root: String?,
      directory: String?,
      created_at: Long,
      updated_at: Long,
    ) -> T,
  ): Query<T> = TransferByKeyQuery(remote_key, direction, transfer_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!
    )
  }

  /**
   * Maps into Transfer_job with the sixteen columns in SELECT order; the underscored names stand
   * in for parameters already taken by the method.
   */
  public fun transferByKey(
    remote_key: ByteArray,
    direction: String,
    transfer_id: String,
  ): Query<Transfer_job> = transferByKey(remote_key, direction, transfer_id) { id, transfer_id_,
      remote_key_, remote_name, direction_, manifest, manifest_digest, state, pause_reason, rejection,
      failure, approval_epoch, destination_root, directory, created_at, updated_at ->
    Transfer_job(
      id,
      transfer_id_,
      remote_key_,
      remote_name,
      direction_,
      manifest,
      manifest_digest,
      state,
      pause_reason,
      rejection,
      failure,
      approval_epoch,
      destination_root,
      directory,
      created_at,
      updated_at
    )
  }

  /**
   * Looks a job up by its numeric row id, the key that updateTransferState, approveTransfer and
   * setTransferDirectory take in their WHERE clauses.
   */
  public fun <T : Any> transferById(id: Long, mapper: (
    id: Long,
    transfer_id: String,
    remote_key: ByteArray,
    remote_name: String,
    direction: String,
    manifest: ByteArray,
    manifest_digest: String,
    state: String,
    pause_reason: String?,
    rejection: String?,
    failure: String?,
    approval_epoch: Long?,
    destination_root: String?,
    directory: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = TransferByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!
    )
  }

  public fun transferById(id: Long): Query<Transfer_job> = transferById(id) { id_, transfer_id,
      remote_key, remote_name, direction, manifest, manifest_digest, state, pause_reason, rejection,
      failure, approval_epoch, destination_root, directory, created_at, updated_at ->
    Transfer_job(
      id_,
      transfer_id,
      remote_key,
      remote_name,
      direction,
      manifest,
      manifest_digest,
      state,
      pause_reason,
      rejection,
      failure,
      approval_epoch,
      destination_root,
      directory,
      created_at,
      updated_at
    )
  }

  /**
   * Returns jobs of every direction and state, most recently updated first with id DESC on ties.
   * Among the writes here only insertTransfer, updateTransferState and recoverTransfers set
   * updated_at, so approveTransfer and setTransferDirectory do not move a job in this ordering.
   */
  public fun <T : Any> allTransfers(mapper: (
    id: Long,
    transfer_id: String,
    remote_key: ByteArray,
    remote_name: String,
    direction: String,
    manifest: ByteArray,
    manifest_digest: String,
    state: String,
    pause_reason: String?,
    rejection: String?,
    failure: String?,
    approval_epoch: Long?,
    destination_root: String?,
    directory: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(-438_375_455, arrayOf("transfer_job"), driver, "MineDrop.sq",
      "allTransfers",
      "SELECT transfer_job.id, transfer_job.transfer_id, transfer_job.remote_key, transfer_job.remote_name, transfer_job.direction, transfer_job.manifest, transfer_job.manifest_digest, transfer_job.state, transfer_job.pause_reason, transfer_job.rejection, transfer_job.failure, transfer_job.approval_epoch, transfer_job.destination_root, transfer_job.directory, transfer_job.created_at, transfer_job.updated_at FROM transfer_job ORDER BY updated_at DESC, id DESC") {
      // Column positions match the SELECT list above; reordering that list without changing these
      // getters would hand values to the wrong mapper arguments.
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!
    )
  }

  public fun allTransfers(): Query<Transfer_job> = allTransfers { id, transfer_id, remote_key,
      remote_name, direction, manifest, manifest_digest, state, pause_reason, rejection, failure,
      approval_epoch, destination_root, directory, created_at, updated_at ->
    Transfer_job(
      id,
      transfer_id,
      remote_key,
      remote_name,
      direction,
      manifest,
      manifest_digest,
      state,
      pause_reason,
      rejection,
      failure,
      approval_epoch,
      destination_root,
      directory,
      created_at,
      updated_at
    )
  }

  /**
   * The SQL fixes direction = 'SEND', so a receive-direction job with the same transfer_id is
   * never returned; LIMIT 1 caps the result at one row.
   */
  public fun <T : Any> outgoingTransfer(transfer_id: String, mapper: (
    id: Long,
    transfer_id: String,
    remote_key: ByteArray,
    remote_name: String,
    direction: String,
    manifest: ByteArray,
    manifest_digest: String,
    state: String,
    pause_reason: String?,
    rejection: String?,
    failure: String?,
    approval_epoch: Long?,
    destination_root: String?,
    directory: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = OutgoingTransferQuery(transfer_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getBytes(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!
    )
  }

  public fun outgoingTransfer(transfer_id: String): Query<Transfer_job> = outgoingTransfer(transfer_id) {
      id, transfer_id_, remote_key, remote_name, direction, manifest, manifest_digest, state,
      pause_reason, rejection, failure, approval_epoch, destination_root, directory, created_at,
      updated_at ->
    Transfer_job(
      id,
      transfer_id_,
      remote_key,
      remote_name,
      direction,
      manifest,
      manifest_digest,
      state,
      pause_reason,
      rejection,
      failure,
      approval_epoch,
      destination_root,
      directory,
      created_at,
      updated_at
    )
  }

  /**
   * Returns every entry of one job with no ORDER BY, so entry order is not fixed. size,
   * source_token, source_version, saved_path, failure and digest may be NULL; bytes and state are
   * read with !!.
   */
  public fun <T : Any> transferEntries(job_id: Long, mapper: (
    job_id: Long,
    entry_id: String,
    relative_path: String,
    kind: String,
    size: Long?,
    source_token: String?,
    source_version: String?,
    saved_path: String?,
    state: String,
    bytes: Long,
    failure: String?,
    digest: ByteArray?,
  ) -> T): Query<T> = TransferEntriesQuery(job_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getBytes(11)
    )
  }

  public fun transferEntries(job_id: Long): Query<Transfer_entry> = transferEntries(job_id) { job_id_,
      entry_id, relative_path, kind, size, source_token, source_version, saved_path, state, bytes,
      failure, digest ->
    Transfer_entry(
      job_id_,
      entry_id,
      relative_path,
      kind,
      size,
      source_token,
      source_version,
      saved_path,
      state,
      bytes,
      failure,
      digest
    )
  }

  /**
   * Narrows transferEntries to one entry by the (job_id, entry_id) pair that the entry updates
   * below also use as their key.
   */
  public fun <T : Any> transferEntry(
    job_id: Long,
    entry_id: String,
    mapper: (
      job_id: Long,
      entry_id: String,
      relative_path: String,
      kind: String,
      size: Long?,
      source_token: String?,
      source_version: String?,
      saved_path: String?,
      state: String,
      bytes: Long,
      failure: String?,
      digest: ByteArray?,
    ) -> T,
  ): Query<T> = TransferEntryQuery(job_id, entry_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getBytes(11)
    )
  }

  public fun transferEntry(job_id: Long, entry_id: String): Query<Transfer_entry> = transferEntry(job_id,
      entry_id) { job_id_, entry_id_, relative_path, kind, size, source_token, source_version, saved_path,
      state, bytes, failure, digest ->
    Transfer_entry(
      job_id_,
      entry_id_,
      relative_path,
      kind,
      size,
      source_token,
      source_version,
      saved_path,
      state,
      bytes,
      failure,
      digest
    )
  }

  /**
   * Chunks of one entry come back ordered by idx ascending; size and digest are read with !!, so
   * every stored chunk must carry both.
   */
  public fun <T : Any> transferChunks(
    job_id: Long,
    entry_id: String,
    mapper: (
      job_id: Long,
      entry_id: String,
      idx: Long,
      size: Long,
      digest: ByteArray,
    ) -> T,
  ): Query<T> = TransferChunksQuery(job_id, entry_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getBytes(4)!!
    )
  }

  public fun transferChunks(job_id: Long, entry_id: String): Query<Transfer_chunk> = transferChunks(job_id,
      entry_id) { job_id_, entry_id_, idx, size, digest ->
    Transfer_chunk(
      job_id_,
      entry_id_,
      idx,
      size,
      digest
    )
  }

  /**
   * Newest finished_at first; ties fall back to source_id ascending, so two records both finished
   * at 900 with source ids "a" and "b" list "a" first. Every column is read with !!.
   */
  public fun <T : Any> legacyTransfers(mapper: (
    source_id: String,
    direction: String,
    peer_name: String,
    finished_at: Long,
    sent: Long,
    skipped: Long,
    failed: Long,
    bytes: Long,
    completed: Long,
  ) -> T): Query<T> = Query(2_029_824_837, arrayOf("transfer_legacy"), driver, "MineDrop.sq",
      "legacyTransfers",
      "SELECT transfer_legacy.source_id, transfer_legacy.direction, transfer_legacy.peer_name, transfer_legacy.finished_at, transfer_legacy.sent, transfer_legacy.skipped, transfer_legacy.failed, transfer_legacy.bytes, transfer_legacy.completed FROM transfer_legacy ORDER BY finished_at DESC, source_id") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun legacyTransfers(): Query<Transfer_legacy> = legacyTransfers { source_id, direction,
      peer_name, finished_at, sent, skipped, failed, bytes, completed ->
    Transfer_legacy(
      source_id,
      direction,
      peer_name,
      finished_at,
      sent,
      skipped,
      failed,
      bytes,
      completed
    )
  }

  /**
   * Drafts are keyed by their transfer_id string; unlike transfer_job there is no numeric id
   * column in the selection.
   */
  public fun <T : Any> transferDraft(transfer_id: String, mapper: (
    transfer_id: String,
    target: String,
    remote_name: String,
    manifest: ByteArray,
    manifest_digest: String,
    state: String,
    pause_reason: String?,
    failure: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = TransferDraftQuery(transfer_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * The underscored transfer_id_ keeps the lambda parameter apart from the method's transfer_id.
   */
  public fun transferDraft(transfer_id: String): Query<Transfer_draft> = transferDraft(transfer_id) {
      transfer_id_, target, remote_name, manifest, manifest_digest, state, pause_reason, failure,
      created_at, updated_at ->
    Transfer_draft(
      transfer_id_,
      target,
      remote_name,
      manifest,
      manifest_digest,
      state,
      pause_reason,
      failure,
      created_at,
      updated_at
    )
  }

  /**
   * Lists all drafts, most recently updated first, with transfer_id ascending on ties.
   * pause_reason and failure are the only nullable columns.
   */
  public fun <T : Any> allTransferDrafts(mapper: (
    transfer_id: String,
    target: String,
    remote_name: String,
    manifest: ByteArray,
    manifest_digest: String,
    state: String,
    pause_reason: String?,
    failure: String?,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(1_307_488_356, arrayOf("transfer_draft"), driver, "MineDrop.sq",
      "allTransferDrafts",
      "SELECT transfer_draft.transfer_id, transfer_draft.target, transfer_draft.remote_name, transfer_draft.manifest, transfer_draft.manifest_digest, transfer_draft.state, transfer_draft.pause_reason, transfer_draft.failure, transfer_draft.created_at, transfer_draft.updated_at FROM transfer_draft ORDER BY updated_at DESC, transfer_id") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!
    )
  }

  public fun allTransferDrafts(): Query<Transfer_draft> = allTransferDrafts { transfer_id, target,
      remote_name, manifest, manifest_digest, state, pause_reason, failure, created_at, updated_at ->
    Transfer_draft(
      transfer_id,
      target,
      remote_name,
      manifest,
      manifest_digest,
      state,
      pause_reason,
      failure,
      created_at,
      updated_at
    )
  }

  /**
   * Returns every source row of one draft with no ORDER BY; only source_version may be NULL.
   */
  public fun <T : Any> transferDraftSources(transfer_id: String, mapper: (
    transfer_id: String,
    entry_id: String,
    source_token: String,
    source_version: String?,
  ) -> T): Query<T> = TransferDraftSourcesQuery(transfer_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  public fun transferDraftSources(transfer_id: String): Query<Transfer_draft_source> =
      transferDraftSources(transfer_id) { transfer_id_, entry_id, source_token, source_version ->
    Transfer_draft_source(
      transfer_id_,
      entry_id,
      source_token,
      source_version
    )
  }

  /**
   * The id is always 1 and the statement is INSERT OR IGNORE, so once a row with id 1 exists later
   * calls leave the stored keys as they are and return a count of 0. For example, the first call
   * returns 1, and a second call with a fresh key pair returns 0 and discards that pair.
   */
  public fun insertIdentity(
    static_private: ByteArray,
    static_public: ByteArray,
    created_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-777_434_447,
        """INSERT OR IGNORE INTO local_identity(id, static_private, static_public, created_at) VALUES (1, ?, ?, ?)""",
        3) {
          bindBytes(0, static_private)
          bindBytes(1, static_public)
          bindLong(2, created_at)
        }
    // Listeners on local_identity are notified even when the insert was ignored, so selectIdentity
    // reruns whatever the row count was.
    notifyQueries(-777_434_447) { emit ->
      emit("local_identity")
    }
    return result
  }

  /**
   * The trusted = 1 guard makes the call idempotent: a trusted peer at trust_epoch 4 becomes
   * trusted 0 at epoch 5 and the call returns 1; calling again matches no row, returns 0 and
   * leaves the epoch at 5.
   */
  public fun forgetPeer(static_public: ByteArray): QueryResult<Long> {
    val result = driver.execute(379_757_065,
        """UPDATE peer SET trusted = 0, trust_epoch = trust_epoch + 1 WHERE static_public = ? AND trusted = 1""",
        1) {
          bindBytes(0, static_public)
        }
    notifyQueries(379_757_065) { emit ->
      emit("peer")
    }
    return result
  }

  /**
   * The endpoint is written only if the peer is still trusted and its trust_epoch equals the value
   * the caller read earlier. If a caller read epoch 4 and the peer was then forgotten (epoch 5),
   * this update matches no row and returns 0 instead of writing to a forgotten or re-paired peer.
   */
  public fun updatePeerEndpoint(
    last_host: String?,
    last_port: Long?,
    id: Long,
    trust_epoch: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-346_884_198,
        """UPDATE peer SET last_host = ?, last_port = ? WHERE id = ? AND trusted = 1 AND trust_epoch = ?""",
        4) {
          bindString(0, last_host)
          bindLong(1, last_port)
          bindLong(2, id)
          bindLong(3, trust_epoch)
        }
    notifyQueries(-346_884_198) { emit ->
      emit("peer")
    }
    return result
  }

  /**
   * Sets state to VERIFIED and overwrites digest, size and rel_path with whatever is passed, NULLs
   * included. There is no condition on the current state, so an already VERIFIED row is rewritten
   * too.
   */
  public fun markVerified(
    digest: ByteArray?,
    size: Long?,
    rel_path: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_702_635_343,
        """UPDATE received_asset SET state = 'VERIFIED', digest = ?, size = ?, rel_path = ? WHERE id = ?""",
        4) {
          bindBytes(0, digest)
          bindLong(1, size)
          bindString(2, rel_path)
          bindLong(3, id)
        }
    notifyQueries(1_702_635_343) { emit ->
      emit("received_asset")
    }
    return result
  }

  /**
   * Drops the asset back to PARTIAL and clears digest and rel_path, but keeps size and file_name.
   * received_chunk rows for the asset are not touched here; deleteChunks removes them separately.
   */
  public fun resetAsset(id: Long): QueryResult<Long> {
    val result = driver.execute(-732_532_741,
        """UPDATE received_asset SET state = 'PARTIAL', digest = NULL, rel_path = NULL WHERE id = ?""",
        1) {
          bindLong(0, id)
        }
    notifyQueries(-732_532_741) { emit ->
      emit("received_asset")
    }
    return result
  }

  /**
   * INSERT OR REPLACE removes a row that conflicts on a uniqueness constraint before inserting, so
   * if the schema makes (asset_id, idx) unique, recording the same index again leaves one row
   * holding the newest digest.
   */
  public fun upsertChunk(
    asset_id: Long,
    idx: Long,
    digest: ByteArray,
  ): QueryResult<Long> {
    val result = driver.execute(-555_808_604,
        """INSERT OR REPLACE INTO received_chunk(asset_id, idx, digest) VALUES (?, ?, ?)""", 3) {
          bindLong(0, asset_id)
          bindLong(1, idx)
          bindBytes(2, digest)
        }
    notifyQueries(-555_808_604) { emit ->
      emit("received_chunk")
    }
    return result
  }

  /**
   * Removes a single chunk row; a missing row gives a count of 0, and listeners on received_chunk
   * are still notified.
   */
  public fun deleteChunk(asset_id: Long, idx: Long): QueryResult<Long> {
    val result = driver.execute(-1_092_875_864,
        """DELETE FROM received_chunk WHERE asset_id = ? AND idx = ?""", 2) {
          bindLong(0, asset_id)
          bindLong(1, idx)
        }
    notifyQueries(-1_092_875_864) { emit ->
      emit("received_chunk")
    }
    return result
  }

  /**
   * Removes every chunk row of the asset in one statement; the count says how many were deleted.
   */
  public fun deleteChunks(asset_id: Long): QueryResult<Long> {
    val result = driver.execute(480_586_699,
        """DELETE FROM received_chunk WHERE asset_id = ?""", 1) {
          bindLong(0, asset_id)
        }
    notifyQueries(480_586_699) { emit ->
      emit("received_chunk")
    }
    return result
  }

  /**
   * New jobs always start in state TRANSFERRING; approval_epoch, directory and the reason columns
   * are not supplied, so they take whatever the schema gives them. With OR IGNORE a conflicting
   * insert returns 0. The result is a row count, not the new id, which transferByKey can read
   * back.
   */
  public fun insertTransfer(
    transfer_id: String,
    remote_key: ByteArray,
    remote_name: String,
    direction: String,
    manifest: ByteArray,
    manifest_digest: String,
    destination_root: String?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    // trimMargin strips the leading margin characters so the driver receives a plain two-line
    // statement.
    val result = driver.execute(639_209_950,
        """
        |INSERT OR IGNORE INTO transfer_job(transfer_id, remote_key, remote_name, direction, manifest, manifest_digest, state, destination_root, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, 'TRANSFERRING', ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, transfer_id)
          bindBytes(1, remote_key)
          bindString(2, remote_name)
          bindString(3, direction)
          bindBytes(4, manifest)
          bindString(5, manifest_digest)
          bindString(6, destination_root)
          bindLong(7, created_at)
          bindLong(8, updated_at)
        }
    notifyQueries(639_209_950) { emit ->
      emit("transfer_job")
    }
    return result
  }

  /**
   * The directory IS NULL guard makes the first call win: setting "A" on a job with no directory
   * returns 1, and a later call with "B" returns 0 and keeps "A".
   */
  public fun setTransferDirectory(directory: String?, id: Long): QueryResult<Long> {
    val result = driver.execute(-1_148_890_342,
        """UPDATE transfer_job SET directory = ? WHERE id = ? AND directory IS NULL""", 2) {
          bindString(0, directory)
          bindLong(1, id)
        }
    notifyQueries(-1_148_890_342) { emit ->
      emit("transfer_job")
    }
    return result
  }

  /**
   * All four text columns are overwritten on every call, so passing null clears them; moving a job
   * from PAUSED with pause_reason NETWORK to TRANSFERRING with a null reason leaves pause_reason
   * NULL.
   */
  public fun updateTransferState(
    state: String,
    pause_reason: String?,
    rejection: String?,
    failure: String?,
    updated_at: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(342_991_171,
        """UPDATE transfer_job SET state = ?, pause_reason = ?, rejection = ?, failure = ?, updated_at = ? WHERE id = ?""",
        6) {
          bindString(0, state)
          bindString(1, pause_reason)
          bindString(2, rejection)
          bindString(3, failure)
          bindLong(4, updated_at)
          bindLong(5, id)
        }
    notifyQueries(342_991_171) { emit ->
      emit("transfer_job")
    }
    return result
  }

  /**
   * Every job in one of the six listed in-flight states, and every PAUSED job whose reason is
   * BACKGROUND or NETWORK, becomes PAUSED with reason PROCESS_RESTART. A job PAUSED for any other
   * reason keeps it, and jobs in any state not listed are left alone. The count says how many jobs
   * were moved.
   */
  public fun recoverTransfers(updated_at: Long): QueryResult<Long> {
    val result = driver.execute(-753_867_138,
        """
        |UPDATE transfer_job SET state = 'PAUSED', pause_reason = 'PROCESS_RESTART', updated_at = ?
        |WHERE state IN ('QUEUED', 'CONNECTING', 'AWAITING_VERIFICATION', 'AWAITING_ACCEPTANCE', 'TRANSFERRING', 'VERIFYING')
        |   OR (state = 'PAUSED' AND pause_reason IN ('BACKGROUND', 'NETWORK'))
        """.trimMargin(), 1) {
          bindLong(0, updated_at)
        }
    notifyQueries(-753_867_138) { emit ->
      emit("transfer_job")
    }
    return result
  }

  /**
   * Only approval_epoch changes; updated_at stays as it was, and since the parameter is nullable a
   * null clears an earlier approval.
   */
  public fun approveTransfer(approval_epoch: Long?, id: Long): QueryResult<Long> {
    val result = driver.execute(1_834_781_054,
        """UPDATE transfer_job SET approval_epoch = ? WHERE id = ?""", 2) {
          bindLong(0, approval_epoch)
          bindLong(1, id)
        }
    notifyQueries(1_834_781_054) { emit ->
      emit("transfer_job")
    }
    return result
  }

  /**
   * state, bytes, saved_path, failure and digest are not supplied, so a new entry takes the
   * schema's defaults for them. With OR IGNORE, inserting an entry again that conflicts on a
   * constraint returns 0 and keeps the existing row.
   */
  public fun insertTransferEntry(
    job_id: Long,
    entry_id: String,
    relative_path: String,
    kind: String,
    size: Long?,
    source_token: String?,
    source_version: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1_358_102_220,
        """
        |INSERT OR IGNORE INTO transfer_entry(job_id, entry_id, relative_path, kind, size, source_token, source_version) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindLong(0, job_id)
          bindString(1, entry_id)
          bindString(2, relative_path)
          bindString(3, kind)
          bindLong(4, size)
          bindString(5, source_token)
          bindString(6, source_version)
        }
    notifyQueries(-1_358_102_220) { emit ->
      emit("transfer_entry")
    }
    return result
  }

  /**
   * Entries already in state VERIFIED are skipped, so their saved_path cannot be changed here and
   * the call returns 0 for them.
   */
  public fun setTransferPath(
    saved_path: String?,
    job_id: Long,
    entry_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-385_730_728,
        """UPDATE transfer_entry SET saved_path = ? WHERE job_id = ? AND entry_id = ? AND state != 'VERIFIED'""",
        3) {
          bindString(0, saved_path)
          bindLong(1, job_id)
          bindString(2, entry_id)
        }
    notifyQueries(-385_730_728) { emit ->
      emit("transfer_entry")
    }
    return result
  }

  /**
   * Puts the entry back to PENDING with zero bytes and no failure or digest, and has no VERIFIED
   * guard. value picks the CASE branch: true sets saved_path to NULL, false keeps the stored path,
   * so a reset can keep the destination file's location.
   */
  public fun resetTransferEntry(
    value: Boolean,
    job_id: Long,
    entry_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_760_159_058,
        """UPDATE transfer_entry SET state = 'PENDING', bytes = 0, failure = NULL, digest = NULL, saved_path = CASE WHEN ? THEN NULL ELSE saved_path END WHERE job_id = ? AND entry_id = ?""",
        3) {
          bindBoolean(0, value)
          bindLong(1, job_id)
          bindString(2, entry_id)
        }
    notifyQueries(1_760_159_058) { emit ->
      emit("transfer_entry")
    }
    return result
  }

  /**
   * Records a digest and byte count without changing state; entries already VERIFIED are skipped
   * and give 0.
   */
  public fun stageTransferDigest(
    digest: ByteArray?,
    bytes: Long,
    job_id: Long,
    entry_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-673_258_413,
        """UPDATE transfer_entry SET digest = ?, bytes = ? WHERE job_id = ? AND entry_id = ? AND state != 'VERIFIED'""",
        4) {
          bindBytes(0, digest)
          bindLong(1, bytes)
          bindLong(2, job_id)
          bindString(3, entry_id)
        }
    notifyQueries(-673_258_413) { emit ->
      emit("transfer_entry")
    }
    return result
  }

  /**
   * Unlike setTransferPath and stageTransferDigest there is no state guard, so this can overwrite
   * a VERIFIED entry, including setting it to another state.
   */
  public fun setTransferResult(
    state: String,
    bytes: Long,
    failure: String?,
    digest: ByteArray?,
    job_id: Long,
    entry_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_259_103_600,
        """UPDATE transfer_entry SET state = ?, bytes = ?, failure = ?, digest = ? WHERE job_id = ? AND entry_id = ?""",
        6) {
          bindString(0, state)
          bindLong(1, bytes)
          bindString(2, failure)
          bindBytes(3, digest)
          bindLong(4, job_id)
          bindString(5, entry_id)
        }
    notifyQueries(-1_259_103_600) { emit ->
      emit("transfer_entry")
    }
    return result
  }

  /**
   * With INSERT OR REPLACE, a row conflicting on a uniqueness constraint is replaced, so recording
   * the same chunk again keeps the latest size and digest if (job_id, entry_id, idx) is unique in
   * the schema.
   */
  public fun putTransferChunk(
    job_id: Long,
    entry_id: String,
    idx: Long,
    size: Long,
    digest: ByteArray,
  ): QueryResult<Long> {
    val result = driver.execute(798_081_037,
        """INSERT OR REPLACE INTO transfer_chunk(job_id, entry_id, idx, size, digest) VALUES (?, ?, ?, ?, ?)""",
        5) {
          bindLong(0, job_id)
          bindString(1, entry_id)
          bindLong(2, idx)
          bindLong(3, size)
          bindBytes(4, digest)
        }
    notifyQueries(798_081_037) { emit ->
      emit("transfer_chunk")
    }
    return result
  }

  /**
   * Removes every chunk row of one entry; rows of other entries in the same job stay.
   */
  public fun removeTransferChunks(job_id: Long, entry_id: String): QueryResult<Long> {
    val result = driver.execute(-433_323_601,
        """DELETE FROM transfer_chunk WHERE job_id = ? AND entry_id = ?""", 2) {
          bindLong(0, job_id)
          bindString(1, entry_id)
        }
    notifyQueries(-433_323_601) { emit ->
      emit("transfer_chunk")
    }
    return result
  }

  /**
   * Removes one chunk by index; an index with no row gives 0.
   */
  public fun removeTransferChunk(
    job_id: Long,
    entry_id: String,
    idx: Long,
  ): QueryResult<Long> {
    val result = driver.execute(401_663_812,
        """DELETE FROM transfer_chunk WHERE job_id = ? AND entry_id = ? AND idx = ?""", 3) {
          bindLong(0, job_id)
          bindString(1, entry_id)
          bindLong(2, idx)
        }
    notifyQueries(401_663_812) { emit ->
      emit("transfer_chunk")
    }
    return result
  }

  /**
   * OR IGNORE means importing a record again that conflicts on a constraint returns 0 and keeps
   * the row already stored, so running the import twice does not change the data.
   */
  public fun importLegacyTransfer(
    source_id: String,
    direction: String,
    peer_name: String,
    finished_at: Long,
    sent: Long,
    skipped: Long,
    failed: Long,
    bytes: Long,
    completed: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_222_823_309,
        """INSERT OR IGNORE INTO transfer_legacy(source_id, direction, peer_name, finished_at, sent, skipped, failed, bytes, completed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        9) {
          bindString(0, source_id)
          bindString(1, direction)
          bindString(2, peer_name)
          bindLong(3, finished_at)
          bindLong(4, sent)
          bindLong(5, skipped)
          bindLong(6, failed)
          bindLong(7, bytes)
          bindLong(8, completed)
        }
    notifyQueries(-1_222_823_309) { emit ->
      emit("transfer_legacy")
    }
    return result
  }

  /**
   * Drafts always start in state QUEUED; pause_reason and failure are not supplied here, and a
   * conflicting insert returns 0.
   */
  public fun insertTransferDraft(
    transfer_id: String,
    target: String,
    remote_name: String,
    manifest: ByteArray,
    manifest_digest: String,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_358_925_213,
        """
        |INSERT OR IGNORE INTO transfer_draft(transfer_id, target, remote_name, manifest, manifest_digest, state, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, 'QUEUED', ?, ?)
        """.trimMargin(), 7) {
          bindString(0, transfer_id)
          bindString(1, target)
          bindString(2, remote_name)
          bindBytes(3, manifest)
          bindString(4, manifest_digest)
          bindLong(5, created_at)
          bindLong(6, updated_at)
        }
    notifyQueries(-1_358_925_213) { emit ->
      emit("transfer_draft")
    }
    return result
  }

  /**
   * Adds one source row to a draft; OR IGNORE keeps the existing row when a constraint conflicts
   * and the call returns 0.
   */
  public fun insertTransferDraftSource(
    transfer_id: String,
    entry_id: String,
    source_token: String,
    source_version: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-27_185_058,
        """INSERT OR IGNORE INTO transfer_draft_source(transfer_id, entry_id, source_token, source_version) VALUES (?, ?, ?, ?)""",
        4) {
          bindString(0, transfer_id)
          bindString(1, entry_id)
          bindString(2, source_token)
          bindString(3, source_version)
        }
    notifyQueries(-27_185_058) { emit ->
      emit("transfer_draft_source")
    }
    return result
  }

  /**
   * Like updateTransferState, all three text columns are overwritten, so null clears an earlier
   * pause_reason or failure; a transfer_id with no draft gives 0.
   */
  public fun updateTransferDraftState(
    state: String,
    pause_reason: String?,
    failure: String?,
    updated_at: Long,
    transfer_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-105_743_874,
        """UPDATE transfer_draft SET state = ?, pause_reason = ?, failure = ?, updated_at = ? WHERE transfer_id = ?""",
        5) {
          bindString(0, state)
          bindString(1, pause_reason)
          bindString(2, failure)
          bindLong(3, updated_at)
          bindString(4, transfer_id)
        }
    notifyQueries(-105_743_874) { emit ->
      emit("transfer_draft")
    }
    return result
  }

  /**
   * Only the three listed draft states and PAUSED with reason BACKGROUND or NETWORK are moved to
   * PAUSED with reason PROCESS_RESTART; drafts in any other state, or paused for another reason,
   * keep their values.
   */
  public fun recoverTransferDrafts(updated_at: Long): QueryResult<Long> {
    val result = driver.execute(-1_630_416_921,
        """
        |UPDATE transfer_draft SET state = 'PAUSED', pause_reason = 'PROCESS_RESTART', updated_at = ?
        |WHERE state IN ('QUEUED', 'CONNECTING', 'AWAITING_VERIFICATION')
        |   OR (state = 'PAUSED' AND pause_reason IN ('BACKGROUND', 'NETWORK'))
        """.trimMargin(), 1) {
          bindLong(0, updated_at)
        }
    notifyQueries(-1_630_416_921) { emit ->
      emit("transfer_draft")
    }
    return result
  }

  /**
   * The statement deletes only from transfer_draft, but listeners on both tables are notified.
   */
  public fun deleteTransferDraft(transfer_id: String): QueryResult<Long> {
    val result = driver.execute(77_498_545,
        """DELETE FROM transfer_draft WHERE transfer_id = ?""", 1) {
          bindString(0, transfer_id)
        }
    notifyQueries(77_498_545) { emit ->
      emit("transfer_draft")
      // Emitting transfer_draft_source makes transferDraftSources rerun after a draft is deleted.
      emit("transfer_draft_source")
    }
    return result
  }

  /**
   * Runs an insert and an update as one unit: the INSERT OR IGNORE creates the row if the key is
   * new, and the UPDATE then applies name and endpoint and marks the peer trusted. The result is
   * the UPDATE's count, so a call whose key exists after the insert step returns 1.
   */
  public fun upsertPeer(
    static_public: ByteArray,
    name: String,
    last_host: String?,
    last_port: Long?,
    paired_at: Long,
  ): QueryResult<Long> {
    // transactionWithResult commits both statements together, so a failure in the second also
    // undoes the first, and it returns the lambda's last value, the UPDATE's result.
    val result = transactionWithResult {
      driver.execute(318_737_724,
          """
          |INSERT OR IGNORE INTO peer(static_public, name, last_host, last_port, paired_at)
          |  VALUES (?, ?, ?, ?, ?)
          """.trimMargin(), 5) {
            bindBytes(0, static_public)
            bindString(1, name)
            bindString(2, last_host)
            bindLong(3, last_port)
            bindLong(4, paired_at)
          }
      // SQL evaluates every SET expression against the row as it was before the update, so both
      // CASEs see the old trusted value even though the same statement sets trusted = 1. A
      // forgotten peer at epoch 5 gets the new paired_at and epoch 6; a trusted peer at epoch 6
      // keeps its paired_at and epoch and only gets its name and endpoint refreshed.
      driver.execute(318_737_725,
          """
          |UPDATE peer SET name = ?, last_host = ?, last_port = ?,
          |    paired_at = CASE WHEN trusted = 0 THEN ? ELSE paired_at END,
          |    trust_epoch = CASE WHEN trusted = 0 THEN trust_epoch + 1 ELSE trust_epoch END, trusted = 1
          |    WHERE static_public = ?
          """.trimMargin(), 5) {
            bindString(0, name)
            bindString(1, last_host)
            bindLong(2, last_port)
            bindLong(3, paired_at)
            bindBytes(4, static_public)
          }
    }
    // Listeners are notified once, after the transaction has closed, rather than after each
    // statement.
    notifyQueries(259_549_259) { emit ->
      emit("peer")
    }
    return result
  }

  /**
   * An existing (peer_id, source_key) row keeps its id, so chunk rows keyed by that asset_id still
   * point at it. It is still reset: state goes to PARTIAL, digest and rel_path become NULL, and
   * file_name, created_at, size and updated_at take the new values, even if the asset was VERIFIED
   * before.
   */
  public fun upsertPartialAsset(
    peer_id: Long,
    source_key: String,
    file_name: String,
    created_at: Long,
    size: Long?,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = transactionWithResult {
      driver.execute(-518_230_647,
          """
          |INSERT OR IGNORE INTO received_asset(peer_id, source_key, file_name, created_at, size, state, updated_at)
          |  VALUES (?, ?, ?, ?, ?, 'PARTIAL', ?)
          """.trimMargin(), 6) {
            bindLong(0, peer_id)
            bindString(1, source_key)
            bindString(2, file_name)
            bindLong(3, created_at)
            bindLong(4, size)
            bindLong(5, updated_at)
          }
      driver.execute(-518_230_646,
          """
          |UPDATE received_asset SET state = 'PARTIAL', file_name = ?, created_at = ?,
          |    size = ?, digest = NULL, rel_path = NULL, updated_at = ? WHERE peer_id = ? AND source_key = ?
          """.trimMargin(), 6) {
            bindString(0, file_name)
            bindLong(1, created_at)
            bindLong(2, size)
            bindLong(3, updated_at)
            bindLong(4, peer_id)
            bindString(5, source_key)
          }
    }
    // received_asset listeners are told once for the pair of statements, after the transaction.
    notifyQueries(-201_656_360) { emit ->
      emit("received_asset")
    }
    return result
  }

  /**
   * An inner class, so it uses the enclosing driver. It reruns when markVerified, resetAsset or
   * upsertPartialAsset emit received_asset.
   */
  private inner class AssetByKeyQuery<out T : Any>(
    public val peer_id: Long,
    public val source_key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is registered under the table name, the same key notifyQueries emits, which is
     * how a write to received_asset reaches this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("received_asset", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("received_asset", listener = listener)
    }

    /**
     * The bind indexes 0 and 1 follow the order of the two ? placeholders, peer_id and then
     * source_key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_220_265_326,
        """SELECT received_asset.id, received_asset.peer_id, received_asset.source_key, received_asset.file_name, received_asset.created_at, received_asset.size, received_asset.digest, received_asset.rel_path, received_asset.state, received_asset.updated_at FROM received_asset WHERE peer_id = ? AND source_key = ?""",
        mapper, 2) {
      bindLong(0, peer_id)
      bindString(1, source_key)
    }

    override fun toString(): String = "MineDrop.sq:assetByKey"
  }

  /**
   * Listens on received_chunk, which upsertChunk, deleteChunk and deleteChunks emit.
   */
  private inner class ChunksForAssetQuery<out T : Any>(
    public val asset_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("received_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("received_chunk", listener = listener)
    }

    /**
     * The asset_id bound here is the one captured when chunksForAsset built this query, so every
     * run reads the same asset.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(444_664_199,
        """SELECT received_chunk.asset_id, received_chunk.idx, received_chunk.digest FROM received_chunk WHERE asset_id = ? ORDER BY idx""",
        mapper, 1) {
      bindLong(0, asset_id)
    }

    override fun toString(): String = "MineDrop.sq:chunksForAsset"
  }

  /**
   * Listens on transfer_job, so any job write reruns it, including writes to receive-direction
   * jobs that the query itself never returns.
   */
  private inner class OutgoingTransferQuery<out T : Any>(
    public val transfer_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("transfer_job", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("transfer_job", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-439_287_535,
        """SELECT transfer_job.id, transfer_job.transfer_id, transfer_job.remote_key, transfer_job.remote_name, transfer_job.direction, transfer_job.manifest, transfer_job.manifest_digest, transfer_job.state, transfer_job.pause_reason, transfer_job.rejection, transfer_job.failure, transfer_job.approval_epoch, transfer_job.destination_root, transfer_job.directory, transfer_job.created_at, transfer_job.updated_at FROM transfer_job WHERE direction = 'SEND' AND transfer_id = ? LIMIT 1""",
        mapper, 1) {
      bindString(0, transfer_id)
    }

    override fun toString(): String = "MineDrop.sq:outgoingTransfer"
  }

  /**
   * The key is bound as a blob, so SQLite compares the byte content; Kotlin's reference equality
   * on ByteArray plays no part in the match.
   */
  private inner class PeerByKeyQuery<out T : Any>(
    public val static_public: ByteArray,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("peer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("peer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_330_720_236,
        """SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE static_public = ? AND trusted = 1""",
        mapper, 1) {
      bindBytes(0, static_public)
    }

    override fun toString(): String = "MineDrop.sq:peerByKey"
  }

  /**
   * Listens on peer like the other peer queries, so forgetPeer and upsertPeer rerun it and a
   * change of trust state shows up here.
   */
  private inner class PeerRecordByKeyQuery<out T : Any>(
    public val static_public: ByteArray,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("peer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("peer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_966_194_971,
        """SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE static_public = ?""",
        mapper, 1) {
      bindBytes(0, static_public)
    }

    override fun toString(): String = "MineDrop.sq:peerRecordByKey"
  }

  /**
   * Each call to peersByName makes a new instance holding its own name, and every instance
   * registers its own listener on peer.
   */
  private inner class PeersByNameQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("peer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("peer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_072_926_119,
        """SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE name = ? AND trusted = 1""",
        mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "MineDrop.sq:peersByName"
  }

  /**
   * Reruns on any transfer_job write, not only writes to the job with this id.
   */
  private inner class TransferByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("transfer_job", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("transfer_job", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-434_350_857,
        """SELECT transfer_job.id, transfer_job.transfer_id, transfer_job.remote_key, transfer_job.remote_name, transfer_job.direction, transfer_job.manifest, transfer_job.manifest_digest, transfer_job.state, transfer_job.pause_reason, transfer_job.rejection, transfer_job.failure, transfer_job.approval_epoch, transfer_job.destination_root, transfer_job.directory, transfer_job.created_at, transfer_job.updated_at FROM transfer_job WHERE id = ?""",
        mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "MineDrop.sq:transferById"
  }

  /**
   * Binds the three key parts in the order of their placeholders: remote_key as a blob, then
   * direction and transfer_id as strings.
   */
  private inner class TransferByKeyQuery<out T : Any>(
    public val remote_key: ByteArray,
    public val direction: String,
    public val transfer_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("transfer_job", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("transfer_job", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-579_972_605,
        """SELECT transfer_job.id, transfer_job.transfer_id, transfer_job.remote_key, transfer_job.remote_name, transfer_job.direction, transfer_job.manifest, transfer_job.manifest_digest, transfer_job.state, transfer_job.pause_reason, transfer_job.rejection, transfer_job.failure, transfer_job.approval_epoch, transfer_job.destination_root, transfer_job.directory, transfer_job.created_at, transfer_job.updated_at FROM transfer_job WHERE remote_key = ? AND direction = ? AND transfer_id = ?""",
        mapper, 3) {
      bindBytes(0, remote_key)
      bindString(1, direction)
      bindString(2, transfer_id)
    }

    override fun toString(): String = "MineDrop.sq:transferByKey"
  }

  /**
   * Listens on transfer_chunk, which putTransferChunk, removeTransferChunks and
   * removeTransferChunk emit.
   */
  private inner class TransferChunksQuery<out T : Any>(
    public val job_id: Long,
    public val entry_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("transfer_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("transfer_chunk", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-785_092_725,
        """SELECT transfer_chunk.job_id, transfer_chunk.entry_id, transfer_chunk.idx, transfer_chunk.size, transfer_chunk.digest FROM transfer_chunk WHERE job_id = ? AND entry_id = ? ORDER BY idx""",
        mapper, 2) {
      bindLong(0, job_id)
      bindString(1, entry_id)
    }

    override fun toString(): String = "MineDrop.sq:transferChunks"
  }

  /**
   * Listens on transfer_draft, which insertTransferDraft, updateTransferDraftState,
   * recoverTransferDrafts and deleteTransferDraft emit.
   */
  private inner class TransferDraftQuery<out T : Any>(
    public val transfer_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("transfer_draft", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("transfer_draft", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-578_312_932,
        """SELECT transfer_draft.transfer_id, transfer_draft.target, transfer_draft.remote_name, transfer_draft.manifest, transfer_draft.manifest_digest, transfer_draft.state, transfer_draft.pause_reason, transfer_draft.failure, transfer_draft.created_at, transfer_draft.updated_at FROM transfer_draft WHERE transfer_id = ?""",
        mapper, 1) {
      bindString(0, transfer_id)
    }

    override fun toString(): String = "MineDrop.sq:transferDraft"
  }

  /**
   * Reruns on insertTransferDraftSource and also on deleteTransferDraft, which emits this table as
   * well.
   */
  private inner class TransferDraftSourcesQuery<out T : Any>(
    public val transfer_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("transfer_draft_source", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("transfer_draft_source", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_780_820_228,
        """SELECT transfer_draft_source.transfer_id, transfer_draft_source.entry_id, transfer_draft_source.source_token, transfer_draft_source.source_version FROM transfer_draft_source WHERE transfer_id = ?""",
        mapper, 1) {
      bindString(0, transfer_id)
    }

    override fun toString(): String = "MineDrop.sq:transferDraftSources"
  }

  /**
   * Listens on transfer_entry, which every entry write emits.
   */
  private inner class TransferEntriesQuery<out T : Any>(
    public val job_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("transfer_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("transfer_entry", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-917_062_325,
        """SELECT transfer_entry.job_id, transfer_entry.entry_id, transfer_entry.relative_path, transfer_entry.kind, transfer_entry.size, transfer_entry.source_token, transfer_entry.source_version, transfer_entry.saved_path, transfer_entry.state, transfer_entry.bytes, transfer_entry.failure, transfer_entry.digest FROM transfer_entry WHERE job_id = ?""",
        mapper, 1) {
      bindLong(0, job_id)
    }

    override fun toString(): String = "MineDrop.sq:transferEntries"
  }

  /**
   * Shares the listener table and column layout with TransferEntriesQuery and adds entry_id as a
   * second bound key.
   */
  private inner class TransferEntryQuery<out T : Any>(
    public val job_id: Long,
    public val entry_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("transfer_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("transfer_entry", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-577_489_939,
        """SELECT transfer_entry.job_id, transfer_entry.entry_id, transfer_entry.relative_path, transfer_entry.kind, transfer_entry.size, transfer_entry.source_token, transfer_entry.source_version, transfer_entry.saved_path, transfer_entry.state, transfer_entry.bytes, transfer_entry.failure, transfer_entry.digest FROM transfer_entry WHERE job_id = ? AND entry_id = ?""",
        mapper, 2) {
      bindLong(0, job_id)
      bindString(1, entry_id)
    }

    override fun toString(): String = "MineDrop.sq:transferEntry"
  }

  /**
   * Builds its SQL text at execute time from whether digest and size are null, using the values
   * captured when verifiedByDigestSize was called.
   */
  private inner class VerifiedByDigestSizeQuery<out T : Any>(
    public val digest: ByteArray?,
    public val size: Long?,
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("received_asset", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("received_asset", listener = listener)
    }

    /**
     * The identifier is null because the SQL text varies with those two nulls, so no single
     * identifier fits all four forms. In SQL "= NULL" is never true, so a null value switches the
     * operator to IS: digest null and size 2048 give "digest IS ? AND size = ?", which matches
     * verified rows with no digest and size 2048.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT received_asset.id, received_asset.peer_id, received_asset.source_key, received_asset.file_name, received_asset.created_at, received_asset.size, received_asset.digest, received_asset.rel_path, received_asset.state, received_asset.updated_at FROM received_asset WHERE state = 'VERIFIED' AND digest ${if (digest == null) "IS" else "="} ? AND size ${if (size != null) "=" else "IS"} ? AND id != ? LIMIT 1""",
        mapper, 3) {
      // The three values are bound whatever operator was chosen; IS with a NULL bind matches NULL
      // columns, while = with a non-null bind matches equal values.
      bindBytes(0, digest)
      bindLong(1, size)
      bindLong(2, id)
    }

    override fun toString(): String = "MineDrop.sq:verifiedByDigestSize"
  }
}
