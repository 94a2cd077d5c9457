/*
 * Opens the app's SQLDelight-backed Store on Android. initializeStore must run first to record the
 * application context, which openStore needs. openStore creates the state directory with
 * owner-only permissions and checks that the database path is not a symlink or a non-file. It then
 * opens the database with write-ahead logging, foreign keys and a busy timeout. It checks that the
 * stored user_version equals the bundled schema version, then limits the file to owner read/write.
 * Any failure after the driver exists closes it before rethrowing.
 */
package com.fenlefen.minedrop.store

import android.content.Context
import android.system.Os
import android.system.OsConstants
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import java.io.File
import java.nio.file.Files

/**
 * Volatile so a context set on one thread is visible to openStore on another; only the application
 * context is kept, so no Activity is held alive.
 */
@Volatile private var storeContext: Context? = null

fun initializeStore(context: Context) {
    storeContext = context.applicationContext
        ?: error("application context is unavailable")
}

fun openStore(stateDir: String, clock: () -> Long = System::currentTimeMillis): Store {
    val context = storeContext
        ?: error("initializeStore must be called before opening an Android store")
    // Canonicalizing resolves relative segments and symlinks, so the checks and chmod below act on
    // the real directory.
    val directory = File(stateDir).canonicalFile
    // mkdirs returns false when the directory already exists, so it is an error only if the path
    // is also not a directory.
    if (!directory.mkdirs() && !directory.isDirectory) error("state directory creation failed")
    Os.chmod(directory.path, OsConstants.S_IRWXU)
    val databaseFile = File(directory, "minedrop.db")
    val databasePath = databaseFile.toPath()
    // A missing file passes, since SQLite creates it on open; an existing symlink, directory or
    // other non-file is rejected.
    require(!Files.isSymbolicLink(databasePath) && (!databaseFile.exists() || databaseFile.isFile)) {
        "database must be a regular file"
    }
    val helperFactory = SupportSQLiteOpenHelper.Factory { configuration ->
        FrameworkSQLiteOpenHelperFactory().create(configuration).also {
            it.setWriteAheadLoggingEnabled(true)
        }
    }
    AndroidSqliteDriver(
        schema = MineDropDb.Schema,
        context = context,
        name = databaseFile.path,
        factory = helperFactory,
        callback = object : AndroidSqliteDriver.Callback(MineDropDb.Schema) {
            override fun onConfigure(db: SupportSQLiteDatabase) {
                super.onConfigure(db)
                db.setForeignKeyConstraintsEnabled(true)
                db.query("PRAGMA busy_timeout = 5000").use {
                    check(it.moveToFirst())
                }
            }
        },
    ).also { driver ->
        try {
            // Refuse databases whose schema version differs from the bundled schema.
            driver.executeQuery(null, "PRAGMA user_version", { cursor ->
                check(cursor.next().value)
                // A mismatch throws IllegalStateException, which the catch below turns into a
                // closed driver.
                check(cursor.getLong(0) == MineDropDb.Schema.version) { "unsupported database schema" }
                QueryResult.Value(Unit)
            }, 0)
            Os.chmod(databaseFile.path, OsConstants.S_IRUSR or OsConstants.S_IWUSR)
        } catch (failure: Throwable) {
            // The caller never receives this driver on failure, so it must be closed here to
            // release the connection.
            driver.close()
            throw failure
        }
    }.let { driver -> return Store(driver, clock) }
}
