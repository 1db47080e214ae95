/*
 * Defines the Room database that stores receive sessions, decoded segments, detected callsigns,
 * macros and QSO records, and exposes them through three DAO accessors. Callers get one shared
 * instance per process from open, which builds it lazily. Four migrations step the schema from
 * version 1 up to 5, one version at a time, so an older file upgrades in place.
 */
package com.aldavo.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Because the builder sets no destructive fallback, raising version also needs a Migration ending
 * at the new number, added in open.
 */
@Database(
    entities = [
        RxSession::class,
        DecodedSegment::class,
        DetectedCallsign::class,
        MacroRow::class,
        QsoRow::class,
        QsoEvent::class,
        QsoExportAttempt::class,
    ],
    version = 5,
    exportSchema = true,
)
abstract class RxDatabase: RoomDatabase() {
    abstract fun rx(): RxDao
    abstract fun qso(): QsoDao
    abstract fun exports(): QsoExportDao

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it in
         * the unlocked fast path of open.
         */
        @Volatile private var instance: RxDatabase? = null
        /**
         * SQLite cannot change a primary key with ALTER, so detected_callsigns is rebuilt with
         * (sessionId, channelId, value) as its key. Existing segments get channelId 0 and engine
         * 'DSP' from the column defaults.
         */
        val MIGRATION_3_4 = object: Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE decoded_segments ADD COLUMN channelId INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE decoded_segments ADD COLUMN engine TEXT NOT NULL DEFAULT 'DSP'")
                db.execSQL("""
                    CREATE TABLE detected_callsigns_v4 (
                        sessionId TEXT NOT NULL, value TEXT NOT NULL, utcMs INTEGER NOT NULL, confirmed INTEGER NOT NULL,
                        channelId INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(sessionId, channelId, value),
                        FOREIGN KEY(sessionId) REFERENCES rx_sessions(id) ON DELETE CASCADE
                    )""")
                // channelId is left out of the copy, so every existing callsign falls to channel 0
                // through the column default.
                db.execSQL("""
                    INSERT INTO detected_callsigns_v4 (sessionId, value, utcMs, confirmed)
                    SELECT sessionId, value, utcMs, confirmed FROM detected_callsigns""")
                // The drop must come after the copy, and the rename after the drop, so the old
                // name is free and no rows are lost.
                db.execSQL("DROP TABLE detected_callsigns")
                db.execSQL("ALTER TABLE detected_callsigns_v4 RENAME TO detected_callsigns")
            }
        }
        /**
         * startSample has no default, so existing segments read it as NULL, while revision starts
         * at 0.
         */
        val MIGRATION_4_5 = object: Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE decoded_segments ADD COLUMN startSample INTEGER")
                db.execSQL("ALTER TABLE decoded_segments ADD COLUMN revision INTEGER NOT NULL DEFAULT 0")
            }
        }
        /**
         * The new rx_sessions columns are nullable with no default, so earlier sessions read them
         * as null.
         */
        val MIGRATION_1_2 = object: Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE rx_sessions ADD COLUMN selectedRfHz INTEGER")
                db.execSQL("ALTER TABLE rx_sessions ADD COLUMN selectedToneHz INTEGER")
                db.execSQL("ALTER TABLE rx_sessions ADD COLUMN mapping TEXT")
                db.execSQL("ALTER TABLE rx_sessions ADD COLUMN calibration INTEGER")
                db.execSQL("ALTER TABLE rx_sessions ADD COLUMN frequencyUtcMs INTEGER")
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS qso_sessions (
                        id TEXT NOT NULL PRIMARY KEY, started INTEGER NOT NULL, updated INTEGER NOT NULL,
                        callsign TEXT NOT NULL, myCall TEXT NOT NULL, rxSessionId TEXT, lastRx TEXT NOT NULL,
                        vfoHz INTEGER, signalRfHz INTEGER, toneHz INTEGER, mode TEXT, mapping TEXT NOT NULL,
                        calibration INTEGER, rstRx TEXT NOT NULL, rstTx TEXT NOT NULL, profile TEXT NOT NULL,
                        stage TEXT NOT NULL, status TEXT NOT NULL, `values` TEXT NOT NULL, queue TEXT NOT NULL
                    )""")
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS qso_events (
                        id TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, attempt TEXT, kind TEXT NOT NULL,
                        utcMs INTEGER NOT NULL, text TEXT NOT NULL, wpm INTEGER, completed INTEGER, total INTEGER, detail TEXT
                    )""")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_qso_events_sessionId ON qso_events(sessionId)")
            }
        }
        /**
         * Deleting a qso_sessions row also removes its export rows through ON DELETE CASCADE.
         */
        val MIGRATION_2_3 = object: Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS qso_exports (
                        id TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, targetApp TEXT NOT NULL,
                        createdAtUtc INTEGER NOT NULL, updatedAtUtc INTEGER NOT NULL, status TEXT NOT NULL,
                        targetQsoId INTEGER, deleted INTEGER NOT NULL,
                        FOREIGN KEY(sessionId) REFERENCES qso_sessions(id) ON DELETE CASCADE
                    )""")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_qso_exports_sessionId ON qso_exports(sessionId)")
            }
        }

        /**
         * Double-checked locking means the lock is taken only until the first build. Using
         * applicationContext keeps the singleton from holding a shorter-lived Context. Room picks
         * the migrations by their start and end versions, so their order in the list does not
         * matter.
         */
        fun open(context: Context): RxDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, RxDatabase::class.java, "cw_rx.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build().also { instance = it }
        }
    }
}
