/*
 * Builds and manages the on-device SQLite database behind RxDatabase, which holds seven tables:
 * receive sessions with their decoded segments and detected callsigns, custom macros, and QSO
 * sessions with their events and export attempts. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates, drops and validates the tables and forwards lifecycle events to registered
 * callbacks. The same table list appears in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means changing all
 * five together. The three DAO objects are created lazily, once each, behind a lock shared on this
 * database instance.
 */
package com.aldavo.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete RxDatabase that keeps one instance of each DAO in a volatile field, plus the schema and
 * lifecycle logic handed to the SQLite open helper.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RxDatabase_Impl extends RxDatabase {
  // Null until the first rx() call. It is volatile so the unlocked read in rx() sees a fully
  // constructed instance published by another thread.
  private volatile RxDao _rxDao;

  // Null until the first qso() call. It is read without the lock in that method, like the other
  // DAO fields.
  private volatile QsoDao _qsoDao;

  // Null until the first exports() call.
  private volatile QsoExportDao _qsoExportDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate is built with schema version 5 and two hash strings. The first string must
    // equal the identity hash that createAllTables writes into room_master_table, because the open
    // helper compares the stored value with it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      // Every statement uses IF NOT EXISTS, so running it on a database that already has these
      // tables leaves their existing definitions untouched. It does not update a table whose
      // columns have changed.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Deleting a row here cascades to decoded_segments and detected_callsigns through their
        // foreign keys. This only happens while foreign_keys is switched on, which onOpen does.
        db.execSQL("CREATE TABLE IF NOT EXISTS `rx_sessions` (`id` TEXT NOT NULL, `startUtcMs` INTEGER NOT NULL, `endUtcMs` INTEGER, `source` TEXT NOT NULL, `route` TEXT NOT NULL, `rate` INTEGER NOT NULL, `channels` INTEGER NOT NULL, `rfHz` INTEGER, `preview` TEXT NOT NULL, `endReason` TEXT, `selectedRfHz` INTEGER, `selectedToneHz` INTEGER, `mapping` TEXT, `calibration` INTEGER, `frequencyUtcMs` INTEGER, PRIMARY KEY(`id`))");
        // The key is (sessionId, sequence), so a sequence number only has to be unique within one
        // session. The defaults for channelId (0), engine ('DSP') and revision (0) let an insert
        // leave those columns out.
        db.execSQL("CREATE TABLE IF NOT EXISTS `decoded_segments` (`sessionId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `channel` INTEGER NOT NULL, `text` TEXT NOT NULL, `rawMorse` TEXT NOT NULL, `utcMs` INTEGER NOT NULL, `sampleTime` INTEGER NOT NULL, `toneHz` INTEGER, `bandwidth` INTEGER NOT NULL, `wpm` INTEGER, `channelId` INTEGER NOT NULL DEFAULT 0, `engine` TEXT NOT NULL DEFAULT 'DSP', `startSample` INTEGER, `revision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`sessionId`, `sequence`), FOREIGN KEY(`sessionId`) REFERENCES `rx_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The key orders its columns as sessionId, channelId, value, not in declaration order. The
        // same callsign text can be stored once per channel per session, and a second insert of
        // the same triple violates the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `detected_callsigns` (`sessionId` TEXT NOT NULL, `value` TEXT NOT NULL, `utcMs` INTEGER NOT NULL, `confirmed` INTEGER NOT NULL, `channelId` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`sessionId`, `channelId`, `value`), FOREIGN KEY(`sessionId`) REFERENCES `rx_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Macros are keyed by profile plus id, so the same id can exist under different profiles.
        // The table has no foreign key to any other table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `custom_macros` (`profile` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `stage` TEXT NOT NULL, `body` TEXT NOT NULL, PRIMARY KEY(`profile`, `id`))");
        // rxSessionId is nullable and has no foreign key, so deleting an rx_sessions row leaves
        // QSO rows that point to it. The column `values` is back-quoted because VALUES is an SQL
        // keyword.
        db.execSQL("CREATE TABLE IF NOT EXISTS `qso_sessions` (`id` TEXT NOT NULL, `started` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `callsign` TEXT NOT NULL, `myCall` TEXT NOT NULL, `rxSessionId` TEXT, `lastRx` TEXT NOT NULL, `vfoHz` INTEGER, `signalRfHz` INTEGER, `toneHz` INTEGER, `mode` TEXT, `mapping` TEXT NOT NULL, `calibration` INTEGER, `rstRx` TEXT NOT NULL, `rstTx` TEXT NOT NULL, `profile` TEXT NOT NULL, `stage` TEXT NOT NULL, `status` TEXT NOT NULL, `values` TEXT NOT NULL, `queue` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // sessionId has no foreign key here, so events are not removed when their QSO session is
        // deleted. Only the index created on the next statement links them for lookups.
        db.execSQL("CREATE TABLE IF NOT EXISTS `qso_events` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `attempt` TEXT, `kind` TEXT NOT NULL, `utcMs` INTEGER NOT NULL, `text` TEXT NOT NULL, `wpm` INTEGER, `completed` INTEGER, `total` INTEGER, `detail` TEXT, PRIMARY KEY(`id`))");
        // The index name and column must match the TableInfo.Index that onValidateSchema expects
        // for qso_events, or validation fails.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_qso_events_sessionId` ON `qso_events` (`sessionId`)");
        // Export rows cascade-delete with their qso_sessions parent while foreign keys are
        // enforced.
        db.execSQL("CREATE TABLE IF NOT EXISTS `qso_exports` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `targetApp` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, `updatedAtUtc` INTEGER NOT NULL, `status` TEXT NOT NULL, `targetQsoId` INTEGER, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`sessionId`) REFERENCES `qso_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_qso_exports_sessionId` ON `qso_exports` (`sessionId`)");
        // The metadata table stores the identity hash. The value inserted next must stay identical
        // to the first hash string passed to the open helper.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c7a66a9661b540daf0ac2a5026a76f12')");
      }

      // Drops the seven data tables and then tells each registered callback that a destructive
      // migration happened. room_master_table is not dropped here.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `rx_sessions`");
        db.execSQL("DROP TABLE IF EXISTS `decoded_segments`");
        db.execSQL("DROP TABLE IF EXISTS `detected_callsigns`");
        db.execSQL("DROP TABLE IF EXISTS `custom_macros`");
        db.execSQL("DROP TABLE IF EXISTS `qso_sessions`");
        db.execSQL("DROP TABLE IF EXISTS `qso_events`");
        db.execSQL("DROP TABLE IF EXISTS `qso_exports`");
        // mCallbacks is copied into a local so the null check and the loop work on the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // By this point createAllTables has already built the tables, so this method only forwards
      // the creation event to registered callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open. It records the connection, switches on foreign-key enforcement, starts
      // change tracking, and only then calls user callbacks, so those callbacks already see
      // cascades enforced.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // SQLite keeps foreign-key enforcement off per connection unless it is turned on. Without
        // this line, none of the ON DELETE CASCADE clauses above would fire.
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before migrations and removes any full-text-search sync triggers so migration steps
      // do not run into them.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs to run after migrations for this schema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // For each table in turn, builds the expected TableInfo from column, foreign-key and index
      // descriptions, reads the actual one from the database, and returns a failure at the first
      // mismatch. The failure message names the table and entity class and prints both versions.
      // Only when all seven tables match does it return a valid result.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map is sized for the table's 15 columns. Each Column takes name, type affinity,
        // not-null flag, primary-key position (0 means not in the key) and default-value SQL text.
        final HashMap<String, TableInfo.Column> _columnsRxSessions = new HashMap<String, TableInfo.Column>(15);
        // Position 1 marks id as the only primary-key column, matching PRIMARY KEY(`id`) in
        // createAllTables.
        _columnsRxSessions.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("startUtcMs", new TableInfo.Column("startUtcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("endUtcMs", new TableInfo.Column("endUtcMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("route", new TableInfo.Column("route", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("rate", new TableInfo.Column("rate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("channels", new TableInfo.Column("channels", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("rfHz", new TableInfo.Column("rfHz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("preview", new TableInfo.Column("preview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("endReason", new TableInfo.Column("endReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("selectedRfHz", new TableInfo.Column("selectedRfHz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("selectedToneHz", new TableInfo.Column("selectedToneHz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("mapping", new TableInfo.Column("mapping", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("calibration", new TableInfo.Column("calibration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRxSessions.put("frequencyUtcMs", new TableInfo.Column("frequencyUtcMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean rx_sessions is expected to have no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRxSessions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRxSessions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRxSessions = new TableInfo("rx_sessions", _columnsRxSessions, _foreignKeysRxSessions, _indicesRxSessions);
        final TableInfo _existingRxSessions = TableInfo.read(db, "rx_sessions");
        // The comparison covers columns, foreign keys and indices together, so a single changed
        // nullability or default makes the whole table invalid.
        if (!_infoRxSessions.equals(_existingRxSessions)) {
          return new RoomOpenHelper.ValidationResult(false, "rx_sessions(com.aldavo.data.RxSession).\n"
                  + " Expected:\n" + _infoRxSessions + "\n"
                  + " Found:\n" + _existingRxSessions);
        }
        // Fourteen columns. sessionId has key position 1 and sequence has position 2, mirroring
        // PRIMARY KEY(`sessionId`, `sequence`).
        final HashMap<String, TableInfo.Column> _columnsDecodedSegments = new HashMap<String, TableInfo.Column>(14);
        _columnsDecodedSegments.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("channel", new TableInfo.Column("channel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("rawMorse", new TableInfo.Column("rawMorse", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("utcMs", new TableInfo.Column("utcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("sampleTime", new TableInfo.Column("sampleTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("toneHz", new TableInfo.Column("toneHz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("bandwidth", new TableInfo.Column("bandwidth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("wpm", new TableInfo.Column("wpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is compared as SQL text, so "0" must match the DEFAULT 0 written in
        // createAllTables.
        _columnsDecodedSegments.put("channelId", new TableInfo.Column("channelId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // This default includes its single quotes because the CREATE statement declares DEFAULT
        // 'DSP'.
        _columnsDecodedSegments.put("engine", new TableInfo.Column("engine", "TEXT", true, 0, "'DSP'", TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("startSample", new TableInfo.Column("startSample", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecodedSegments.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDecodedSegments = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are parent table, ON DELETE action, ON UPDATE action, child columns and
        // parent columns. They must match the FOREIGN KEY clause in the CREATE statement.
        _foreignKeysDecodedSegments.add(new TableInfo.ForeignKey("rx_sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesDecodedSegments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDecodedSegments = new TableInfo("decoded_segments", _columnsDecodedSegments, _foreignKeysDecodedSegments, _indicesDecodedSegments);
        final TableInfo _existingDecodedSegments = TableInfo.read(db, "decoded_segments");
        if (!_infoDecodedSegments.equals(_existingDecodedSegments)) {
          return new RoomOpenHelper.ValidationResult(false, "decoded_segments(com.aldavo.data.DecodedSegment).\n"
                  + " Expected:\n" + _infoDecodedSegments + "\n"
                  + " Found:\n" + _existingDecodedSegments);
        }
        // Key positions follow the PRIMARY KEY clause, not the column order. sessionId is 1,
        // channelId is 2 and value is 3, even though value is declared before channelId.
        final HashMap<String, TableInfo.Column> _columnsDetectedCallsigns = new HashMap<String, TableInfo.Column>(5);
        _columnsDetectedCallsigns.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDetectedCallsigns.put("value", new TableInfo.Column("value", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDetectedCallsigns.put("utcMs", new TableInfo.Column("utcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDetectedCallsigns.put("confirmed", new TableInfo.Column("confirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDetectedCallsigns.put("channelId", new TableInfo.Column("channelId", "INTEGER", true, 2, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDetectedCallsigns = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDetectedCallsigns.add(new TableInfo.ForeignKey("rx_sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesDetectedCallsigns = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDetectedCallsigns = new TableInfo("detected_callsigns", _columnsDetectedCallsigns, _foreignKeysDetectedCallsigns, _indicesDetectedCallsigns);
        final TableInfo _existingDetectedCallsigns = TableInfo.read(db, "detected_callsigns");
        if (!_infoDetectedCallsigns.equals(_existingDetectedCallsigns)) {
          return new RoomOpenHelper.ValidationResult(false, "detected_callsigns(com.aldavo.data.DetectedCallsign).\n"
                  + " Expected:\n" + _infoDetectedCallsigns + "\n"
                  + " Found:\n" + _existingDetectedCallsigns);
        }
        // Two-column key, profile at position 1 and id at position 2, with no foreign keys or
        // indices.
        final HashMap<String, TableInfo.Column> _columnsCustomMacros = new HashMap<String, TableInfo.Column>(5);
        _columnsCustomMacros.put("profile", new TableInfo.Column("profile", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomMacros.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomMacros.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomMacros.put("stage", new TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomMacros.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomMacros = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomMacros = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomMacros = new TableInfo("custom_macros", _columnsCustomMacros, _foreignKeysCustomMacros, _indicesCustomMacros);
        final TableInfo _existingCustomMacros = TableInfo.read(db, "custom_macros");
        if (!_infoCustomMacros.equals(_existingCustomMacros)) {
          return new RoomOpenHelper.ValidationResult(false, "custom_macros(com.aldavo.data.MacroRow).\n"
                  + " Expected:\n" + _infoCustomMacros + "\n"
                  + " Found:\n" + _existingCustomMacros);
        }
        // Twenty columns. Only id is in the key, and nothing is expected to reference or be
        // referenced by another table.
        final HashMap<String, TableInfo.Column> _columnsQsoSessions = new HashMap<String, TableInfo.Column>(20);
        _columnsQsoSessions.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("started", new TableInfo.Column("started", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("callsign", new TableInfo.Column("callsign", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("myCall", new TableInfo.Column("myCall", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("rxSessionId", new TableInfo.Column("rxSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("lastRx", new TableInfo.Column("lastRx", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("vfoHz", new TableInfo.Column("vfoHz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("signalRfHz", new TableInfo.Column("signalRfHz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("toneHz", new TableInfo.Column("toneHz", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("mode", new TableInfo.Column("mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("mapping", new TableInfo.Column("mapping", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("calibration", new TableInfo.Column("calibration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("rstRx", new TableInfo.Column("rstRx", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("rstTx", new TableInfo.Column("rstTx", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("profile", new TableInfo.Column("profile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("stage", new TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The key here is the bare column name. Back-quoting is only needed in the SQL text.
        _columnsQsoSessions.put("values", new TableInfo.Column("values", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoSessions.put("queue", new TableInfo.Column("queue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQsoSessions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQsoSessions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQsoSessions = new TableInfo("qso_sessions", _columnsQsoSessions, _foreignKeysQsoSessions, _indicesQsoSessions);
        final TableInfo _existingQsoSessions = TableInfo.read(db, "qso_sessions");
        if (!_infoQsoSessions.equals(_existingQsoSessions)) {
          return new RoomOpenHelper.ValidationResult(false, "qso_sessions(com.aldavo.data.QsoRow).\n"
                  + " Expected:\n" + _infoQsoSessions + "\n"
                  + " Found:\n" + _existingQsoSessions);
        }
        // qso_events expects no foreign keys but exactly one index.
        final HashMap<String, TableInfo.Column> _columnsQsoEvents = new HashMap<String, TableInfo.Column>(10);
        _columnsQsoEvents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("attempt", new TableInfo.Column("attempt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("utcMs", new TableInfo.Column("utcMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("wpm", new TableInfo.Column("wpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("completed", new TableInfo.Column("completed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("total", new TableInfo.Column("total", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoEvents.put("detail", new TableInfo.Column("detail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQsoEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQsoEvents = new HashSet<TableInfo.Index>(1);
        // The arguments are index name, unique flag (false, so several events may share a
        // sessionId), columns, and per-column sort order.
        _indicesQsoEvents.add(new TableInfo.Index("index_qso_events_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
        final TableInfo _infoQsoEvents = new TableInfo("qso_events", _columnsQsoEvents, _foreignKeysQsoEvents, _indicesQsoEvents);
        final TableInfo _existingQsoEvents = TableInfo.read(db, "qso_events");
        if (!_infoQsoEvents.equals(_existingQsoEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "qso_events(com.aldavo.data.QsoEvent).\n"
                  + " Expected:\n" + _infoQsoEvents + "\n"
                  + " Found:\n" + _existingQsoEvents);
        }
        // Eight columns. deleted is NOT NULL while targetQsoId may be null.
        final HashMap<String, TableInfo.Column> _columnsQsoExports = new HashMap<String, TableInfo.Column>(8);
        _columnsQsoExports.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoExports.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoExports.put("targetApp", new TableInfo.Column("targetApp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoExports.put("createdAtUtc", new TableInfo.Column("createdAtUtc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoExports.put("updatedAtUtc", new TableInfo.Column("updatedAtUtc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoExports.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoExports.put("targetQsoId", new TableInfo.Column("targetQsoId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQsoExports.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQsoExports = new HashSet<TableInfo.ForeignKey>(1);
        // This is the only expected foreign key that points at qso_sessions. It cascades on delete
        // and takes no action on update.
        _foreignKeysQsoExports.add(new TableInfo.ForeignKey("qso_sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesQsoExports = new HashSet<TableInfo.Index>(1);
        // This must match the index that createAllTables creates on qso_exports.sessionId.
        _indicesQsoExports.add(new TableInfo.Index("index_qso_exports_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
        final TableInfo _infoQsoExports = new TableInfo("qso_exports", _columnsQsoExports, _foreignKeysQsoExports, _indicesQsoExports);
        final TableInfo _existingQsoExports = TableInfo.read(db, "qso_exports");
        if (!_infoQsoExports.equals(_existingQsoExports)) {
          return new RoomOpenHelper.ValidationResult(false, "qso_exports(com.aldavo.data.QsoExportAttempt).\n"
                  + " Expected:\n" + _infoQsoExports + "\n"
                  + " Found:\n" + _existingQsoExports);
        }
        // Reached only after all seven table comparisons pass.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c7a66a9661b540daf0ac2a5026a76f12", "170969c8f0bb46de5dce8879bcb510e9");
    // Combines the context, database name and the callback above into a configuration. The factory
    // supplied in the database configuration then turns it into the helper that runs those
    // callbacks when the database is opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Change tracking watches all seven tables, so observers of any of them are notified after
  // writes. There are no shadow tables and no views.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rx_sessions","decoded_segments","detected_callsigns","custom_macros","qso_sessions","qso_events","qso_exports");
  }

  // Deletes every row from all tables inside one transaction, then reclaims space.
  // assertNotMainThread rejects calls from the main thread before any work starts.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // With this flag true, foreign keys stay enforced and are only deferred until commit inside
    // the transaction.
    final boolean _supportsDeferForeignKeys = true;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // SQLite clears defer_foreign_keys at the end of each transaction, so it has to be set
        // after beginTransaction to apply to these deletes.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting rx_sessions first cascades into decoded_segments and detected_callsigns. The
      // later deletes then clear whatever remains, including tables with no foreign key.
      _db.execSQL("DELETE FROM `rx_sessions`");
      _db.execSQL("DELETE FROM `decoded_segments`");
      _db.execSQL("DELETE FROM `detected_callsigns`");
      _db.execSQL("DELETE FROM `custom_macros`");
      _db.execSQL("DELETE FROM `qso_sessions`");
      _db.execSQL("DELETE FROM `qso_events`");
      _db.execSQL("DELETE FROM `qso_exports`");
      // Without this mark, endTransaction rolls back every delete above.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The returned cursor is closed at once. The FULL checkpoint moves write-ahead-log content
      // into the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one. In that case the rows are cleared but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type-converter classes its implementation reports, so the base
  // class can check that every one is supplied.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RxDao.class, RxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QsoDao.class, QsoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QsoExportDao.class, QsoExportDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration spec classes are required.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so no schema change is migrated automatically by this class.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the fast path reads the volatile field without a lock. On a miss, the
  // method locks this database and checks again, so racing threads build only one RxDao_Impl and
  // all get that same instance.
  @Override
  public RxDao rx() {
    if (_rxDao != null) {
      return _rxDao;
    } else {
      synchronized(this) {
        if(_rxDao == null) {
          _rxDao = new RxDao_Impl(this);
        }
        return _rxDao;
      }
    }
  }

  // Same lazy pattern as rx(), sharing the lock on this database. Only the first call constructs
  // QsoDao_Impl.
  @Override
  public QsoDao qso() {
    if (_qsoDao != null) {
      return _qsoDao;
    } else {
      synchronized(this) {
        if(_qsoDao == null) {
          _qsoDao = new QsoDao_Impl(this);
        }
        return _qsoDao;
      }
    }
  }

  // Same lazy pattern. The field is checked again under the lock so concurrent first calls return
  // one shared QsoExportDao_Impl.
  @Override
  public QsoExportDao exports() {
    if (_qsoExportDao != null) {
      return _qsoExportDao;
    } else {
      synchronized(this) {
        if(_qsoExportDao == null) {
          _qsoExportDao = new QsoExportDao_Impl(this);
        }
        return _qsoExportDao;
      }
    }
  }
}
