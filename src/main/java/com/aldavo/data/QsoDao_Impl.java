/*
 * Reads and writes two SQLite tables through Room: qso_sessions holds one row per session, written
 * whole by save, and qso_events holds event rows keyed by id and grouped by sessionId, which this
 * class only inserts. The writes (add, recoverInterrupted and save) run inside a transaction
 * through CoroutinesRoom.execute and suspend the caller through the passed Continuation. The
 * one-shot reads do the same without a transaction, with a CancellationSignal so a cancelled
 * coroutine can stop the query. The two list reads, sessions and events, return Flows that re-run
 * their query whenever Room sees a write to the named table, so add, save and recoverInterrupted
 * all push fresh lists to observers. Every entity read maps cursor columns by name into QsoRow or
 * QsoEvent, turning SQL NULL into null only for the optional fields.
 */
package com.aldavo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Every member is final and built once in the constructor; per-call state such as cursors and
 * query statements lives in locals of each method.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class QsoDao_Impl implements QsoDao {
  // Database that every adapter, statement and query here runs against; its beginTransaction and
  // endTransaction calls bracket each write below.
  private final RoomDatabase __db;

  // Inserts one event row with INSERT OR IGNORE, so adding an event whose id is already stored
  // leaves the stored row untouched and raises no error.
  private final EntityInsertionAdapter<QsoEvent> __insertionAdapterOfQsoEvent;

  // One compiled statement reused across recoverInterrupted calls; each acquire must be paired
  // with a release, which recoverInterrupted does in an outer finally block.
  private final SharedSQLiteStatement __preparedStmtOfRecoverInterrupted;

  // Writes a whole session row: it tries the INSERT adapter first and, when that hits a uniqueness
  // conflict, runs the UPDATE adapter keyed by id instead.
  private final EntityUpsertionAdapter<QsoRow> __upsertionAdapterOfQsoRow;

  // Builds the three write helpers up front and touches no tables here. Each helper binds values
  // by position, so the placeholder order in each SQL string must match its bind indices exactly.
  public QsoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter subclass; Room calls createQuery once to compile the statement and bind
    // for each entity inserted.
    this.__insertionAdapterOfQsoEvent = new EntityInsertionAdapter<QsoEvent>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Ten placeholders in the same order as the bind calls below: id is index 1 and detail is
        // index 10.
        return "INSERT OR IGNORE INTO `qso_events` (`id`,`sessionId`,`attempt`,`kind`,`utcMs`,`text`,`wpm`,`completed`,`total`,`detail`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one event per insert; the index of each value must stay in step with the column list
      // above.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QsoEvent entity) {
        // id, sessionId, kind, utcMs and text are bound without a null check. The optional fields
        // below bind SQL NULL when absent, so the events query can map them back to null.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getSessionId());
        // attempt may be null. recoverInterrupted builds a result id from this column, as attempt
        // followed by ':result', for Confirmed events.
        if (entity.getAttempt() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAttempt());
        }
        statement.bindString(4, entity.getKind());
        // utcMs is a primitive long; recovered result rows get the caller's now in this column.
        statement.bindLong(5, entity.getUtcMs());
        statement.bindString(6, entity.getText());
        // wpm, completed and total are boxed Integers bound as longs. recoverInterrupted copies
        // wpm and total from the Confirmed row into the result it adds and leaves completed NULL.
        if (entity.getWpm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getWpm());
        }
        if (entity.getCompleted() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCompleted());
        }
        if (entity.getTotal() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getTotal());
        }
        if (entity.getDetail() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getDetail());
        }
      }
    };
    // Shared statement with a single placeholder, bound by recoverInterrupted to the time that
    // becomes utcMs of each added row.
    this.__preparedStmtOfRecoverInterrupted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Adds an 'Unknown' result event for every confirmed attempt that never got a result.
        final String _query = "\n"
                + "        INSERT OR IGNORE INTO qso_events (id, sessionId, attempt, kind, utcMs, text, wpm, completed, total, detail)\n"
                + "        SELECT attempt || ':result', sessionId, attempt, 'Unknown', ?, '', wpm, NULL, total, 'Процесс был прерван'\n"
                + "        FROM qso_events s WHERE s.kind = 'Confirmed' AND NOT EXISTS (\n"
                + "            SELECT 1 FROM qso_events e WHERE e.id = s.attempt || ':result')\n"
                + "    ";
        // Each Confirmed row s yields a candidate with id s.attempt plus ':result', so attempt
        // 'a7' gives 'a7:result'. NOT EXISTS drops candidates whose result row is already stored,
        // so a second run right after the first adds nothing. The inserted row keeps sessionId,
        // attempt, wpm and total from s, with an empty text, a NULL completed and a fixed detail
        // message.
        return _query;
      }
    };
    // Upsert pairs an insert adapter with an update adapter. The plain INSERT has no OR clause,
    // which lets a uniqueness conflict surface so the update path can take over.
    this.__upsertionAdapterOfQsoRow = new EntityUpsertionAdapter<QsoRow>(new EntityInsertionAdapter<QsoRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty placeholders, mapped to bind indices 1 to 20 in column order from id to queue.
        return "INSERT INTO `qso_sessions` (`id`,`started`,`updated`,`callsign`,`myCall`,`rxSessionId`,`lastRx`,`vfoHz`,`signalRfHz`,`toneHz`,`mode`,`mapping`,`calibration`,`rstRx`,`rstTx`,`profile`,`stage`,`status`,`values`,`queue`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one session row for the insert attempt; the update adapter further down repeats the
      // same twenty bindings.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QsoRow entity) {
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getStarted());
        statement.bindLong(3, entity.getUpdated());
        statement.bindString(4, entity.getCallsign());
        statement.bindString(5, entity.getMyCall());
        // Only rxSessionId, vfoHz, signalRfHz, toneHz, mode and calibration are null-checked and
        // bind NULL when absent; every other column is bound directly.
        if (entity.getRxSessionId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRxSessionId());
        }
        statement.bindString(7, entity.getLastRx());
        if (entity.getVfoHz() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getVfoHz());
        }
        if (entity.getSignalRfHz() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSignalRfHz());
        }
        // toneHz is bound as a long here but read back with getInt into an Integer by every
        // session query below.
        if (entity.getToneHz() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getToneHz());
        }
        if (entity.getMode() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMode());
        }
        statement.bindString(12, entity.getMapping());
        if (entity.getCalibration() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getCalibration());
        }
        statement.bindString(14, entity.getRstRx());
        statement.bindString(15, entity.getRstTx());
        statement.bindString(16, entity.getProfile());
        statement.bindString(17, entity.getStage());
        statement.bindString(18, entity.getStatus());
        statement.bindString(19, entity.getValues());
        statement.bindString(20, entity.getQueue());
      }
    }, new EntityDeletionOrUpdateAdapter<QsoRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // SET rewrites all twenty columns, id included. The WHERE clause adds a twenty-first
        // placeholder, so the row's id is bound twice.
        return "UPDATE `qso_sessions` SET `id` = ?,`started` = ?,`updated` = ?,`callsign` = ?,`myCall` = ?,`rxSessionId` = ?,`lastRx` = ?,`vfoHz` = ?,`signalRfHz` = ?,`toneHz` = ?,`mode` = ?,`mapping` = ?,`calibration` = ?,`rstRx` = ?,`rstTx` = ?,`profile` = ?,`stage` = ?,`status` = ?,`values` = ?,`queue` = ? WHERE `id` = ?";
      }

      // Runs only when the insert above fails on a uniqueness conflict, with the same entity.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QsoRow entity) {
        // Indices 1 to 20 repeat the insert binding exactly; only index 21 is new.
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getStarted());
        statement.bindLong(3, entity.getUpdated());
        statement.bindString(4, entity.getCallsign());
        statement.bindString(5, entity.getMyCall());
        if (entity.getRxSessionId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRxSessionId());
        }
        statement.bindString(7, entity.getLastRx());
        if (entity.getVfoHz() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getVfoHz());
        }
        if (entity.getSignalRfHz() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSignalRfHz());
        }
        if (entity.getToneHz() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getToneHz());
        }
        if (entity.getMode() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMode());
        }
        statement.bindString(12, entity.getMapping());
        if (entity.getCalibration() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getCalibration());
        }
        statement.bindString(14, entity.getRstRx());
        statement.bindString(15, entity.getRstTx());
        statement.bindString(16, entity.getProfile());
        statement.bindString(17, entity.getStage());
        statement.bindString(18, entity.getStatus());
        statement.bindString(19, entity.getValues());
        statement.bindString(20, entity.getQueue());
        // Binding the same id in SET and WHERE makes the update target this row and leave its id
        // unchanged; an id with no stored row updates nothing.
        statement.bindString(21, entity.getId());
      }
    });
  }

  // Suspends until the event is written; the true flag tells Room the work runs inside a
  // transaction. An event whose id is already stored is dropped by OR IGNORE, and the call still
  // completes normally.
  @Override
  public Object add(final QsoEvent event, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the write back, so observers of events see no change.
        __db.beginTransaction();
        try {
          __insertionAdapterOfQsoEvent.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // now becomes utcMs of every row added by one call, so all recovered results share a timestamp:
  // two open attempts recovered at now = 1000 both get utcMs 1000. A repeat call adds nothing for
  // them, because NOT EXISTS then finds their result rows.
  @Override
  public Object recoverInterrupted(final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquire comes before binding; since the statement is shared, it is bound fresh on each
        // call and returned in the outer finally even when the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverInterrupted.acquire();
        int _argIndex = 1;
        // The only placeholder is the utcMs value in the SELECT list of the shared query.
        _stmt.bindLong(_argIndex, now);
        try {
          __db.beginTransaction();
          try {
            // Runs the whole INSERT ... SELECT as one statement. Its return value, a rowid, is not
            // used, so the caller gets Unit whether zero or many rows were added.
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            // The transaction is nested inside the acquire and release block, so the statement is
            // released only after the transaction has ended.
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRecoverInterrupted.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes the whole row: a new id is inserted, and for an id already stored, all twenty columns
  // are overwritten with the values in row. The qso_sessions Flow from sessions re-emits
  // afterwards.
  @Override
  public Object save(final QsoRow row, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // upsert switches to the update statement only on a uniqueness conflict; any other
          // failure propagates out of call, and the finally block rolls the transaction back.
          __upsertionAdapterOfQsoRow.upsert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a Flow instead of suspending. Room re-runs call whenever qso_sessions is written, save
  // included, and emits at most 200 sessions ordered by updated, newest first; rows with equal
  // updated values have no defined order between them.
  @Override
  public Flow<List<QsoRow>> sessions() {
    final String _sql = "SELECT * FROM qso_sessions ORDER BY updated DESC LIMIT 200";
    // Zero arguments. The statement is kept for the Flow's whole lifetime because each emission
    // re-runs it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means each run is not wrapped in a transaction; the table name array is what Room
    // watches to decide when to re-run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"qso_sessions"}, new Callable<List<QsoRow>>() {
      @Override
      @NonNull
      public List<QsoRow> call() throws Exception {
        // The cursor is closed after each run in the finally block, but the statement stays
        // acquired for the next re-run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, before the loop;
          // getColumnIndexOrThrow fails the run if any of the twenty columns is absent from the
          // result.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "started");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "callsign");
          final int _cursorIndexOfMyCall = CursorUtil.getColumnIndexOrThrow(_cursor, "myCall");
          final int _cursorIndexOfRxSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "rxSessionId");
          final int _cursorIndexOfLastRx = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRx");
          final int _cursorIndexOfVfoHz = CursorUtil.getColumnIndexOrThrow(_cursor, "vfoHz");
          final int _cursorIndexOfSignalRfHz = CursorUtil.getColumnIndexOrThrow(_cursor, "signalRfHz");
          final int _cursorIndexOfToneHz = CursorUtil.getColumnIndexOrThrow(_cursor, "toneHz");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfMapping = CursorUtil.getColumnIndexOrThrow(_cursor, "mapping");
          final int _cursorIndexOfCalibration = CursorUtil.getColumnIndexOrThrow(_cursor, "calibration");
          final int _cursorIndexOfRstRx = CursorUtil.getColumnIndexOrThrow(_cursor, "rstRx");
          final int _cursorIndexOfRstTx = CursorUtil.getColumnIndexOrThrow(_cursor, "rstTx");
          final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "profile");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfValues = CursorUtil.getColumnIndexOrThrow(_cursor, "values");
          final int _cursorIndexOfQueue = CursorUtil.getColumnIndexOrThrow(_cursor, "queue");
          // Presized to the row count, which the LIMIT caps at 200.
          final List<QsoRow> _result = new ArrayList<QsoRow>(_cursor.getCount());
          // Rows arrive already sorted by the query, so list order is updated descending with no
          // sorting in Java.
          while (_cursor.moveToNext()) {
            final QsoRow _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStarted;
            _tmpStarted = _cursor.getLong(_cursorIndexOfStarted);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpCallsign;
            _tmpCallsign = _cursor.getString(_cursorIndexOfCallsign);
            final String _tmpMyCall;
            _tmpMyCall = _cursor.getString(_cursorIndexOfMyCall);
            final String _tmpRxSessionId;
            // isNull guards turn SQL NULL into null for the six optional columns; the other
            // columns are read directly with getString or getLong.
            if (_cursor.isNull(_cursorIndexOfRxSessionId)) {
              _tmpRxSessionId = null;
            } else {
              _tmpRxSessionId = _cursor.getString(_cursorIndexOfRxSessionId);
            }
            final String _tmpLastRx;
            _tmpLastRx = _cursor.getString(_cursorIndexOfLastRx);
            final Long _tmpVfoHz;
            if (_cursor.isNull(_cursorIndexOfVfoHz)) {
              _tmpVfoHz = null;
            } else {
              _tmpVfoHz = _cursor.getLong(_cursorIndexOfVfoHz);
            }
            final Long _tmpSignalRfHz;
            if (_cursor.isNull(_cursorIndexOfSignalRfHz)) {
              _tmpSignalRfHz = null;
            } else {
              _tmpSignalRfHz = _cursor.getLong(_cursorIndexOfSignalRfHz);
            }
            final Integer _tmpToneHz;
            if (_cursor.isNull(_cursorIndexOfToneHz)) {
              _tmpToneHz = null;
            } else {
              _tmpToneHz = _cursor.getInt(_cursorIndexOfToneHz);
            }
            final String _tmpMode;
            if (_cursor.isNull(_cursorIndexOfMode)) {
              _tmpMode = null;
            } else {
              _tmpMode = _cursor.getString(_cursorIndexOfMode);
            }
            final String _tmpMapping;
            _tmpMapping = _cursor.getString(_cursorIndexOfMapping);
            final Long _tmpCalibration;
            if (_cursor.isNull(_cursorIndexOfCalibration)) {
              _tmpCalibration = null;
            } else {
              _tmpCalibration = _cursor.getLong(_cursorIndexOfCalibration);
            }
            final String _tmpRstRx;
            _tmpRstRx = _cursor.getString(_cursorIndexOfRstRx);
            final String _tmpRstTx;
            _tmpRstTx = _cursor.getString(_cursorIndexOfRstTx);
            final String _tmpProfile;
            _tmpProfile = _cursor.getString(_cursorIndexOfProfile);
            final String _tmpStage;
            _tmpStage = _cursor.getString(_cursorIndexOfStage);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpValues;
            _tmpValues = _cursor.getString(_cursorIndexOfValues);
            final String _tmpQueue;
            _tmpQueue = _cursor.getString(_cursorIndexOfQueue);
            // Constructor arguments follow column order, matching the binding order the write
            // adapters use for the same row.
            _item = new QsoRow(_tmpId,_tmpStarted,_tmpUpdated,_tmpCallsign,_tmpMyCall,_tmpRxSessionId,_tmpLastRx,_tmpVfoHz,_tmpSignalRfHz,_tmpToneHz,_tmpMode,_tmpMapping,_tmpCalibration,_tmpRstRx,_tmpRstTx,_tmpProfile,_tmpStage,_tmpStatus,_tmpValues,_tmpQueue);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only when the callable is garbage-collected, since the Flow may run it many times
      // over its life.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the most recently updated session whose status is 'InProgress', or null if there is
  // none; when several are InProgress, only the one with the largest updated value comes back.
  @Override
  public Object active(final Continuation<? super QsoRow> $completion) {
    final String _sql = "SELECT * FROM qso_sessions WHERE status = 'InProgress' ORDER BY updated DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Single-shot read: false means no transaction, and the caller resumes with whatever call
    // returns, null included.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<QsoRow>() {
      @Override
      @Nullable
      public QsoRow call() throws Exception {
        // Runs once per invocation; unlike the Flow reads, nothing re-runs this query after a
        // write.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "started");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "callsign");
          final int _cursorIndexOfMyCall = CursorUtil.getColumnIndexOrThrow(_cursor, "myCall");
          final int _cursorIndexOfRxSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "rxSessionId");
          final int _cursorIndexOfLastRx = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRx");
          final int _cursorIndexOfVfoHz = CursorUtil.getColumnIndexOrThrow(_cursor, "vfoHz");
          final int _cursorIndexOfSignalRfHz = CursorUtil.getColumnIndexOrThrow(_cursor, "signalRfHz");
          final int _cursorIndexOfToneHz = CursorUtil.getColumnIndexOrThrow(_cursor, "toneHz");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfMapping = CursorUtil.getColumnIndexOrThrow(_cursor, "mapping");
          final int _cursorIndexOfCalibration = CursorUtil.getColumnIndexOrThrow(_cursor, "calibration");
          final int _cursorIndexOfRstRx = CursorUtil.getColumnIndexOrThrow(_cursor, "rstRx");
          final int _cursorIndexOfRstTx = CursorUtil.getColumnIndexOrThrow(_cursor, "rstTx");
          final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "profile");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfValues = CursorUtil.getColumnIndexOrThrow(_cursor, "values");
          final int _cursorIndexOfQueue = CursorUtil.getColumnIndexOrThrow(_cursor, "queue");
          final QsoRow _result;
          // moveToFirst is false on an empty result, which becomes the null return; LIMIT 1 means
          // at most one row is ever mapped.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStarted;
            _tmpStarted = _cursor.getLong(_cursorIndexOfStarted);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpCallsign;
            _tmpCallsign = _cursor.getString(_cursorIndexOfCallsign);
            final String _tmpMyCall;
            _tmpMyCall = _cursor.getString(_cursorIndexOfMyCall);
            final String _tmpRxSessionId;
            if (_cursor.isNull(_cursorIndexOfRxSessionId)) {
              _tmpRxSessionId = null;
            } else {
              _tmpRxSessionId = _cursor.getString(_cursorIndexOfRxSessionId);
            }
            final String _tmpLastRx;
            _tmpLastRx = _cursor.getString(_cursorIndexOfLastRx);
            final Long _tmpVfoHz;
            if (_cursor.isNull(_cursorIndexOfVfoHz)) {
              _tmpVfoHz = null;
            } else {
              _tmpVfoHz = _cursor.getLong(_cursorIndexOfVfoHz);
            }
            final Long _tmpSignalRfHz;
            if (_cursor.isNull(_cursorIndexOfSignalRfHz)) {
              _tmpSignalRfHz = null;
            } else {
              _tmpSignalRfHz = _cursor.getLong(_cursorIndexOfSignalRfHz);
            }
            final Integer _tmpToneHz;
            if (_cursor.isNull(_cursorIndexOfToneHz)) {
              _tmpToneHz = null;
            } else {
              _tmpToneHz = _cursor.getInt(_cursorIndexOfToneHz);
            }
            final String _tmpMode;
            if (_cursor.isNull(_cursorIndexOfMode)) {
              _tmpMode = null;
            } else {
              _tmpMode = _cursor.getString(_cursorIndexOfMode);
            }
            final String _tmpMapping;
            _tmpMapping = _cursor.getString(_cursorIndexOfMapping);
            final Long _tmpCalibration;
            if (_cursor.isNull(_cursorIndexOfCalibration)) {
              _tmpCalibration = null;
            } else {
              _tmpCalibration = _cursor.getLong(_cursorIndexOfCalibration);
            }
            final String _tmpRstRx;
            _tmpRstRx = _cursor.getString(_cursorIndexOfRstRx);
            final String _tmpRstTx;
            _tmpRstTx = _cursor.getString(_cursorIndexOfRstTx);
            final String _tmpProfile;
            _tmpProfile = _cursor.getString(_cursorIndexOfProfile);
            final String _tmpStage;
            _tmpStage = _cursor.getString(_cursorIndexOfStage);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpValues;
            _tmpValues = _cursor.getString(_cursorIndexOfValues);
            final String _tmpQueue;
            _tmpQueue = _cursor.getString(_cursorIndexOfQueue);
            _result = new QsoRow(_tmpId,_tmpStarted,_tmpUpdated,_tmpCallsign,_tmpMyCall,_tmpRxSessionId,_tmpLastRx,_tmpVfoHz,_tmpSignalRfHz,_tmpToneHz,_tmpMode,_tmpMapping,_tmpCalibration,_tmpRstRx,_tmpRstTx,_tmpProfile,_tmpStage,_tmpStatus,_tmpValues,_tmpQueue);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot query, so the statement is released right after the cursor is closed,
          // unlike the Flow reads that keep theirs.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same mapping as active without the status filter: returns the row with the largest updated
  // value whatever its status, or null when qso_sessions is empty.
  @Override
  public Object latest(final Continuation<? super QsoRow> $completion) {
    final String _sql = "SELECT * FROM qso_sessions ORDER BY updated DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same cancellation hookup as active: cancelling the coroutine aborts the query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<QsoRow>() {
      @Override
      @Nullable
      public QsoRow call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "started");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "callsign");
          final int _cursorIndexOfMyCall = CursorUtil.getColumnIndexOrThrow(_cursor, "myCall");
          final int _cursorIndexOfRxSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "rxSessionId");
          final int _cursorIndexOfLastRx = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRx");
          final int _cursorIndexOfVfoHz = CursorUtil.getColumnIndexOrThrow(_cursor, "vfoHz");
          final int _cursorIndexOfSignalRfHz = CursorUtil.getColumnIndexOrThrow(_cursor, "signalRfHz");
          final int _cursorIndexOfToneHz = CursorUtil.getColumnIndexOrThrow(_cursor, "toneHz");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfMapping = CursorUtil.getColumnIndexOrThrow(_cursor, "mapping");
          final int _cursorIndexOfCalibration = CursorUtil.getColumnIndexOrThrow(_cursor, "calibration");
          final int _cursorIndexOfRstRx = CursorUtil.getColumnIndexOrThrow(_cursor, "rstRx");
          final int _cursorIndexOfRstTx = CursorUtil.getColumnIndexOrThrow(_cursor, "rstTx");
          final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "profile");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfValues = CursorUtil.getColumnIndexOrThrow(_cursor, "values");
          final int _cursorIndexOfQueue = CursorUtil.getColumnIndexOrThrow(_cursor, "queue");
          final QsoRow _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStarted;
            _tmpStarted = _cursor.getLong(_cursorIndexOfStarted);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpCallsign;
            _tmpCallsign = _cursor.getString(_cursorIndexOfCallsign);
            final String _tmpMyCall;
            _tmpMyCall = _cursor.getString(_cursorIndexOfMyCall);
            final String _tmpRxSessionId;
            if (_cursor.isNull(_cursorIndexOfRxSessionId)) {
              _tmpRxSessionId = null;
            } else {
              _tmpRxSessionId = _cursor.getString(_cursorIndexOfRxSessionId);
            }
            final String _tmpLastRx;
            _tmpLastRx = _cursor.getString(_cursorIndexOfLastRx);
            final Long _tmpVfoHz;
            if (_cursor.isNull(_cursorIndexOfVfoHz)) {
              _tmpVfoHz = null;
            } else {
              _tmpVfoHz = _cursor.getLong(_cursorIndexOfVfoHz);
            }
            final Long _tmpSignalRfHz;
            if (_cursor.isNull(_cursorIndexOfSignalRfHz)) {
              _tmpSignalRfHz = null;
            } else {
              _tmpSignalRfHz = _cursor.getLong(_cursorIndexOfSignalRfHz);
            }
            final Integer _tmpToneHz;
            if (_cursor.isNull(_cursorIndexOfToneHz)) {
              _tmpToneHz = null;
            } else {
              _tmpToneHz = _cursor.getInt(_cursorIndexOfToneHz);
            }
            final String _tmpMode;
            if (_cursor.isNull(_cursorIndexOfMode)) {
              _tmpMode = null;
            } else {
              _tmpMode = _cursor.getString(_cursorIndexOfMode);
            }
            final String _tmpMapping;
            _tmpMapping = _cursor.getString(_cursorIndexOfMapping);
            final Long _tmpCalibration;
            if (_cursor.isNull(_cursorIndexOfCalibration)) {
              _tmpCalibration = null;
            } else {
              _tmpCalibration = _cursor.getLong(_cursorIndexOfCalibration);
            }
            final String _tmpRstRx;
            _tmpRstRx = _cursor.getString(_cursorIndexOfRstRx);
            final String _tmpRstTx;
            _tmpRstTx = _cursor.getString(_cursorIndexOfRstTx);
            final String _tmpProfile;
            _tmpProfile = _cursor.getString(_cursorIndexOfProfile);
            final String _tmpStage;
            _tmpStage = _cursor.getString(_cursorIndexOfStage);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpValues;
            _tmpValues = _cursor.getString(_cursorIndexOfValues);
            final String _tmpQueue;
            _tmpQueue = _cursor.getString(_cursorIndexOfQueue);
            _result = new QsoRow(_tmpId,_tmpStarted,_tmpUpdated,_tmpCallsign,_tmpMyCall,_tmpRxSessionId,_tmpLastRx,_tmpVfoHz,_tmpSignalRfHz,_tmpToneHz,_tmpMode,_tmpMapping,_tmpCalibration,_tmpRstRx,_tmpRstTx,_tmpProfile,_tmpStage,_tmpStatus,_tmpValues,_tmpQueue);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Newest session for the given callsign whose status is anything but 'Completed'. With rows for
  // that callsign at updated 500 (Completed) and 300 (InProgress), the 500 row is filtered out and
  // the 300 row is returned; with only Completed rows the result is null.
  @Override
  public Object latest(final String call, final Continuation<? super QsoRow> $completion) {
    final String _sql = "SELECT * FROM qso_sessions WHERE callsign = ? AND status != 'Completed' ORDER BY updated DESC LIMIT 1";
    // One argument slot, filled before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // call is bound as a parameter rather than spliced into the SQL text, and it is compared with
    // = against callsign.
    _statement.bindString(_argIndex, call);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<QsoRow>() {
      @Override
      @Nullable
      public QsoRow call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "started");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfCallsign = CursorUtil.getColumnIndexOrThrow(_cursor, "callsign");
          final int _cursorIndexOfMyCall = CursorUtil.getColumnIndexOrThrow(_cursor, "myCall");
          final int _cursorIndexOfRxSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "rxSessionId");
          final int _cursorIndexOfLastRx = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRx");
          final int _cursorIndexOfVfoHz = CursorUtil.getColumnIndexOrThrow(_cursor, "vfoHz");
          final int _cursorIndexOfSignalRfHz = CursorUtil.getColumnIndexOrThrow(_cursor, "signalRfHz");
          final int _cursorIndexOfToneHz = CursorUtil.getColumnIndexOrThrow(_cursor, "toneHz");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfMapping = CursorUtil.getColumnIndexOrThrow(_cursor, "mapping");
          final int _cursorIndexOfCalibration = CursorUtil.getColumnIndexOrThrow(_cursor, "calibration");
          final int _cursorIndexOfRstRx = CursorUtil.getColumnIndexOrThrow(_cursor, "rstRx");
          final int _cursorIndexOfRstTx = CursorUtil.getColumnIndexOrThrow(_cursor, "rstTx");
          final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "profile");
          final int _cursorIndexOfStage = CursorUtil.getColumnIndexOrThrow(_cursor, "stage");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfValues = CursorUtil.getColumnIndexOrThrow(_cursor, "values");
          final int _cursorIndexOfQueue = CursorUtil.getColumnIndexOrThrow(_cursor, "queue");
          final QsoRow _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpStarted;
            _tmpStarted = _cursor.getLong(_cursorIndexOfStarted);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpCallsign;
            _tmpCallsign = _cursor.getString(_cursorIndexOfCallsign);
            final String _tmpMyCall;
            _tmpMyCall = _cursor.getString(_cursorIndexOfMyCall);
            final String _tmpRxSessionId;
            if (_cursor.isNull(_cursorIndexOfRxSessionId)) {
              _tmpRxSessionId = null;
            } else {
              _tmpRxSessionId = _cursor.getString(_cursorIndexOfRxSessionId);
            }
            final String _tmpLastRx;
            _tmpLastRx = _cursor.getString(_cursorIndexOfLastRx);
            final Long _tmpVfoHz;
            if (_cursor.isNull(_cursorIndexOfVfoHz)) {
              _tmpVfoHz = null;
            } else {
              _tmpVfoHz = _cursor.getLong(_cursorIndexOfVfoHz);
            }
            final Long _tmpSignalRfHz;
            if (_cursor.isNull(_cursorIndexOfSignalRfHz)) {
              _tmpSignalRfHz = null;
            } else {
              _tmpSignalRfHz = _cursor.getLong(_cursorIndexOfSignalRfHz);
            }
            final Integer _tmpToneHz;
            if (_cursor.isNull(_cursorIndexOfToneHz)) {
              _tmpToneHz = null;
            } else {
              _tmpToneHz = _cursor.getInt(_cursorIndexOfToneHz);
            }
            final String _tmpMode;
            if (_cursor.isNull(_cursorIndexOfMode)) {
              _tmpMode = null;
            } else {
              _tmpMode = _cursor.getString(_cursorIndexOfMode);
            }
            final String _tmpMapping;
            _tmpMapping = _cursor.getString(_cursorIndexOfMapping);
            final Long _tmpCalibration;
            if (_cursor.isNull(_cursorIndexOfCalibration)) {
              _tmpCalibration = null;
            } else {
              _tmpCalibration = _cursor.getLong(_cursorIndexOfCalibration);
            }
            final String _tmpRstRx;
            _tmpRstRx = _cursor.getString(_cursorIndexOfRstRx);
            final String _tmpRstTx;
            _tmpRstTx = _cursor.getString(_cursorIndexOfRstTx);
            final String _tmpProfile;
            _tmpProfile = _cursor.getString(_cursorIndexOfProfile);
            final String _tmpStage;
            _tmpStage = _cursor.getString(_cursorIndexOfStage);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpValues;
            _tmpValues = _cursor.getString(_cursorIndexOfValues);
            final String _tmpQueue;
            _tmpQueue = _cursor.getString(_cursorIndexOfQueue);
            _result = new QsoRow(_tmpId,_tmpStarted,_tmpUpdated,_tmpCallsign,_tmpMyCall,_tmpRxSessionId,_tmpLastRx,_tmpVfoHz,_tmpSignalRfHz,_tmpToneHz,_tmpMode,_tmpMapping,_tmpCalibration,_tmpRstRx,_tmpRstTx,_tmpProfile,_tmpStage,_tmpStatus,_tmpValues,_tmpQueue);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the number of session rows. count(*) yields a single row, read as an int from column
  // 0; 0 is returned if no row comes back.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT count(*) FROM qso_sessions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Boxed Integer result, so the 0 fallback and the read value go through the same return path.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Streams the last 100 events of one session in insertion order: the inner query picks the 100
  // highest rowids for sessionId, and the outer query re-sorts them ascending. With 150 events for
  // the session at rowids 1 to 150, each emission holds rowids 51 to 150 in that order; a session
  // with no events yields an empty list.
  @Override
  public Flow<List<QsoEvent>> events(final String id) {
    final String _sql = "SELECT * FROM qso_events WHERE id IN (SELECT id FROM qso_events WHERE sessionId = ? ORDER BY rowid DESC LIMIT 100) ORDER BY rowid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Watches qso_events, so both add and recoverInterrupted trigger a new emission, even for
    // events of other sessions.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"qso_events"}, new Callable<List<QsoEvent>>() {
      @Override
      @NonNull
      public List<QsoEvent> call() throws Exception {
        // The cursor is closed after each run; the bound statement is kept so the next run reuses
        // the same session id.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfUtcMs = CursorUtil.getColumnIndexOrThrow(_cursor, "utcMs");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfWpm = CursorUtil.getColumnIndexOrThrow(_cursor, "wpm");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfDetail = CursorUtil.getColumnIndexOrThrow(_cursor, "detail");
          // Presized to the cursor count, which the inner LIMIT caps at 100.
          final List<QsoEvent> _result = new ArrayList<QsoEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final QsoEvent _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpAttempt;
            // attempt, wpm, completed, total and detail may be NULL; rows added by
            // recoverInterrupted, for one, always have a NULL completed.
            if (_cursor.isNull(_cursorIndexOfAttempt)) {
              _tmpAttempt = null;
            } else {
              _tmpAttempt = _cursor.getString(_cursorIndexOfAttempt);
            }
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final long _tmpUtcMs;
            _tmpUtcMs = _cursor.getLong(_cursorIndexOfUtcMs);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final Integer _tmpWpm;
            if (_cursor.isNull(_cursorIndexOfWpm)) {
              _tmpWpm = null;
            } else {
              _tmpWpm = _cursor.getInt(_cursorIndexOfWpm);
            }
            final Integer _tmpCompleted;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmpCompleted = null;
            } else {
              _tmpCompleted = _cursor.getInt(_cursorIndexOfCompleted);
            }
            final Integer _tmpTotal;
            if (_cursor.isNull(_cursorIndexOfTotal)) {
              _tmpTotal = null;
            } else {
              _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
            }
            final String _tmpDetail;
            if (_cursor.isNull(_cursorIndexOfDetail)) {
              _tmpDetail = null;
            } else {
              _tmpDetail = _cursor.getString(_cursorIndexOfDetail);
            }
            // Constructor arguments follow the ten columns in the same order the insert adapter
            // binds them.
            _item = new QsoEvent(_tmpId,_tmpSessionId,_tmpAttempt,_tmpKind,_tmpUtcMs,_tmpText,_tmpWpm,_tmpCompleted,_tmpTotal,_tmpDetail);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound statement lives as long as this Flow's callable, which may run many times, so it
      // is released here rather than after a single run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list, so no type converters have to be supplied: each column reads or writes
  // a String, long or int, or their boxed forms.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
