/*
 * Keeps a per-bid SQLite table of how often an ad was shown within an expiry window, checked
 * against the interstitial frequency cap from the ad config. recordShow bumps or restarts a bid's
 * window, and canShow reports whether the bid has reached the cap in an unexpired window.
 */
package com.brarofen.ads.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;
import android.util.Log;

public class HistoryDbHelper extends SQLiteOpenHelper {

  public HistoryDbHelper(Context context, String name, int version) {
    // The factory picks the SQLiteCursor constructor by API level: the three-argument form from
    // Honeycomb on, and below that the older form that also takes the database.
    super(context, name, new SQLiteDatabase.CursorFactory() {
      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      @Override
      public Cursor newCursor(SQLiteDatabase db,
                              SQLiteCursorDriver masterQuery, String editTable,
                              SQLiteQuery query) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          return new SQLiteCursor(masterQuery, editTable, query);
        } else {
          return new SQLiteCursor(db, masterQuery, editTable, query);
        }
      }
    }, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    createHistoryTable(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    dropHistoryTable(db);
    createHistoryTable(db);
  }

  private void dropHistoryTable(SQLiteDatabase db) {
    String dropHistorySql = "DROP TABLE history;";
    db.execSQL(dropHistorySql);
  }

  private void createHistoryTable(SQLiteDatabase db) {
    String createHistorySql = "CREATE TABLE history (bidId INTEGER PRIMARY KEY, count INTEGER NOT NULL DEFAULT (0), expire LONG NOT NULL);";
    db.execSQL(createHistorySql);
  }

  public void recordShow(Integer bidId) {
    if (bidId == null) {
      return;
    }
    long now = System.currentTimeMillis();
    long expire = now + SharedData.adConfig.frequencyCaps.interstitial.expiredTime;
    // Inside an unexpired window count goes up by one and expire is kept; otherwise count restarts
    // at 1 with expire at now plus expiredTime. With expiredTime 60000, shows at 1000 and 5000
    // leave count 2 and expire 61000; a show at 70000 leaves count 1 and expire 130000. The
    // COUNT() subqueries give 0 or 1 because bidId is the primary key.
    String sql = String.format(
        "INSERT OR REPLACE INTO history (bidId, count, expire)\n" +
        "VALUES (\n" +
        " %1$d,\n" +
        " (CASE (SELECT COUNT() FROM history WHERE bidId = %1$d AND expire > %2$d)\n" +
        "   WHEN 1 THEN (SELECT count + 1 FROM history WHERE bidId = %1$d)\n" +
        "   ELSE 1 END),\n" +
        " (CASE (SELECT COUNT() FROM history WHERE bidId = %1$d AND expire > %2$d)\n" +
        "   WHEN 1 THEN (SELECT expire FROM history WHERE bidId = %1$d)\n" +
        "   ELSE %3$d END)\n" +
        ");\n",
        bidId, now, expire);
    Log.d("database", "recordShow: " + sql);
    getWritableDatabase().execSQL(sql);
  }

  public boolean canShow(Integer bidId) {
    if (bidId == null) {
      return true;
    }
    long now = System.currentTimeMillis();
    // Blocks only an unexpired row whose count has reached the cap: with cap 3, count 3 and a
    // future expire return false, while count 2 or a past expire return true; a null bid is never
    // limited.
    String whereSql = "bidId=? AND count>=? AND expire>?";
    String countSql = "SELECT COUNT() FROM history WHERE " + whereSql;
    String[] args = {
        Integer.toString(bidId),
        Integer.toString(SharedData.adConfig.frequencyCaps.interstitial.cap),
        Long.toString(now)
    };
    Cursor cursor = getReadableDatabase().rawQuery(countSql, args);
    try {
      boolean hasCount = cursor.moveToFirst();
      return !hasCount || cursor.getInt(0) == 0;
    } finally {
      cursor.close();
    }
  }

}
