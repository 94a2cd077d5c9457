/*
 * Creates the SQLite schema for the transfer store and gives out the database object over a
 * driver. Callers reach both through extensions on the MineDropDb class: schema returns the nested
 * Schema, whose create runs one CREATE TABLE per table in a fixed order, and newInstance wraps a
 * driver in the private implementation. Each table named by a foreign key is created before any
 * table that points to it.
 */
package com.fenlefen.minedrop.store.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.fenlefen.minedrop.store.MineDropDb
import com.fenlefen.minedrop.store.MineDropQueries
import kotlin.reflect.KClass

internal val KClass<MineDropDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MineDropDbImpl.Schema

/**
 * Each call builds a new implementation over the given driver, and this code neither opens nor
 * closes the driver.
 */
internal fun KClass<MineDropDb>.newInstance(driver: SqlDriver): MineDropDb = MineDropDbImpl(driver)

/**
 * TransacterImpl supplies transaction handling over the same driver the queries use.
 */
private class MineDropDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MineDropDb {
  // Built once for each database object, sharing its driver.
  override val mineDropQueries: MineDropQueries = MineDropQueries(driver)

  /**
   * Version 1 is the first schema: there is no older database to migrate. Column order matches
   * the row classes, because each SELECT reads its columns by position.
   */
  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    // Each statement runs with a null identifier and zero parameters, so it is not cached and
    // nothing is bound. trimMargin strips everything up to each line's leading bar.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE local_identity (
          |  id INTEGER PRIMARY KEY,
          |  static_private BLOB NOT NULL,
          |  static_public BLOB NOT NULL,
          |  created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // static_public is UNIQUE, so a key can be in only one row. AUTOINCREMENT keeps ids from
      // being reused after deletion. trusted and trust_epoch start at 0.
      driver.execute(null, """
          |CREATE TABLE peer (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  static_public BLOB NOT NULL UNIQUE,
          |  name TEXT NOT NULL,
          |  last_host TEXT,
          |  last_port INTEGER,
          |  paired_at INTEGER NOT NULL,
          |  trusted INTEGER NOT NULL DEFAULT 0,
          |  trust_epoch INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // UNIQUE (peer_id, source_key) allows each source key once per peer. size, digest and
      // rel_path may be null, while state and updated_at must always be set.
      driver.execute(null, """
          |CREATE TABLE received_asset (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  peer_id INTEGER NOT NULL REFERENCES peer(id),
          |  source_key TEXT NOT NULL,
          |  file_name TEXT NOT NULL,
          |  created_at INTEGER NOT NULL,
          |  size INTEGER,
          |  digest BLOB,
          |  rel_path TEXT,
          |  state TEXT NOT NULL,
          |  updated_at INTEGER NOT NULL,
          |  UNIQUE (peer_id, source_key)
          |)
          """.trimMargin(), 0)
      // The primary key (asset_id, idx) holds one digest per chunk index of an asset.
      driver.execute(null, """
          |CREATE TABLE received_chunk (
          |  asset_id INTEGER NOT NULL REFERENCES received_asset(id),
          |  idx INTEGER NOT NULL,
          |  digest BLOB NOT NULL,
          |  PRIMARY KEY (asset_id, idx)
          |)
          """.trimMargin(), 0)
      // UNIQUE (remote_key, direction, transfer_id) lets one transfer id exist once as a send and
      // once as a receive for the same peer.
      driver.execute(null, """
          |CREATE TABLE transfer_job (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  transfer_id TEXT NOT NULL,
          |  remote_key BLOB NOT NULL,
          |  remote_name TEXT NOT NULL,
          |  direction TEXT NOT NULL,
          |  manifest BLOB NOT NULL,
          |  manifest_digest TEXT NOT NULL,
          |  state TEXT NOT NULL,
          |  pause_reason TEXT,
          |  rejection TEXT,
          |  failure TEXT,
          |  approval_epoch INTEGER,
          |  destination_root TEXT,
          |  directory TEXT,
          |  created_at INTEGER NOT NULL,
          |  updated_at INTEGER NOT NULL,
          |  UNIQUE (remote_key, direction, transfer_id)
          |)
          """.trimMargin(), 0)
      // Entries are keyed within their job. A new row starts as 'PENDING' with 0 bytes unless the
      // insert gives other values.
      driver.execute(null, """
          |CREATE TABLE transfer_entry (
          |  job_id INTEGER NOT NULL REFERENCES transfer_job(id),
          |  entry_id TEXT NOT NULL,
          |  relative_path TEXT NOT NULL,
          |  kind TEXT NOT NULL,
          |  size INTEGER,
          |  source_token TEXT,
          |  source_version TEXT,
          |  saved_path TEXT,
          |  state TEXT NOT NULL DEFAULT 'PENDING',
          |  bytes INTEGER NOT NULL DEFAULT 0,
          |  failure TEXT,
          |  digest BLOB,
          |  PRIMARY KEY (job_id, entry_id)
          |)
          """.trimMargin(), 0)
      // The composite foreign key ties each chunk to an entry of the same job.
      driver.execute(null, """
          |CREATE TABLE transfer_chunk (
          |  job_id INTEGER NOT NULL,
          |  entry_id TEXT NOT NULL,
          |  idx INTEGER NOT NULL,
          |  size INTEGER NOT NULL,
          |  digest BLOB NOT NULL,
          |  PRIMARY KEY (job_id, entry_id, idx),
          |  FOREIGN KEY (job_id, entry_id) REFERENCES transfer_entry(job_id, entry_id)
          |)
          """.trimMargin(), 0)
      // transfer_id is the primary key, so there is at most one draft per transfer id.
      driver.execute(null, """
          |CREATE TABLE transfer_draft (
          |  transfer_id TEXT NOT NULL PRIMARY KEY,
          |  target TEXT NOT NULL,
          |  remote_name TEXT NOT NULL,
          |  manifest BLOB NOT NULL,
          |  manifest_digest TEXT NOT NULL,
          |  state TEXT NOT NULL,
          |  pause_reason TEXT,
          |  failure TEXT,
          |  created_at INTEGER NOT NULL,
          |  updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // ON DELETE CASCADE removes a draft's source rows along with the draft, when SQLite foreign
      // key enforcement is on.
      driver.execute(null, """
          |CREATE TABLE transfer_draft_source (
          |  transfer_id TEXT NOT NULL REFERENCES transfer_draft(transfer_id) ON DELETE CASCADE,
          |  entry_id TEXT NOT NULL,
          |  source_token TEXT NOT NULL,
          |  source_version TEXT,
          |  PRIMARY KEY (transfer_id, entry_id)
          |)
          """.trimMargin(), 0)
      // One summary row per source_id, holding counts only. completed is an integer flag.
      driver.execute(null, """
          |CREATE TABLE transfer_legacy (
          |  source_id TEXT NOT NULL PRIMARY KEY,
          |  direction TEXT NOT NULL,
          |  peer_name TEXT NOT NULL,
          |  finished_at INTEGER NOT NULL,
          |  sent INTEGER NOT NULL,
          |  skipped INTEGER NOT NULL,
          |  failed INTEGER NOT NULL,
          |  bytes INTEGER NOT NULL,
          |  completed INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
