/*
 * Stores export attempts in the qso_exports table of a Room database: each row holds a session, a
 * target app, timestamps, a status, an optional target QSO id and a deleted flag. Every write runs
 * through CoroutinesRoom.execute inside an explicit transaction. complete and recover reuse shared
 * prepared statements, acquiring one per call and releasing it in finally. get reads one row by
 * id, and latest exposes a Flow that runs its query again whenever Room reports a change to
 * qso_exports. All reads build their rows through __entityQsoExportAttempt.
 */
package com.aldavo.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class QsoExportDao_Impl implements QsoExportDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<QsoExportAttempt> __insertionAdapterOfQsoExportAttempt;

  private final SharedSQLiteStatement __preparedStmtOfComplete;

  private final SharedSQLiteStatement __preparedStmtOfRecover;

  public QsoExportDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQsoExportAttempt = new EntityInsertionAdapter<QsoExportAttempt>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes any constraint conflict fail the statement, so the insert throws instead
        // of replacing or skipping an existing row.
        return "INSERT OR ABORT INTO `qso_exports` (`id`,`sessionId`,`targetApp`,`createdAtUtc`,`updatedAtUtc`,`status`,`targetQsoId`,`deleted`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QsoExportAttempt entity) {
        // Bind indexes 1 to 8 follow the column list order of createQuery.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getSessionId());
        statement.bindString(3, entity.getTargetApp());
        statement.bindLong(4, entity.getCreatedAtUtc());
        statement.bindLong(5, entity.getUpdatedAtUtc());
        statement.bindString(6, entity.getStatus());
        // A null target id is stored as SQL NULL, and the mapper reads it back as null.
        if (entity.getTargetQsoId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getTargetQsoId());
        }
        // The boolean is stored as 0 or 1, and the mapper reads any nonzero value as true.
        final int _tmp = entity.getDeleted() ? 1 : 0;
        statement.bindLong(8, _tmp);
      }
    };
    this.__preparedStmtOfComplete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // COALESCE keeps the stored targetQsoId when NULL is bound, and deleted OR ? can set the
        // flag but never clear it. Example: a row with deleted 1 updated with deleted false gives
        // 1 OR 0, so it stays 1.
        final String _query = "\n"
                + "        UPDATE qso_exports\n"
                + "        SET status = ?,\n"
                + "            targetQsoId = COALESCE(?, targetQsoId),\n"
                + "            deleted = deleted OR ?,\n"
                + "            updatedAtUtc = ?\n"
                + "        WHERE id = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRecover = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only rows still Pending change: each becomes Unknown and gets updatedAtUtc set to the
        // bound time. Rows in any other status are left as they are.
        final String _query = "\n"
                + "        UPDATE qso_exports\n"
                + "        SET status = 'Unknown',\n"
                + "            updatedAtUtc = ?\n"
                + "        WHERE status = 'Pending'\n"
                + "        ";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final QsoExportAttempt row, final Continuation<? super Unit> $completion) {
    // The true argument asks Room to run the callable as a transactional write.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfQsoExportAttempt.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object complete(final String id, final String status, final Long targetId,
      final long utc, final boolean deleted, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Arguments are bound in placeholder order: status, targetId, deleted, utc and then id.
        final SupportSQLiteStatement _stmt = __preparedStmtOfComplete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        if (targetId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, targetId);
        }
        _argIndex = 3;
        final int _tmp = deleted ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, utc);
        _argIndex = 5;
        _stmt.bindString(_argIndex, id);
        // The outer finally returns the shared statement even if the update or the transaction
        // throws.
        try {
          __db.beginTransaction();
          try {
            // An id that matches no row updates nothing and raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfComplete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object recover(final long utc, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRecover.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, utc);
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
          __preparedStmtOfRecover.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String id, final Continuation<? super QsoExportAttempt> $completion) {
    final String _sql = "SELECT * FROM qso_exports WHERE id = ?";
    // The statement carries exactly one bind argument, the id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The signal lets cancelling the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<QsoExportAttempt>() {
      @Override
      @Nullable
      public QsoExportAttempt call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final QsoExportAttempt _result;
          // Only the first matching row is used, and no match gives null.
          if (_cursor.moveToFirst()) {
            _result = __entityQsoExportAttempt(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query is acquired for each call, so it is released after each read.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<QsoExportAttempt>> latest() {
    final String _sql = "SELECT * FROM qso_exports ORDER BY createdAtUtc DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room runs call again each time qso_exports is invalidated. The one statement is reused
    // across those runs and released in finalize.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"qso_exports"}, new Callable<List<QsoExportAttempt>>() {
      @Override
      @NonNull
      public List<QsoExportAttempt> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is presized to the cursor's row count, and rows come newest first by
          // createdAtUtc.
          final List<QsoExportAttempt> _result = new ArrayList<QsoExportAttempt>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityQsoExportAttempt(_cursor));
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Column indexes are looked up by name on each call, and a missing column throws. Constructor
  // arguments must stay in QsoExportAttempt's parameter order.
  private QsoExportAttempt __entityQsoExportAttempt(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
    final int _cursorIndexOfTargetApp = CursorUtil.getColumnIndexOrThrow(_cursor, "targetApp");
    final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtUtc");
    final int _cursorIndexOfUpdatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtUtc");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfTargetQsoId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetQsoId");
    final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
    final Long _tmpTargetQsoId;
    // A NULL column is checked explicitly because getLong would read it as 0.
    if (_cursor.isNull(_cursorIndexOfTargetQsoId)) {
      _tmpTargetQsoId = null;
    } else {
      _tmpTargetQsoId = _cursor.getLong(_cursorIndexOfTargetQsoId);
    }
    return new QsoExportAttempt(_cursor.getString(_cursorIndexOfId), _cursor.getString(_cursorIndexOfSessionId), _cursor.getString(_cursorIndexOfTargetApp), _cursor.getLong(_cursorIndexOfCreatedAtUtc), _cursor.getLong(_cursorIndexOfUpdatedAtUtc), _cursor.getString(_cursorIndexOfStatus), _tmpTargetQsoId, _cursor.getInt(_cursorIndexOfDeleted) != 0);
  }
}
