/*
 * These tests exercise the newspaper content provider and its database adapter under Robolectric:
 * default rows, inserts, edits, moves, deletes, sorting, favourites, counters, sync and a schema
 * upgrade. Each test starts from a newly seeded database and reads results back through the
 * ContentResolver with small query helpers. Change notifications are counted through the
 * resolver's shadow. Most checks rest on one rule: after a change, rows keep distinct orders
 * running from 1 to the row count without gaps, which orders() reduces to one string. Because
 * Newspaper.sortMode is static, a test that changes it sets it back to "order".
 */
package com.fenvonex.norwaynewspapers;

import static com.fenvonex.norwaynewspapers.NewspapersDbAdapter.DB_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {

  /**
   * This is the number of rows seeded into a new database and also the highest order in it, so
   * keyAt(DEFAULTS) is the last row.
   */
  private static final int DEFAULTS = 114;

  private final Application context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();

  // The first value of column in the rows that selection picks, read through the provider.
  private String value(String column, String selection, String arg) {
    // The one-element argument array means the selection must hold exactly one placeholder.
    Cursor cursor = resolver.query(DB_URI, new String[] { column }, selection, new String[] { arg }, null);
    // An empty result gives null, not an exception, which is how tests prove that a row is gone.
    String result = cursor.moveToFirst() ? cursor.getString(0) : null;
    cursor.close();
    return result;
  }

  private String valueOf(String key, String column) {
    return value(column, "newspaper_key=?", key);
  }

  private int orderOf(String key) {
    // If the key has no row, valueOf returns null and parseInt throws NumberFormatException.
    return Integer.parseInt(valueOf(key, "newspaper_order"));
  }

  private String keyAt(int order) {
    // Flagged rows are skipped because a removed default can share its order with the row that
    // closed the gap, as vg and volno do after deleting vg.
    return value("newspaper_key", "newspaper_order=? AND newspaper_is_deleted!=1", String.valueOf(order));
  }

  // "distinct orders, lowest, highest, rows": orders 1..n give "n 1 n n".
  private String orders() {
    // The projection is one SQLite expression of aggregates, so this relies on the provider
    // putting it into the SQL as written; orders 1,2,2,4 would give "3 1 4 4".
    Cursor cursor = resolver.query(DB_URI, new String[] {
        "count(DISTINCT newspaper_order) || ' ' || min(newspaper_order) || ' ' || max(newspaper_order) || ' ' || count(*)"
    }, null, null, null);
    // An aggregate query without GROUP BY always yields exactly one row.
    cursor.moveToFirst();
    String result = cursor.getString(0);
    cursor.close();
    return result;
  }

  private String keys(Cursor cursor, int most) {
    ArrayList<String> keys = new ArrayList<>();
    // The size is checked before advancing, so asking for 1 reads only the first row.
    while (keys.size() < most && cursor.moveToNext()) {
      // The cursor must include newspaper_key in its projection.
      keys.add(cursor.getString(cursor.getColumnIndex("newspaper_key")));
    }
    cursor.close();
    return String.join(",", keys);
  }

  private int notifications() {
    // This counts every notification recorded since the test began, so tests compare before and
    // after values or expect an exact total.
    return shadowOf(resolver).getNotifiedUris().size();
  }

  /**
   * The row is user-added and placed at order 1; the insert test shows such a row takes slot 1 and
   * pushes the others down.
   */
  private ContentValues newspaper(String key, String name) {
    ContentValues values = new ContentValues();
    values.put("newspaper_key", key);
    values.put("newspaper_name", name);
    values.put("newspaper_url", "https://" + key + ".no");
    values.put("newspaper_web_url", "https://" + key + ".no");
    values.put("newspaper_type", "news");
    values.put("newspaper_addedby", "user");
    values.put("newspaper_is_deleted", 0);
    values.put("newspaper_order", 1);
    return values;
  }

  private NewspapersDbAdapter helper() {
    // reopen() returns the adapter itself, on the same data the provider serves, so changes made
    // through it show up in resolver queries.
    return new NewspapersDbAdapter(context).reopen();
  }

  @Test public void providerCreatesDefaultsNumberedByName() {
    Cursor cursor = resolver.query(DB_URI, new String[] { "newspaper_order", "newspaper_name" }, null, null,
        "newspaper_order");
    assertEquals(DEFAULTS, cursor.getCount());
    // Starting from an empty string lets the first comparison pass for any name.
    String previous = "";
    for (int order = 1; cursor.moveToNext(); order++) {
      // Each order must equal its row position, which proves numbering starts at 1 with no gaps;
      // names must not decrease, ignoring case.
      assertEquals(order, cursor.getInt(0));
      assertTrue(previous.compareToIgnoreCase(cursor.getString(1)) <= 0);
      previous = cursor.getString(1);
    }
    cursor.close();
  }

  @Test public void queryReturnsRowsAsAskedAndWatchesDbUri() {
    Cursor cursor = resolver.query(DB_URI, new String[] { "newspaper_key" }, "newspaper_type=?",
        new String[] { "tech" }, "newspaper_key DESC");
    assertEquals(1, cursor.getColumnCount());
    // Keys are in descending order, and reading up to ten would expose a seventh tech row.
    assertEquals("tekno,itavisen,ignno,gamerno,digino,cnet", keys(cursor, 10));
    // The cursor watches DB_URI, so observers of that URI hear later changes.
    assertEquals(DB_URI, cursor.getNotificationUri());
  }

  @Test public void insertFreesSlotOneAndRefusedRowThrows() {
    resolver.insert(DB_URI, newspaper("mine", "Mine"));
    assertEquals(1, notifications());
    // Every default shifts down by one, so abcnyheter, first by name, goes to 2 and the list grows
    // to 115 without gaps.
    assertEquals("mine", keyAt(1));
    assertEquals(2, orderOf("abcnyheter"));
    assertEquals("115 1 115 115", orders());

    ContentValues nameless = newspaper("nameless", "x");
    nameless.remove("newspaper_name");
    // Without a name the insert is refused, and the resolver surfaces this as SQLException.
    assertThrows(SQLException.class, () -> resolver.insert(DB_URI, nameless));
  }

  @Test public void updateEditsAndActionFourMovesToTop() {
    ContentValues values = new ContentValues();
    values.put("newspaper_name", "VG Nett");
    // With action 3 only fields change, and vg keeps its order above 1.
    values.put("action", 3);
    resolver.update(DB_URI, values, "newspaper_key=?", new String[] { "vg" });
    assertEquals("VG Nett", valueOf("vg", "newspaper_name"));
    int order = orderOf("vg");
    assertTrue(order > 1);

    values = new ContentValues();
    values.put("newspaper_order", 1);
    values.put("action", 4);
    // Action 4 with order 1 lifts vg to the top and shifts the rows before it down, keeping the
    // earlier name edit.
    resolver.update(DB_URI, values, "newspaper_key=?", new String[] { "vg" });
    assertEquals("vg", keyAt(1));
    assertEquals(2, orderOf("abcnyheter"));
    assertEquals("VG Nett", valueOf("vg", "newspaper_name"));
    assertEquals(2, notifications());
  }

  @Test public void moveSwapsWithNeighbourAndStopsAtEitherEnd() {
    ContentValues values = new ContentValues();
    // For moves the key travels in _id, the selection is unused, newspaper_order is the current
    // slot, and action 1 moves up.
    values.put("_id", "abcnyheter");
    values.put("newspaper_order", 1);
    values.put("action", 1);
    resolver.update(DB_URI, values, null, null);
    // At slot 1 a move up has nowhere to go, so abcnyheter stays.
    assertEquals("abcnyheter", keyAt(1));

    values.put("action", 2);
    // Action 2 swaps with the row below, so adressa becomes first.
    resolver.update(DB_URI, values, null, null);
    assertEquals("adressa", keyAt(1));
    assertEquals("abcnyheter", keyAt(2));

    NewspapersDbAdapter adapter = helper();
    String last = keyAt(DEFAULTS);
    // moveNewspaper takes the key, the current order and the same direction codes; a move down
    // from the last slot leaves it there.
    adapter.moveNewspaper(last, DEFAULTS, 2);
    assertEquals(last, keyAt(DEFAULTS));
    adapter.moveNewspaper(last, DEFAULTS, 1);
    assertEquals(last, keyAt(DEFAULTS - 1));
    // Swaps leave no holes or duplicates.
    assertEquals("114 1 114 114", orders());
  }

  @Test public void providerDeleteRemovesUserRowFlagsDefaultAndClosesGap() {
    // On a fresh provider; "volno" came right after "vg" and closes up to its order.
    assertEquals(1, resolver.delete(DB_URI, "vg", null));
    assertEquals("1", valueOf("vg", "newspaper_is_deleted"));
    assertEquals(orderOf("vg"), orderOf("volno"));

    resolver.insert(DB_URI, newspaper("mine", "Mine"));
    resolver.delete(DB_URI, "mine", null);
    // A user-added row is removed outright, and the rows after it close up, returning abcnyheter
    // to 1.
    assertNull(valueOf("mine", "newspaper_key"));
    assertEquals("abcnyheter", keyAt(1));
    // One insert and two deletes give three notifications.
    assertEquals(3, notifications());
  }

  @Test public void removeNewspaperRemovesUserRowFlagsDefaultAndClosesGap() {
    resolver.insert(DB_URI, newspaper("mine", "Mine"));
    NewspapersDbAdapter adapter = helper();
    adapter.removeNewspaper("mine");
    assertNull(valueOf("mine", "newspaper_key"));
    assertEquals("abcnyheter", keyAt(1));

    int order = orderOf("vg");
    // The following row is recorded first, so the test can check that it takes vg's slot.
    String next = keyAt(order + 1);
    adapter.removeNewspaper("vg");
    assertEquals("1", valueOf("vg", "newspaper_is_deleted"));
    assertEquals(order, orderOf(next));
  }

  @Test public void fetchAllWithTypeSortsByModeAndLeavesDeletedOut() {
    NewspapersDbAdapter adapter = helper();
    for (String key : new String[] { "abcnyheter", "digino", "tekno", "cnet" }) {
      adapter.setFavorite(key, true);
    }
    adapter.removeNewspaper("cnet");
    adapter.incrementCounter("digino");
    adapter.incrementCounter("itavisen");
    adapter.incrementCounter("itavisen");
    // A null context is accepted here; tekno moves to slot 1, and cnet's removal leaves DEFAULTS -
    // 1 visible rows.
    adapter.updateOrder(null, orderOf("tekno"), 1);

    // mode, first of "all", first of type "tech", the favourites
    String[][] expected = {
        { "az", "abcnyheter", "digino", "abcnyheter,digino,tekno" },
        { "usage", "itavisen", "itavisen", "digino,abcnyheter,tekno" },
        { "order", "tekno", "tekno", "tekno,abcnyheter,digino" }
    };
    for (String[] row : expected) {
      // Each pass fetches again under the new mode; in "usage", itavisen's two hits beat digino's
      // one.
      Newspaper.sortMode = row[0];
      Cursor all = adapter.fetchAllWithType("all");
      assertEquals(row[0], DEFAULTS - 1, all.getCount());
      assertEquals(row[0], row[1], keys(all, 1));
      assertEquals(row[0], row[2], keys(adapter.fetchAllWithType("tech"), 1));
      assertEquals(row[0], row[3], keys(adapter.fetchAllWithType("favorites"), 10));
    }
    // The static mode outlives this test, so it is put back.
    Newspaper.sortMode = "order";
  }

  @Test public void setFavoriteAndHasFavorites() {
    NewspapersDbAdapter adapter = helper();
    assertFalse(adapter.hasFavorites());
    adapter.setFavorite("vg", true);
    assertTrue(adapter.hasFavorites());
    adapter.setFavorite("vg", false);
    assertFalse(adapter.hasFavorites());
  }

  @Test public void incrementCounterAddsToTotal() {
    NewspapersDbAdapter adapter = helper();
    adapter.incrementCounter("vg");
    adapter.incrementCounter("vg");
    adapter.incrementCounter("nrk");
    // The total sums counter over all rows: 2 for vg plus 1 for nrk.
    assertEquals(3, adapter.getTotalCounter());
    assertEquals("2", valueOf("vg", "counter"));
  }

  @Test public void updateOrderMovesEveryWayAndNotifies() {
    NewspapersDbAdapter adapter = helper();
    // from, to: up, down, to the last slot, from the last slot
    int[][] moves = { { 5, 2 }, { 2, 5 }, { 3, DEFAULTS }, { DEFAULTS, 2 } };
    for (int[] move : moves) {
      String key = keyAt(move[0]);
      int before = notifications();
      // Each move returns true and puts the key at its target while orders stay 1 to 114, with one
      // notification per move.
      assertTrue(adapter.updateOrder(context, move[0], move[1]));
      assertEquals(move[1], orderOf(key));
      assertEquals("114 1 114 114", orders());
      assertEquals(before + 1, notifications());
    }
    // A source slot past the last row is refused with false.
    assertFalse(adapter.updateOrder(context, DEFAULTS + 5, 1));
  }

  @Test public void syncInsertsNewUpdatesKnownAndRestoresDeleted() {
    NewspapersDbAdapter adapter = helper();
    adapter.removeNewspaper("vg");
    int nrkOrder = orderOf("nrk");
    // syncNewspapers needs a created Activity, which Robolectric builds here.
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    // Each entry is comma-separated key=value pairs: an unknown key becomes a new row, a known key
    // is updated, and a flagged default is restored.
    String names = adapter.syncNewspapers(activity, new ArrayList<>(Arrays.asList(
        "newspaper_key=fresh,newspaper_name=Fresh,newspaper_url=https://f.no,newspaper_web_url=https://f.no,newspaper_type=news",
        "newspaper_key=nrk,newspaper_name=NRK Nyheter",
        "newspaper_key=vg,newspaper_name=VG")));

    // Only added or restored rows are named, joined by ", " in input order.
    assertEquals("Fresh, VG", names);
    assertEquals("vg", keyAt(1));
    assertEquals("0", valueOf("vg", "newspaper_is_deleted"));
    // The new row lands right after vg at the top and is marked as a favourite.
    assertEquals("fresh", keyAt(2));
    assertEquals("1", valueOf("fresh", "newspaper_is_favorite"));
    assertEquals("NRK Nyheter", valueOf("nrk", "newspaper_name"));
    // nrk drops two slots, one for each row brought to the top; its name update does not move it
    // further.
    assertEquals(nrkOrder + 2, orderOf("nrk"));
    assertEquals("115 1 115 115", orders());
  }

  @Test public void upgradeFromVersionSevenKeepsStateAndRenumbers() {
    // The file is written under the adapter's database name before the adapter opens it, so
    // opening runs the upgrade from the stored version.
    File file = context.getDatabasePath("newspapersdata.db");
    file.getParentFile().mkdirs();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
    old.execSQL("create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, "
        + "newspaper_name text not null, newspaper_url text not null, newspaper_type text not null, "
        + "newspaper_addedby text not null, counter INTEGER)");
    old.execSQL("INSERT INTO newspapers (newspaper_key, newspaper_name, newspaper_url, newspaper_type, "
        + "newspaper_addedby, counter) VALUES (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?)", new Object[] {
        "vg", "VG", "https://www.vg.no", "news", "app", 7,
        "o'paper", "O'Paper", "https://o.no", "news", "user", 2
    });
    old.setVersion(7);
    old.close();

    NewspapersDbAdapter adapter = helper();
    // Counters survive the upgrade: 7 plus 2.
    assertEquals(9, adapter.getTotalCounter());
    assertEquals("7", valueOf("vg", "counter"));
    // A known default key takes the current default name instead of the stored one.
    assertEquals("Verdens Gang", valueOf("vg", "newspaper_name"));
    assertTrue(adapter.isAddedByUser("o`paper"));
    // The user row keeps addedby "user" and gets its web URL from its old url.
    assertEquals("https://o.no", valueOf("o`paper", "newspaper_web_url"));
    assertTrue(adapter.hasNewspaper("nrk"));
    // The full default set plus the one user row give 115 rows, numbered without gaps.
    assertEquals("115 1 115 115", orders());
  }

  @Test public void lookUpKeysAndToIntChecked() {
    NewspapersDbAdapter adapter = helper();
    assertTrue(adapter.hasNewspaper("vg"));
    assertFalse(adapter.hasNewspaper("nothing"));
    assertFalse(adapter.isAddedByUser("vg"));
    assertFalse(adapter.hasDeletedNewspaper("vg"));
    adapter.removeNewspaper("vg");
    assertTrue(adapter.hasDeletedNewspaper("vg"));
    // hasNewspaper still finds a flagged row; only hasDeletedNewspaper tells the two apart.
    assertTrue(adapter.hasNewspaper("vg"));

    assertEquals(Integer.MAX_VALUE, NewspapersDbAdapter.toIntChecked(Integer.MAX_VALUE));
    // The 1L makes the sum a long, so it reaches one past Integer.MAX_VALUE instead of wrapping,
    // and toIntChecked rejects it.
    assertThrows(IllegalArgumentException.class, () -> NewspapersDbAdapter.toIntChecked(Integer.MAX_VALUE + 1L));
  }
}
