/*
 * Stores and reads receive sessions in SQLite through Room. Sessions live in rx_sessions, their
 * decoded text in decoded_segments, detected callsigns in detected_callsigns, and per-profile
 * macros in custom_macros. The constructor builds one adapter or shared statement per write. Each
 * suspend write method hands a Callable to CoroutinesRoom.execute, which runs it off the caller's
 * thread and resumes the continuation when the transaction ends. The three read methods return
 * Flows that re-run their query whenever Room reports a change to a listed table. details reads
 * one session row, then fills its segment and callsign lists with batched IN queries keyed by
 * session id, all inside one transaction.
 */
package com.aldavo.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RxDao_Impl extends RxDao {
  // Database that every adapter, shared statement and query in this class runs against;
  // transactions are begun and ended on it.
  private final RoomDatabase __db;

  // Inserts a new session row with INSERT OR ABORT, so a row that breaks a table constraint, such
  // as a repeated key, throws out of start instead of replacing the stored row.
  private final EntityInsertionAdapter<RxSession> __insertionAdapterOfRxSession;

  // Also uses OR ABORT, so one conflicting segment throws; segments runs the batch in a single
  // transaction, and the rows already written in that call roll back with it.
  private final EntityInsertionAdapter<DecodedSegment> __insertionAdapterOfDecodedSegment;

  // Unlike the other two inserts this uses OR IGNORE: a callsign row that would break a constraint
  // is skipped silently and the batch continues.
  private final EntityInsertionAdapter<DetectedCallsign> __insertionAdapterOfDetectedCallsign;

  // Each SharedSQLiteStatement hands out one reusable compiled statement through acquire and
  // release. Every caller below releases it in an outer finally so the statement returns to the
  // shared slot even when the update throws.
  private final SharedSQLiteStatement __preparedStmtOfDeleteMacro;

  private final SharedSQLiteStatement __preparedStmtOfPreview;

  private final SharedSQLiteStatement __preparedStmtOfEnd;

  private final SharedSQLiteStatement __preparedStmtOfFrequency;

  private final SharedSQLiteStatement __preparedStmtOfCloseInterruptedSessions;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Used by confirm. Room's upsert first tries the plain INSERT and, when that fails on a key
  // conflict, runs the UPDATE that matches on sessionId, channelId and value.
  private final EntityUpsertionAdapter<DetectedCallsign> __upsertionAdapterOfDetectedCallsign;

  // Used by saveMacro; the fallback UPDATE matches an existing macro by profile and id.
  private final EntityUpsertionAdapter<MacroRow> __upsertionAdapterOfMacroRow;

  // Only builds the adapter and statement objects and stores the database; no SQL runs here.
  public RxDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRxSession = new EntityInsertionAdapter<RxSession>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order fixes the bind indices below: id is 1 and frequencyUtcMs is 15, so adding a
        // column means changing both the list and bind together.
        return "INSERT OR ABORT INTO `rx_sessions` (`id`,`startUtcMs`,`endUtcMs`,`source`,`route`,`rate`,`channels`,`rfHz`,`preview`,`endReason`,`selectedRfHz`,`selectedToneHz`,`mapping`,`calibration`,`frequencyUtcMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final RxSession value) {
        statement.bindString(1, value.getId());
        statement.bindLong(2, value.getStartUtcMs());
        // Every nullable column is bound with bindNull when its getter returns null. Non-null
        // columns are bound directly.
        if (value.getEndUtcMs() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, value.getEndUtcMs());
        }
        statement.bindString(4, value.getSource());
        statement.bindString(5, value.getRoute());
        statement.bindLong(6, value.getRate());
        statement.bindLong(7, value.getChannels());
        if (value.getRfHz() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, value.getRfHz());
        }
        statement.bindString(9, value.getPreview());
        if (value.getEndReason() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getEndReason());
        }
        if (value.getSelectedRfHz() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, value.getSelectedRfHz());
        }
        if (value.getSelectedToneHz() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, value.getSelectedToneHz());
        }
        if (value.getMapping() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getMapping());
        }
        if (value.getCalibration() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, value.getCalibration());
        }
        if (value.getFrequencyUtcMs() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, value.getFrequencyUtcMs());
        }
      }
    };
    this.__insertionAdapterOfDecodedSegment = new EntityInsertionAdapter<DecodedSegment>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Fourteen columns in the order bind uses; toneHz, wpm and startSample are the nullable
        // ones.
        return "INSERT OR ABORT INTO `decoded_segments` (`sessionId`,`sequence`,`channel`,`text`,`rawMorse`,`utcMs`,`sampleTime`,`toneHz`,`bandwidth`,`wpm`,`channelId`,`engine`,`startSample`,`revision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final DecodedSegment value) {
        statement.bindString(1, value.getSessionId());
        statement.bindLong(2, value.getSequence());
        statement.bindLong(3, value.getChannel());
        statement.bindString(4, value.getText());
        statement.bindString(5, value.getRawMorse());
        statement.bindLong(6, value.getUtcMs());
        statement.bindLong(7, value.getSampleTime());
        if (value.getToneHz() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, value.getToneHz());
        }
        statement.bindLong(9, value.getBandwidth());
        if (value.getWpm() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, value.getWpm());
        }
        statement.bindLong(11, value.getChannelId());
        statement.bindString(12, value.getEngine());
        if (value.getStartSample() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, value.getStartSample());
        }
        statement.bindLong(14, value.getRevision());
      }
    };
    this.__insertionAdapterOfDetectedCallsign = new EntityInsertionAdapter<DetectedCallsign>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same five columns as the upsert insert below, but conflicts are ignored rather than
        // handed on to an update.
        return "INSERT OR IGNORE INTO `detected_callsigns` (`sessionId`,`value`,`utcMs`,`confirmed`,`channelId`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final DetectedCallsign value) {
        statement.bindString(1, value.getSessionId());
        statement.bindString(2, value.getValue());
        statement.bindLong(3, value.getUtcMs());
        // Booleans are stored as 0 or 1. The callsign relation loader turns any nonzero value back
        // into true.
        final int _tmp = value.getConfirmed() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, value.getChannelId());
      }
    };
    this.__preparedStmtOfDeleteMacro = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes one macro by its profile and id pair; no row matching is not an error.
        final String _query = "DELETE FROM custom_macros WHERE profile = ? AND id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPreview = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Parameter 1 is the new preview and parameter 2 the session id, the order preview binds
        // them in.
        final String _query = "UPDATE rx_sessions SET preview = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfEnd = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writing a non-null endUtcMs is what marks a session as ended for
        // closeInterruptedSessions and delete.
        final String _query = "UPDATE rx_sessions SET endUtcMs = ?, endReason = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfFrequency = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Overwrites all six frequency fields at once, so a null argument clears the stored value
        // rather than keeping it. The embedded newline and spaces are plain SQL whitespace.
        final String _query = "UPDATE rx_sessions SET rfHz = ?, selectedRfHz = ?, selectedToneHz = ?, mapping = ?,\n"
                + "        calibration = ?, frequencyUtcMs = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCloseInterruptedSessions = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Closes every session whose endUtcMs is still NULL and sets endReason to a fixed text.
        // The end time becomes the latest segment utcMs for that session, or its start time when
        // it has none. Example: start 1000 with segments at 1500 and 2300 gives 2300; with no
        // segments MAX yields NULL and COALESCE falls back to 1000.
        final String _query = "UPDATE rx_sessions SET endUtcMs = COALESCE(\n"
                + "        (SELECT MAX(utcMs) FROM decoded_segments WHERE sessionId = rx_sessions.id), startUtcMs),\n"
                + "        endReason = 'Приём прерван' WHERE endUtcMs IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only ended sessions can be deleted: for an id whose endUtcMs is NULL the statement
        // matches nothing and returns quietly.
        final String _query = "DELETE FROM rx_sessions WHERE id = ? AND endUtcMs IS NOT NULL";
        return _query;
      }
    };
    // Insert half of the callsign upsert; a plain INSERT, so a key conflict throws and the adapter
    // can switch to the update below.
    this.__upsertionAdapterOfDetectedCallsign = new EntityUpsertionAdapter<DetectedCallsign>(new EntityInsertionAdapter<DetectedCallsign>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `detected_callsigns` (`sessionId`,`value`,`utcMs`,`confirmed`,`channelId`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final DetectedCallsign value) {
        statement.bindString(1, value.getSessionId());
        statement.bindString(2, value.getValue());
        statement.bindLong(3, value.getUtcMs());
        final int _tmp = value.getConfirmed() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, value.getChannelId());
      }
    }, new EntityDeletionOrUpdateAdapter<DetectedCallsign>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The key (sessionId, channelId, value) appears both in SET and in WHERE. That is why
        // binds 6 to 8 repeat the row's own sessionId, channelId and value.
        return "UPDATE `detected_callsigns` SET `sessionId` = ?,`value` = ?,`utcMs` = ?,`confirmed` = ?,`channelId` = ? WHERE `sessionId` = ? AND `channelId` = ? AND `value` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final DetectedCallsign value) {
        // Binds 1 to 5 set the new column values, the same as the insert half.
        statement.bindString(1, value.getSessionId());
        statement.bindString(2, value.getValue());
        statement.bindLong(3, value.getUtcMs());
        final int _tmp = value.getConfirmed() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindLong(5, value.getChannelId());
        // Binds 6 to 8 pick the existing row to update. They come from the same object, so the key
        // columns are rewritten with their unchanged values.
        statement.bindString(6, value.getSessionId());
        statement.bindLong(7, value.getChannelId());
        statement.bindString(8, value.getValue());
      }
    });
    // Insert half of the macro upsert; a conflict on profile and id hands the row to the update
    // below.
    this.__upsertionAdapterOfMacroRow = new EntityUpsertionAdapter<MacroRow>(new EntityInsertionAdapter<MacroRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `custom_macros` (`profile`,`id`,`name`,`stage`,`body`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final MacroRow value) {
        statement.bindString(1, value.getProfile());
        statement.bindString(2, value.getId());
        statement.bindString(3, value.getName());
        statement.bindString(4, value.getStage());
        statement.bindString(5, value.getBody());
      }
    }, new EntityDeletionOrUpdateAdapter<MacroRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches on profile and id; binds 6 and 7 repeat binds 1 and 2 from the same row.
        return "UPDATE `custom_macros` SET `profile` = ?,`id` = ?,`name` = ?,`stage` = ?,`body` = ? WHERE `profile` = ? AND `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final MacroRow value) {
        statement.bindString(1, value.getProfile());
        statement.bindString(2, value.getId());
        statement.bindString(3, value.getName());
        statement.bindString(4, value.getStage());
        statement.bindString(5, value.getBody());
        statement.bindString(6, value.getProfile());
        statement.bindString(7, value.getId());
      }
    });
  }

  // Inserts one session in its own write transaction; a duplicate key throws to the suspended
  // caller.
  @Override
  public Object start(final RxSession session, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped, so endTransaction in finally
        // rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRxSession.insert(session);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list inside one transaction: either every row is stored or, on the first
  // conflict, none from this call. An empty list commits an empty transaction.
  @Override
  public Object segments(final List<DecodedSegment> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDecodedSegment.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Batch insert of callsign candidates. Conflicting rows are skipped and the rest commit
  // together.
  @Override
  public Object candidates(final List<DetectedCallsign> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDetectedCallsign.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the base class's own append body inside a single Room withTransaction. Writes that body
  // makes through this DAO's methods join that transaction and commit or roll back together.
  @Override
  public Object append(final String id, final List<DecodedSegment> segments,
      final List<DetectedCallsign> candidates, final String preview,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> {
      return RxDao_Impl.super.append(id, segments, candidates, preview, __cont);
    }, $completion);
  }

  // Deletes one macro. Like the other statement-based writes, it binds before opening the
  // transaction and runs exactly one executeUpdateDelete.
  @Override
  public Object deleteMacro(final String profile, final String id,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is shared, so binding happens on the acquired instance. The outer finally
        // always releases it, even if the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMacro.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, profile);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so deleting a missing macro completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteMacro.release(_stmt);
        }
      }
    }, $completion);
  }

  // Replaces the preview text of one session; an unknown id updates zero rows and returns
  // normally.
  @Override
  public Object preview(final String id, final String preview,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPreview.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, preview);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPreview.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks one session ended at the given time. A null reason is stored as NULL.
  @Override
  public Object end(final String id, final long end, final String reason,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfEnd.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, end);
        _argIndex = 2;
        // reason is the only nullable argument here; end and id are always bound as values.
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, reason);
        }
        _argIndex = 3;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfEnd.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores the session's tuning state. Note the mapping to columns: vfo goes to rfHz, rf to
  // selectedRfHz, tone to selectedToneHz, and utc to frequencyUtcMs.
  @Override
  public Object frequency(final String id, final Long vfo, final Long rf, final Integer tone,
      final String mapping, final Long calibration, final long utc,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfFrequency.acquire();
        // Indices follow the SET list: 1 rfHz, 2 selectedRfHz, 3 selectedToneHz, 4 mapping, 5
        // calibration, 6 frequencyUtcMs, 7 the id in WHERE.
        int _argIndex = 1;
        if (vfo == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, vfo);
        }
        _argIndex = 2;
        if (rf == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, rf);
        }
        _argIndex = 3;
        if (tone == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, tone);
        }
        _argIndex = 4;
        _stmt.bindString(_argIndex, mapping);
        _argIndex = 5;
        if (calibration == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, calibration);
        }
        _argIndex = 6;
        _stmt.bindLong(_argIndex, utc);
        _argIndex = 7;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfFrequency.release(_stmt);
        }
      }
    }, $completion);
  }

  // Takes no arguments and affects every session still open, closing each one at its last segment
  // time or its start time.
  @Override
  public Object closeInterruptedSessions(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCloseInterruptedSessions.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCloseInterruptedSessions.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes a session row only if it has already ended. The filter sits in the SQL, so no read is
  // needed first.
  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Upserts one callsign. If a row with the same sessionId, channelId and value exists, its utcMs
  // and confirmed are overwritten with this row's values; otherwise the row is inserted.
  @Override
  public Object confirm(final DetectedCallsign row, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfDetectedCallsign.upsert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Creates a macro or replaces the name, stage and body of the one with the same profile and id.
  // An UPDATE keeps the row's rowid, so an edited macro keeps its place in macros.
  @Override
  public Object saveMacro(final MacroRow row, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfMacroRow.upsert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a Flow of every session matching needle, newest start first. Each session is paired
  // with one callsign: confirmed ones win, then the latest utcMs, and it is null when the session
  // has none.
  @Override
  public Flow<List<SessionSummary>> history(final String needle) {
    // An empty needle matches all sessions. Otherwise a session matches when needle occurs in
    // upper-cased source and route, in any callsign value as stored, or in a channel's segment
    // texts joined in sequence order. Example: segments 'CQ D' and 'E ABC' on one channel join to
    // 'CQ DE ABC', so 'DE ABC' matches across the split. Upper-casing applies to the stored text
    // only; needle is compared as given.
    final String _sql = "\n"
            + "        SELECT s.*, (SELECT value FROM detected_callsigns c WHERE c.sessionId = s.id\n"
            + "            ORDER BY confirmed DESC, utcMs DESC LIMIT 1) AS callsign\n"
            + "        FROM rx_sessions s\n"
            + "        WHERE (? = '' OR instr(upper(s.source || ' ' || s.route), ?) > 0\n"
            + "            OR EXISTS (SELECT 1 FROM detected_callsigns c WHERE c.sessionId = s.id AND instr(c.value, ?) > 0)\n"
            + "            OR EXISTS (SELECT 1 FROM\n"
            + "                (SELECT channelId, text FROM decoded_segments WHERE sessionId = s.id ORDER BY sequence)\n"
            + "                GROUP BY channelId HAVING instr(upper(group_concat(text, '')), ?) > 0))\n"
            + "        ORDER BY s.startUtcMs DESC\n"
            + "    ";
    // The four placeholders all take the same needle.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, needle);
    _argIndex = 2;
    _statement.bindString(_argIndex, needle);
    _argIndex = 3;
    _statement.bindString(_argIndex, needle);
    _argIndex = 4;
    _statement.bindString(_argIndex, needle);
    // false means the query runs without a transaction. Any write to one of the three listed
    // tables makes the Flow re-run the callable.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"detected_callsigns",
        "rx_sessions",
        "decoded_segments"}, new Callable<List<SessionSummary>>() {
      @Override
      @NonNull
      public List<SessionSummary> call() throws Exception {
        // Each emission reads a fresh cursor from the same bound statement; the statement itself
        // is reused across emissions.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name because s.* plus the callsign alias give no fixed positions.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartUtcMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startUtcMs");
          final int _cursorIndexOfEndUtcMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endUtcMs");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "route");
          final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
          final int _cursorIndexOfChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "channels");
          final int _cursorIndexOfRfHz = CursorUtil.getColumnIndexOrThrow(_cursor, "rfHz");
          final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
          final int _cursorIndexOfEndReason = CursorUtil.getColumnIndexOrThrow(_cursor, "endReason");
          final int _cursorIndexOfSelectedRfHz = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedRfHz");
          final int _cursorIndexOfSelectedToneHz = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedToneHz");
          final int _cursorIndexOfMapping = CursorUtil.getColumnIndexOrThrow(_cursor, "mapping");
          final int _cursorIndexOfCalibration = CursorUtil.getColumnIndexOrThrow(_cursor, "calibration");
          final int _cursorIndexOfFrequencyUtcMs = CursorUtil.getColumnIndexOrThrow(_cursor, "frequencyUtcMs");
          final int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "callsign");
          // An empty match yields an empty list, never null.
          final List<SessionSummary> _result = new ArrayList<SessionSummary>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpCallsign;
            // callsign comes from a LIMIT 1 subquery, so it is NULL for a session with no detected
            // callsigns.
            if (_cursor.isNull(_cursorIndexOfCallsign)) {
              _tmpCallsign = null;
            } else {
              _tmpCallsign = _cursor.getString(_cursorIndexOfCallsign);
            }
            final RxSession _tmpSession;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStartUtcMs;
            _tmpStartUtcMs = _cursor.getLong(_cursorIndexOfStartUtcMs);
            final Long _tmpEndUtcMs;
            if (_cursor.isNull(_cursorIndexOfEndUtcMs)) {
              _tmpEndUtcMs = null;
            } else {
              _tmpEndUtcMs = _cursor.getLong(_cursorIndexOfEndUtcMs);
            }
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpRoute;
            _tmpRoute = _cursor.getString(_cursorIndexOfRoute);
            final int _tmpRate;
            _tmpRate = _cursor.getInt(_cursorIndexOfRate);
            final int _tmpChannels;
            _tmpChannels = _cursor.getInt(_cursorIndexOfChannels);
            final Long _tmpRfHz;
            if (_cursor.isNull(_cursorIndexOfRfHz)) {
              _tmpRfHz = null;
            } else {
              _tmpRfHz = _cursor.getLong(_cursorIndexOfRfHz);
            }
            final String _tmpPreview;
            _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
            final String _tmpEndReason;
            if (_cursor.isNull(_cursorIndexOfEndReason)) {
              _tmpEndReason = null;
            } else {
              _tmpEndReason = _cursor.getString(_cursorIndexOfEndReason);
            }
            final Long _tmpSelectedRfHz;
            if (_cursor.isNull(_cursorIndexOfSelectedRfHz)) {
              _tmpSelectedRfHz = null;
            } else {
              _tmpSelectedRfHz = _cursor.getLong(_cursorIndexOfSelectedRfHz);
            }
            final Integer _tmpSelectedToneHz;
            if (_cursor.isNull(_cursorIndexOfSelectedToneHz)) {
              _tmpSelectedToneHz = null;
            } else {
              _tmpSelectedToneHz = _cursor.getInt(_cursorIndexOfSelectedToneHz);
            }
            final String _tmpMapping;
            if (_cursor.isNull(_cursorIndexOfMapping)) {
              _tmpMapping = null;
            } else {
              _tmpMapping = _cursor.getString(_cursorIndexOfMapping);
            }
            final Long _tmpCalibration;
            if (_cursor.isNull(_cursorIndexOfCalibration)) {
              _tmpCalibration = null;
            } else {
              _tmpCalibration = _cursor.getLong(_cursorIndexOfCalibration);
            }
            final Long _tmpFrequencyUtcMs;
            if (_cursor.isNull(_cursorIndexOfFrequencyUtcMs)) {
              _tmpFrequencyUtcMs = null;
            } else {
              _tmpFrequencyUtcMs = _cursor.getLong(_cursorIndexOfFrequencyUtcMs);
            }
            // Constructor argument order must follow RxSession's fields; this matches the insert's
            // column order.
            _tmpSession = new RxSession(_tmpId,_tmpStartUtcMs,_tmpEndUtcMs,_tmpSource,_tmpRoute,_tmpRate,_tmpChannels,_tmpRfHz,_tmpPreview,_tmpEndReason,_tmpSelectedRfHz,_tmpSelectedToneHz,_tmpMapping,_tmpCalibration,_tmpFrequencyUtcMs);
            final SessionSummary _item;
            _item = new SessionSummary(_tmpSession,_tmpCallsign);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is returned only when this callable is finalized, so the bound statement
      // lives as long as the Flow.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of one session with all its segments and callsigns, or null when no session has
  // this id.
  @Override
  public Flow<SessionDetails> details(final String id) {
    final String _sql = "SELECT * FROM rx_sessions WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // true runs each emission in a transaction, so the session row and both child lists come from
    // one consistent database state.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"decoded_segments",
        "detected_callsigns",
        "rx_sessions"}, new Callable<SessionDetails>() {
      @Override
      @Nullable
      public SessionDetails call() throws Exception {
        __db.beginTransaction();
        try {
          // The id filter matches at most one row if id is unique, but the code handles any number
          // of rows.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfStartUtcMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startUtcMs");
            final int _cursorIndexOfEndUtcMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endUtcMs");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "route");
            final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
            final int _cursorIndexOfChannels = CursorUtil.getColumnIndexOrThrow(_cursor, "channels");
            final int _cursorIndexOfRfHz = CursorUtil.getColumnIndexOrThrow(_cursor, "rfHz");
            final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
            final int _cursorIndexOfEndReason = CursorUtil.getColumnIndexOrThrow(_cursor, "endReason");
            final int _cursorIndexOfSelectedRfHz = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedRfHz");
            final int _cursorIndexOfSelectedToneHz = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedToneHz");
            final int _cursorIndexOfMapping = CursorUtil.getColumnIndexOrThrow(_cursor, "mapping");
            final int _cursorIndexOfCalibration = CursorUtil.getColumnIndexOrThrow(_cursor, "calibration");
            final int _cursorIndexOfFrequencyUtcMs = CursorUtil.getColumnIndexOrThrow(_cursor, "frequencyUtcMs");
            // Session id to child list. Every key is seeded with an empty list first, so a session
            // without segments or callsigns gets an empty list, not null.
            final ArrayMap<String, ArrayList<DecodedSegment>> _collectionSegments = new ArrayMap<String, ArrayList<DecodedSegment>>();
            final ArrayMap<String, ArrayList<DetectedCallsign>> _collectionCallsigns = new ArrayMap<String, ArrayList<DetectedCallsign>>();
            while (_cursor.moveToNext()) {
              final String _tmpKey;
              _tmpKey = _cursor.getString(_cursorIndexOfId);
              // containsKey skips a repeated id, so a key is created once however many rows carry
              // it.
              if (!_collectionSegments.containsKey(_tmpKey)) {
                _collectionSegments.put(_tmpKey, new ArrayList<DecodedSegment>());
              }
              final String _tmpKey_1;
              _tmpKey_1 = _cursor.getString(_cursorIndexOfId);
              if (!_collectionCallsigns.containsKey(_tmpKey_1)) {
                _collectionCallsigns.put(_tmpKey_1, new ArrayList<DetectedCallsign>());
              }
            }
            // The first pass only collected keys. Rewinding lets moveToFirst below read the
            // session row again.
            _cursor.moveToPosition(-1);
            // Both loaders append into the seeded lists in place. They must run before the lists
            // are read below.
            __fetchRelationshipdecodedSegmentsAscomAldavoDataDecodedSegment(_collectionSegments);
            __fetchRelationshipdetectedCallsignsAscomAldavoDataDetectedCallsign(_collectionCallsigns);
            final SessionDetails _result;
            // Only the first row becomes the result; no row means null.
            if (_cursor.moveToFirst()) {
              final RxSession _tmpSession;
              final String _tmpId;
              _tmpId = _cursor.getString(_cursorIndexOfId);
              final long _tmpStartUtcMs;
              _tmpStartUtcMs = _cursor.getLong(_cursorIndexOfStartUtcMs);
              final Long _tmpEndUtcMs;
              if (_cursor.isNull(_cursorIndexOfEndUtcMs)) {
                _tmpEndUtcMs = null;
              } else {
                _tmpEndUtcMs = _cursor.getLong(_cursorIndexOfEndUtcMs);
              }
              final String _tmpSource;
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
              final String _tmpRoute;
              _tmpRoute = _cursor.getString(_cursorIndexOfRoute);
              final int _tmpRate;
              _tmpRate = _cursor.getInt(_cursorIndexOfRate);
              final int _tmpChannels;
              _tmpChannels = _cursor.getInt(_cursorIndexOfChannels);
              final Long _tmpRfHz;
              if (_cursor.isNull(_cursorIndexOfRfHz)) {
                _tmpRfHz = null;
              } else {
                _tmpRfHz = _cursor.getLong(_cursorIndexOfRfHz);
              }
              final String _tmpPreview;
              _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
              final String _tmpEndReason;
              if (_cursor.isNull(_cursorIndexOfEndReason)) {
                _tmpEndReason = null;
              } else {
                _tmpEndReason = _cursor.getString(_cursorIndexOfEndReason);
              }
              final Long _tmpSelectedRfHz;
              if (_cursor.isNull(_cursorIndexOfSelectedRfHz)) {
                _tmpSelectedRfHz = null;
              } else {
                _tmpSelectedRfHz = _cursor.getLong(_cursorIndexOfSelectedRfHz);
              }
              final Integer _tmpSelectedToneHz;
              if (_cursor.isNull(_cursorIndexOfSelectedToneHz)) {
                _tmpSelectedToneHz = null;
              } else {
                _tmpSelectedToneHz = _cursor.getInt(_cursorIndexOfSelectedToneHz);
              }
              final String _tmpMapping;
              if (_cursor.isNull(_cursorIndexOfMapping)) {
                _tmpMapping = null;
              } else {
                _tmpMapping = _cursor.getString(_cursorIndexOfMapping);
              }
              final Long _tmpCalibration;
              if (_cursor.isNull(_cursorIndexOfCalibration)) {
                _tmpCalibration = null;
              } else {
                _tmpCalibration = _cursor.getLong(_cursorIndexOfCalibration);
              }
              final Long _tmpFrequencyUtcMs;
              if (_cursor.isNull(_cursorIndexOfFrequencyUtcMs)) {
                _tmpFrequencyUtcMs = null;
              } else {
                _tmpFrequencyUtcMs = _cursor.getLong(_cursorIndexOfFrequencyUtcMs);
              }
              _tmpSession = new RxSession(_tmpId,_tmpStartUtcMs,_tmpEndUtcMs,_tmpSource,_tmpRoute,_tmpRate,_tmpChannels,_tmpRfHz,_tmpPreview,_tmpEndReason,_tmpSelectedRfHz,_tmpSelectedToneHz,_tmpMapping,_tmpCalibration,_tmpFrequencyUtcMs);
              final ArrayList<DecodedSegment> _tmpSegmentsCollection;
              final String _tmpKey_2;
              _tmpKey_2 = _cursor.getString(_cursorIndexOfId);
              // The list is the one the loader filled, looked up by the same id string.
              _tmpSegmentsCollection = _collectionSegments.get(_tmpKey_2);
              final ArrayList<DetectedCallsign> _tmpCallsignsCollection;
              final String _tmpKey_3;
              _tmpKey_3 = _cursor.getString(_cursorIndexOfId);
              _tmpCallsignsCollection = _collectionCallsigns.get(_tmpKey_3);
              _result = new SessionDetails(_tmpSession,_tmpSegmentsCollection,_tmpCallsignsCollection);
            } else {
              _result = null;
            }
            // Marks the read transaction successful so endTransaction commits rather than rolls
            // back; the read writes nothing.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of one profile's macros in rowid order, which is insertion order for new rows.
  // It re-queries whenever custom_macros changes.
  @Override
  public Flow<List<MacroRow>> macros(final String profile) {
    final String _sql = "SELECT * FROM custom_macros WHERE profile = ? ORDER BY rowid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, profile);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"custom_macros"}, new Callable<List<MacroRow>>() {
      @Override
      @NonNull
      public List<MacroRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "profile");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          // An unknown profile yields an empty list.
          final List<MacroRow> _result = new ArrayList<MacroRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MacroRow _item;
            final String _tmpProfile;
            _tmpProfile = _cursor.getString(_cursorIndexOfProfile);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpStage;
            _tmpStage = _cursor.getString(_cursorIndexOfStage);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            _item = new MacroRow(_tmpProfile,_tmpId,_tmpName,_tmpStage,_tmpBody);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // This DAO uses no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Appends each decoded_segments row to the list of its sessionId in _map. Empty input returns
  // without a query. More keys than Room's bind-parameter limit are split by RelationUtil into
  // smaller maps, and each one recurses here. Otherwise it makes a single IN query with one
  // placeholder per key.
  private void __fetchRelationshipdecodedSegmentsAscomAldavoDataDecodedSegment(
      @NonNull final ArrayMap<String, ArrayList<DecodedSegment>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipdecodedSegmentsAscomAldavoDataDecodedSegment(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Explicit column list: the reads below take columns by fixed position 0 to 13 in this order,
    // so list and indexes must change together.
    _stringBuilder.append("SELECT `sessionId`,`sequence`,`channel`,`text`,`rawMorse`,`utcMs`,`sampleTime`,`toneHz`,`bandwidth`,`wpm`,`channelId`,`engine`,`startSample`,`revision` FROM `decoded_segments` WHERE `sessionId` IN (");
    final int _inputSize = __mapKeySet.size();
    // Adds one comma-separated placeholder per key. Example: three session ids give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set order starting at 1, matching the placeholders.
    for (String _item : __mapKeySet) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key column is found by name. If it is absent the lists stay as seeded, empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "sessionId");
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // A row whose sessionId is not a key in _map is skipped.
        final ArrayList<DecodedSegment> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final DecodedSegment _item_1;
          final String _tmpSessionId;
          _tmpSessionId = _cursor.getString(0);
          final long _tmpSequence;
          _tmpSequence = _cursor.getLong(1);
          final int _tmpChannel;
          _tmpChannel = _cursor.getInt(2);
          final String _tmpText;
          _tmpText = _cursor.getString(3);
          final String _tmpRawMorse;
          _tmpRawMorse = _cursor.getString(4);
          final long _tmpUtcMs;
          _tmpUtcMs = _cursor.getLong(5);
          final long _tmpSampleTime;
          _tmpSampleTime = _cursor.getLong(6);
          final Integer _tmpToneHz;
          // toneHz, wpm and startSample are nullable and become null here; the other columns are
          // read as primitives.
          if (_cursor.isNull(7)) {
            _tmpToneHz = null;
          } else {
            _tmpToneHz = _cursor.getInt(7);
          }
          final int _tmpBandwidth;
          _tmpBandwidth = _cursor.getInt(8);
          final Integer _tmpWpm;
          if (_cursor.isNull(9)) {
            _tmpWpm = null;
          } else {
            _tmpWpm = _cursor.getInt(9);
          }
          final long _tmpChannelId;
          _tmpChannelId = _cursor.getLong(10);
          final String _tmpEngine;
          _tmpEngine = _cursor.getString(11);
          final Long _tmpStartSample;
          if (_cursor.isNull(12)) {
            _tmpStartSample = null;
          } else {
            _tmpStartSample = _cursor.getLong(12);
          }
          final long _tmpRevision;
          _tmpRevision = _cursor.getLong(13);
          // Rows are appended in cursor order. The query has no ORDER BY, so callers needing
          // sequence order must sort.
          _item_1 = new DecodedSegment(_tmpSessionId,_tmpSequence,_tmpChannel,_tmpText,_tmpRawMorse,_tmpUtcMs,_tmpSampleTime,_tmpToneHz,_tmpBandwidth,_tmpWpm,_tmpChannelId,_tmpEngine,_tmpStartSample,_tmpRevision);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Same batching as the segment loader, for detected_callsigns. Empty input returns early, too
  // many keys are chunked and recursed, and otherwise one IN query fills the seeded lists.
  private void __fetchRelationshipdetectedCallsignsAscomAldavoDataDetectedCallsign(
      @NonNull final ArrayMap<String, ArrayList<DetectedCallsign>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      RelationUtil.recursiveFetchArrayMap(_map, true, (map) -> {
        __fetchRelationshipdetectedCallsignsAscomAldavoDataDetectedCallsign(map);
        return Unit.INSTANCE;
      });
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Five columns read by position 0 to 4 below, in this order.
    _stringBuilder.append("SELECT `sessionId`,`value`,`utcMs`,`confirmed`,`channelId` FROM `detected_callsigns` WHERE `sessionId` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      _stmt.bindString(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "sessionId");
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // Rows for sessions not in _map are ignored.
        final ArrayList<DetectedCallsign> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final DetectedCallsign _item_1;
          final String _tmpSessionId;
          _tmpSessionId = _cursor.getString(0);
          final String _tmpValue;
          _tmpValue = _cursor.getString(1);
          final long _tmpUtcMs;
          _tmpUtcMs = _cursor.getLong(2);
          final boolean _tmpConfirmed;
          final int _tmp;
          _tmp = _cursor.getInt(3);
          // Any nonzero stored value reads as confirmed, matching the 0 or 1 written on insert.
          _tmpConfirmed = _tmp != 0;
          final long _tmpChannelId;
          _tmpChannelId = _cursor.getLong(4);
          _item_1 = new DetectedCallsign(_tmpSessionId,_tmpValue,_tmpUtcMs,_tmpConfirmed,_tmpChannelId);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
