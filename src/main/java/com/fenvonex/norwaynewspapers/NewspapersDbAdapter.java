/*
 * Stores the newspaper list in an SQLite table and serves it both as a content provider and
 * through direct query and update helpers. The provider callbacks open the database through the
 * nested helper and keep it in a shared field that the helpers then read, so a helper called
 * before any callback or reopen has no database to use. Each row carries a newspaper_order
 * starting at 1 that the insert, delete and move paths shift to keep the list numbered in
 * sequence. Rows the app ships are hidden with a deleted flag, while rows the user added are
 * removed outright. syncNewspapers turns server entries into provider insert or update calls, and
 * update's action codes choose between moving a row, editing it, or editing it and moving it to
 * the top. The nested helper creates the table with the built-in list; on upgrade it migrates
 * columns, rebuilds the built-in rows with their saved state, and renumbers the orders.
 */
package com.fenvonex.norwaynewspapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressLint("ParserError") public class NewspapersDbAdapter extends ContentProvider
{

  /**
   * Picks a query by two inputs: filter "all" or "favorites" selects the matching helper, and any
   * other filter value is taken as a newspaper_type. Within each case Newspaper.sortMode "az"
   * sorts by name, "usage" sorts by counter, and anything else sorts by the stored order. Rows
   * flagged deleted are left out in every case.
   */
  public Cursor fetchAllWithType(String filter) {
    Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + filter);
    Cursor cursor = null;
    if (filter.equals("all")) {
      if (Newspaper.sortMode.equals("az")) {
        cursor = getAllAlphabetical();
      } else if (Newspaper.sortMode.equals("usage")) {
        cursor = getAllByUsage();
      } else {
        cursor = getAllByOrder();
      }
    } else if (filter.equals("favorites")) {
      if (Newspaper.sortMode.equals("az")) {
        cursor = getFavoritesAlphabetical();
      } else if (Newspaper.sortMode.equals("usage")) {
        cursor = getFavoritesByUsage();
      } else {
        cursor = getFavoritesByOrder();
      }
    } else {
      // Default ordering for a type filter; rows with equal order values fall back to a
      // case-insensitive name order. The two branches below replace it for the other sort modes.
      String order = "newspaper_order, newspaper_name COLLATE NOCASE";
      if (Newspaper.sortMode.equals("az")) {
        order = "newspaper_name COLLATE NOCASE";
      } else if (Newspaper.sortMode.equals("usage")) {
        order = "counter DESC, newspaper_name COLLATE NOCASE";
      }

      // The type is bound as a parameter, so a filter such as "tech" returns only rows whose
      // newspaper_type is exactly that string.
      cursor = database.query("newspapers", new String[] {
          "_id",
          "newspaper_key",
          "newspaper_name",
          "newspaper_url",
          "newspaper_web_url",
          "newspaper_type",
          "counter",
          "newspaper_is_favorite",
          "newspaper_order"
      }, "newspaper_is_deleted!=? AND newspaper_type=?", new String[] {
          "1", filter
      }, null, null, order);
    }

    return cursor;
  }

  /**
   * Lists every row not flagged deleted in stored order, with the same nine columns the other list
   * queries return.
   */
  public Cursor getAllByOrder() {
    return database.query("newspapers", new String[] {
        "_id",
        "newspaper_key",
        "newspaper_name",
        "newspaper_url",
        "newspaper_web_url",
        "newspaper_type",
        "counter",
        "newspaper_is_favorite",
        "newspaper_order"
    }, "newspaper_is_deleted!=?", new String[] {
        "1"
    }, null, null, "newspaper_order COLLATE NOCASE");
  }

  /**
   * Counts every row with the favourite flag set, including rows flagged deleted, and reports
   * whether there is at least one.
   */
  public boolean hasFavorites() {
    Cursor cursor = this.database.query("newspapers", new String[] {
        "newspaper_key"
    }, "newspaper_is_favorite = 1", null, null, null, null);

    int size = cursor.getCount();
    cursor.close();
    if (size >= 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True when any row has this key, whether or not it is flagged deleted; syncNewspapers pairs it
   * with hasDeletedNewspaper to tell a new entry from a hidden one.
   */
  public boolean hasNewspaper(String key) {
    Cursor cursor = this.database.query("newspapers", new String[] {
        "newspaper_key", "newspaper_name"
    }, "newspaper_key=?", new String[] {
        key
    }, null, null, null);

    int result = cursor.getCount();
    cursor.close();
    if (result > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The key must exist: with no matching row the cursor is empty and reading the column throws.
   * Returns true only when newspaper_addedby is exactly "user"; rows from the built-in list or a
   * sync carry "app".
   */
  public boolean isAddedByUser(String key) {
    boolean flag = false;
    Cursor cursor = this.database.query("newspapers", new String[] {
        "newspaper_key", "newspaper_addedby"
    }, "newspaper_key=?", new String[] {
        key
    }, null, null, null);
    cursor.moveToFirst();
    String addedBy = cursor.getString(cursor.getColumnIndex("newspaper_addedby"));
    cursor.close();
    if (addedBy.equals("user"))
      flag = true;
    return flag;
  }

  /**
   * True only when a row with this key exists and its deleted flag is 1.
   */
  public boolean hasDeletedNewspaper(String key) {
    boolean flag = false;
    Cursor cursor = this.database.query("newspapers", new String[] {
        "newspaper_key", "newspaper_name"
    }, "newspaper_key=? AND newspaper_is_deleted=?", new String[] {
        key, "1",
    }, null, null, null);
    int count = cursor.getCount();
    cursor.close();
    if (count > 0)
      flag = true;
    return flag;
  }

  public String escapeQuotes(String input) {
    return input.replace("'", "\'");
  }

  private static final UriMatcher uriMatcher;

  /**
   * Sums the counter column over all rows, including rows flagged deleted, and narrows the result
   * to int with a plain cast.
   */
  public int getTotalCounter() {
    int counter = 0;

    String sql = "select sum(counter) from newspapers";
    SQLiteStatement statement = database.compileStatement(sql);
    counter = (int) statement.simpleQueryForLong();
    statement.close();

    return counter;
  }

  /**
   * User-added rows are deleted outright and built-in rows are only flagged deleted, so a later
   * sync can bring them back. In both branches the rows ordered after this one are moved down one
   * slot.
   */
  public void removeNewspaper(String key) {
    key = escapeQuotes(key);

    if (isAddedByUser(key)) {
      // Runs before the delete because closeOrderGap reads this row's order; once the row is gone
      // that lookup finds nothing and throws.
      closeOrderGap(key);
      this.database.delete("newspapers", "newspaper_key=?", new String[] { key });
    } else {
      String sql = "UPDATE newspapers SET newspaper_is_deleted=1 WHERE newspaper_key=?";
      this.database.execSQL(sql, new Object[] { key });
      closeOrderGap(key);
    }
  }

  /**
   * Reads the row's order and shifts every later row down by one. Example with orders 1..5 and the
   * row at 3: rows 4 and 5 become 3 and 4. When the row holds the highest order there is nothing
   * after it and no update runs.
   */
  public void closeOrderGap(String key) {
    int maxOrder = getMaxOrder();
    String sql = "SELECT newspaper_order FROM newspapers WHERE newspaper_key=?";
    SQLiteStatement statement = database.compileStatement(sql);
    statement.bindString(1, key);
    long order = statement.simpleQueryForLong();
    statement.close();

    // Relies on the row still being present, since simpleQueryForLong throws when the select
    // returns no row.
    if (order < maxOrder) {
      sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + order + " ";
      this.database.execSQL(sql);
    }
  }

  /**
   * Takes the highest order over all rows, including rows flagged deleted, and throws through
   * toIntChecked if it exceeds the int range.
   */
  private int getMaxOrder() {
    String sql = "SELECT max(newspaper_order) FROM newspapers";
    SQLiteStatement statement = database.compileStatement(sql);
    int maxOrder = toIntChecked(statement.simpleQueryForLong());
    statement.close();

    return maxOrder;
  }

  /**
   * Favourites not flagged deleted, most used first; rows with equal counters are ordered by name.
   */
  public Cursor getFavoritesByUsage() {
    return this.database.query("newspapers", new String[] {
        "_id",
        "newspaper_key",
        "newspaper_name",
        "newspaper_url",
        "newspaper_web_url",
        "newspaper_type",
        "counter",
        "newspaper_is_favorite",
        "newspaper_order"
    }, "newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null, "counter DESC, newspaper_name");
  }

  /**
   * Favourites not flagged deleted, ordered by name without regard to case.
   */
  public Cursor getFavoritesAlphabetical() {
    return this.database.query("newspapers", new String[] {
        "_id",
        "newspaper_key",
        "newspaper_name",
        "newspaper_url",
        "newspaper_web_url",
        "newspaper_type",
        "counter",
        "newspaper_is_favorite",
        "newspaper_order"
    }, "newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null, "newspaper_name COLLATE NOCASE");
  }

  /**
   * Every row not flagged deleted, ordered by name without regard to case.
   */
  public Cursor getAllAlphabetical() {
    return this.database.query("newspapers", new String[] {
        "_id",
        "newspaper_key",
        "newspaper_name",
        "newspaper_url",
        "newspaper_web_url",
        "newspaper_type",
        "counter",
        "newspaper_is_favorite",
        "newspaper_order"
    }, "newspaper_is_deleted!=?", new String[] { "1" }, null, null, "newspaper_name COLLATE NOCASE");
  }

  /**
   * Every row not flagged deleted, most used first and then by name; counter is raised by
   * incrementCounter.
   */
  public Cursor getAllByUsage() {
    return this.database.query("newspapers", new String[] {
        "_id",
        "newspaper_key",
        "newspaper_name",
        "newspaper_url",
        "newspaper_web_url",
        "newspaper_type",
        "counter",
        "newspaper_is_favorite",
        "newspaper_order"
    }, "newspaper_is_deleted!=?", new String[] { "1" }, null, null, "counter DESC, newspaper_name");
  }

  // Swaps the row with this newspaper_key with its neighbour; pos must be that row's current
  // order. dir 1 moves it up to pos - 1, dir 2 down to pos + 1; any other dir, or a move past
  // either end, changes nothing.
  public void moveNewspaper(String key, int pos, int dir) {
    // Read first so a downward move can be refused when pos is already the last order.
    int maxOrder = getMaxOrder();

    key = escapeQuotes(key);

    // moving upward
    if (dir == 1 && pos > 1) {
      int putPos = pos - 1;

      // The neighbour is moved into pos before the keyed row takes putPos. Example moving up from
      // 3: the row at 2 becomes 3, then the keyed row becomes 2. Done in the other order, both
      // rows would sit at 2 and this update would move both to 3.
      String sql = "UPDATE newspapers SET newspaper_order=" + pos + " WHERE newspaper_order=" + putPos + " ";
      this.database.execSQL(sql);

      sql = "UPDATE newspapers SET newspaper_order=" + putPos + " WHERE newspaper_key=?";
      this.database.execSQL(sql, new Object[] { key });

      // moving downward
    } else if (dir == 2 && pos < maxOrder) {
      int putPos = pos + 1;
      // Mirror of the upward case. Example moving down from 3: the row at 4 becomes 3, then the
      // keyed row becomes 4.
      String sql = "UPDATE newspapers SET newspaper_order=" + pos + " WHERE newspaper_order=" + putPos + " ";
      this.database.execSQL(sql);

      sql = "UPDATE newspapers SET newspaper_order=" + putPos + " WHERE newspaper_key=?";
      this.database.execSQL(sql, new Object[] { key });
    }
  }

  // moves the newspaper at order fromOrder to order toOrder
  public boolean updateOrder(Context context, int fromOrder, int toOrder) {
    // Decides whether a downward move targets the last slot, which takes a shorter path below.
    int maxOrder = getMaxOrder();

    // fromOrder equal to toOrder also takes the else branch, where the steps cancel out and leave the
    // orders unchanged.
    if (fromOrder > toOrder) {
      // Moving up: every row from the target slot on moves down one, so the moved row now sits at
      // fromOrder + 1. Example with orders 1..5, moving 4 to 2: after this step the orders are
      // 1,3,4,5(moved),6.
      String sql = "UPDATE newspapers SET newspaper_order=(newspaper_order+1) WHERE newspaper_order>=" + toOrder;
      SQLiteStatement statement = database.compileStatement(sql);
      int result = statement.executeUpdateDelete();
      statement.close();
      // Each step that must change rows returns false as soon as it changes none; the steps
      // already run stay applied and no change is notified.
      if (result < 1) {
        return false;
      }

      // The moved row is found at fromOrder + 1 because of the shift above; in the example it goes from
      // 5 to 2, leaving 1,2,3,4,6.
      sql = "UPDATE newspapers SET newspaper_order=" + toOrder + " WHERE newspaper_order=" + (fromOrder + 1) + " ";
      statement = database.compileStatement(sql);
      result = statement.executeUpdateDelete();
      statement.close();
      if (result < 1) {
        return false;
      }

      // Closes the gap left at fromOrder + 1; in the example 6 becomes 5, giving 1..5 again. When the
      // moved row was the last one there is no gap and nothing to close.
      sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>=" + (fromOrder + 1);
      statement = database.compileStatement(sql);
      statement.executeUpdateDelete();
      statement.close();

    } else {
      // Moving down to the last slot: the row is parked one past the end, then everything from
      // fromOrder on moves up one. Example with 1..5, moving 2 to 5: 2 becomes 6, then 3,4,5,6 become
      // 2,3,4,5.
      if (maxOrder == toOrder) {

        String sql = "UPDATE newspapers SET newspaper_order=" + (toOrder + 1) + " WHERE newspaper_order=" + fromOrder;

        SQLiteStatement statement = database.compileStatement(sql);
        int result = statement.executeUpdateDelete();
        statement.close();
        if (result < 1) {
          return false;
        }

        sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>=" + fromOrder + " ";

        statement = database.compileStatement(sql);
        result = statement.executeUpdateDelete();
        statement.close();
        if (result < 1) {
          return false;
        }

      } else {
        // Moving down to a middle slot: open the slot after toOrder, park the row there, then
        // close the gap at fromOrder. Example with 1..5, moving 2 to 4: 5 becomes 6, 2 becomes 5, then
        // every order from 2 up drops by one, so the moved row ends at 4.
        String sql = "UPDATE newspapers SET newspaper_order=newspaper_order+1 WHERE newspaper_order>" + toOrder;
        SQLiteStatement statement = database.compileStatement(sql);
        int result = statement.executeUpdateDelete();
        statement.close();
        if (result < 1) {
          return false;
        }

        sql = "UPDATE newspapers SET newspaper_order=" + (toOrder + 1) + " WHERE newspaper_order=" + fromOrder + " ";
        statement = database.compileStatement(sql);
        result = statement.executeUpdateDelete();
        statement.close();
        if (result < 1) {
          return false;
        }

        sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>=" + fromOrder;
        statement = database.compileStatement(sql);
        result = statement.executeUpdateDelete();
        statement.close();
        if (result < 1) {
          return false;
        }
      }
    }

    // A null context skips the change notice, so open cursors registered on DB_URI are not told to
    // reload.
    if (context != null) {
      context.getContentResolver().notifyChange(DB_URI, null);
    }

    return true;
  }

  public Cursor getFavoritesByOrder() {
    return this.database.query("newspapers", new String[] {
        "_id",
        "newspaper_key",
        "newspaper_name",
        "newspaper_url",
        "newspaper_web_url",
        "newspaper_type",
        "counter",
        "newspaper_is_favorite",
        "newspaper_order"
    }, "newspaper_is_favorite=? AND newspaper_is_deleted!=?", new String[] { "1", "1" }, null, null, "newspaper_order COLLATE NOCASE");
  }

  /**
   * Adds one to the usage count that the "usage" sort modes order by; an unknown key changes no
   * row.
   */
  public final void incrementCounter(String key) {
    key = escapeQuotes(key);
    String sql = "UPDATE newspapers SET counter=counter+1 WHERE newspaper_key=?";
    database.execSQL(sql, new Object[] { key });
  }


  // the selection holds the key of the newspaper to remove
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Stores the writable database in the shared field because isAddedByUser below reads through
    // it.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    this.database = db;
    selection = escapeQuotes(selection);

    String whereClause = "newspaper_key=?";
    // The later rows are shifted down before the row is removed or hidden, because getOrder must
    // still find the row and throws when it is missing.
    dbHelper.shiftOrdersAfter(db, selection);

    if (isAddedByUser(selection)) {
      db.delete("newspapers", whereClause, new String[] { selection });
    } else {
      String sql = "UPDATE newspapers SET newspaper_is_deleted=1 WHERE " + whereClause;
      db.execSQL(sql, new Object[] { selection });
    }
    // Reports a count of 1 whatever the statements changed.
    getContext().getContentResolver().notifyChange(uri, null);

    return 1;
  }

  @Override public String getType(Uri uri) {
    return null;
  }

  /**
   * Every row with an order above 0 moves up one slot first, so a new row inserted with order 1,
   * as syncNewspapers supplies, lands at the top without a clash.
   */
  @Override public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    this.database = db;

    dbHelper.shiftOrdersUp(db, 0);

    // SQLiteDatabase.insert returns the new row id, or -1 on failure; failure becomes an
    // SQLException and no change is notified. The returned Uri is the one passed in, not a per-row
    // Uri.
    if (this.database.insert("newspapers", null, values) > 0) {
      getContext().getContentResolver().notifyChange(uri, null);
      return uri;
    } else {
      throw new SQLException("Failed to insert row into " + uri);
    }
  }

  @Override public boolean onCreate() {
    // Only builds the helper; the database itself is opened lazily by the first query, insert,
    // update or delete.
    this.dbHelper = new NewspapersDbHelper(getContext());
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    this.database = db;
    // Passes projection, selection and sort order straight through to the newspapers table.
    Cursor cursor = db
        .query("newspapers", projection, selection, selectionArgs, null, null, sortOrder);
    // Registering the Uri lets the notifyChange calls in insert, update and delete tell this
    // cursor's observers to reload.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Needs the context from the one-argument constructor. It builds a new helper and opens the
   * database for writing so the direct helper methods can be used on an instance created outside
   * the provider framework.
   */
  public NewspapersDbAdapter reopen() {
    this.dbHelper = new NewspapersDbHelper(context);
    this.database = dbHelper.getWritableDatabase();
    return this;
  }

  /**
   * Writes 1 or 0 into the favourite flag of the row with this key; it sends no change notice.
   */
  public final void setFavorite(String key, boolean isFavorite) {
    String escaped = escapeQuotes(key);
    int favorite = isFavorite ? 1 : 0;
    String sql = "UPDATE newspapers SET newspaper_is_favorite=" + favorite + " WHERE newspaper_key=?";
    this.database.execSQL(sql, new Object[] { escaped });
  }

  @Override public int update(Uri uri, ContentValues values, String whereClause, String[] args) {
    // 1: move up
    // 2: move down
    // 3: edit name, url, webUrl, type
    // 4: edit and move to the top

    // getReadableDatabase returns the writable database unless it had to open read-only, so the
    // updates write through it.
    database = dbHelper.getReadableDatabase();
    // The action entry must be present, or the unboxing throws. For actions 1 and 2 the "_id"
    // entry carries the newspaper key as a string, not the numeric row id, and newspaper_order
    // carries the row's current order.
    int action = (Integer) values.get("action");
    if (action == 1) {
      int pos = (Integer) values.get("newspaper_order");
      String key = (String) values.get("_id");

      moveNewspaper(key, pos, 1);

    } else if (action == 2) {
      int pos = (Integer) values.get("newspaper_order");
      String key = (String) values.get("_id");
      moveNewspaper(key, pos, 2);

    } else if (action == 3) { // edit
      // The action code is removed before the update so it is not written as a column.
      values.remove("action");
      database.update("newspapers", values, whereClause, args);

    } else if (action == 4) { // edit and move to the top
      values.remove("action");
      // Moves every ordered row up one before the edit; syncNewspapers sends newspaper_order 1
      // with this action, so the edited row lands in the freed top slot.
      dbHelper.shiftOrdersUp(database, 0);
      database.update("newspapers", values, whereClause, args);
    }

    // Notifies and returns 1 for every action, including codes that matched no branch.
    getContext().getContentResolver().notifyChange(uri, null);

    return 1;
  }

  /**
   * Narrows a long to int and rejects values that do not survive the cast. Example: 2147483648
   * casts to -2147483648, which differs from the input, so it throws.
   */
  public static int toIntChecked(long value) {

    int i = (int) value;

    if (i != value) {
      throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
    }

    return i;
  }

  /**
   * Each response entry is applied to the provider in turn as an insert or an update. Returns the
   * names of entries that were new or had been flagged deleted, joined by ", ".
   */
  public final String syncNewspapers(Activity activity, ArrayList<String> response) {

    String names = "";
    String where = "";
    // where and whereArgs are only set when an entry has a newspaper_key token, so an entry
    // without one reuses the previous entry's key.
    String[] whereArgs = null;

    for (int i = 0; i < response.size(); i++) {
      ContentValues contentValues = new ContentValues();
      String str = response.get(i);
      String key;

      // each entry is a comma separated list of column=value pairs
      StringTokenizer tokenizer = new StringTokenizer(str, ",");
      boolean alreadyExists = false;
      boolean beforeDeleted = false;

      while (tokenizer.hasMoreTokens()) {
        // The limit of 2 keeps any further '=' inside the value; a token with no '=' yields a
        // single field and reading fields[1] throws.
        String[] fields = tokenizer.nextToken().split("=", 2);
        key = fields[0];
        String val = fields[1];
        contentValues.put(key, val);

        if (key.equals("newspaper_key")) {
          // Both flags are checked against the database as it stands when this token is read, so
          // earlier entries in the same response are already applied.
          alreadyExists = hasNewspaper(val);
          beforeDeleted = hasDeletedNewspaper(val);
          where = key + "=?";
          whereArgs = new String[] { val };
        }

        // The flags hold what the tokens read so far have set, so a newspaper_name token that
        // comes before the key token is always collected.
        if (beforeDeleted || !alreadyExists) {
          if (key.equals("newspaper_name")) {
            names += val + ", ";
          }
        }
      }

      // A new entry is stored as a built-in, favourite, visible row with no usage. The insert path
      // shifts the other rows before it takes order 1.
      if (!alreadyExists) {
        contentValues.put("newspaper_addedby", "app");
        contentValues.put("counter", 0);
        contentValues.put("newspaper_is_favorite", 1);
        contentValues.put("newspaper_is_deleted", 0);
        contentValues.put("newspaper_order", 1);

        activity.getContentResolver().insert(DB_URI, contentValues);

      } else {
        // An existing entry is edited (action 3); if it had been flagged deleted it is also shown
        // again and moved to the top (action 4).
        contentValues.put("newspaper_is_deleted", 0);
        int action = 3;
        if (beforeDeleted) {
          contentValues.put("newspaper_order", 1);
          action = 4;
        }
        contentValues.put("action", action);

        activity.getContentResolver().update(DB_URI, contentValues, where, whereArgs);
      }
    }

    // Trims the trailing space and then removes the final comma. Example: "A, B, " becomes "A, B,"
    // and then "A, B". With nothing collected the result is the empty string.
    names = names.trim();
    if (names.length() > 0) {
      names = names.substring(0, names.length() - 1); // remove last comma
    }

    return names;
  }

  public final static Uri AUTHORITY_URI = Uri.parse("content://com.example.norwaynewspapers.NewspaperProvider");

  /**
   * The Uri that syncNewspapers sends to the content resolver and that updateOrder notifies.
   */
  public final static Uri DB_URI = Uri.withAppendedPath(AUTHORITY_URI, "newspapersdata.db");

  private static final int ALL_NEWSPAPERS = 1;
  private static final int NEWSPAPER_ID = 2;
  private static final int FAVORITE_NEWSPAPERS = 3;

  /**
   * Created in onCreate or reopen; every database access goes through it.
   */
  private NewspapersDbHelper dbHelper;
  // Set by insert, query, update, delete and reopen; the public helpers read through it and need
  // one of those to have run first.
  private SQLiteDatabase database;
  /**
   * Only set by the one-argument constructor and only read by reopen.
   */
  private Context context;

  /**
   * No-argument constructor used when the platform instantiates the provider; onCreate then builds
   * the helper from getContext().
   */
  public NewspapersDbAdapter() {
  }

  /**
   * Used for direct, non-provider use; reopen must be called before any helper method.
   */
  public NewspapersDbAdapter(Context context) {
    this.context = context;
  }

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.example.norwaynewspapers.NewspaperProvider", "newspapersdata.db", ALL_NEWSPAPERS);
    uriMatcher.addURI("com.example.norwaynewspapers.NewspaperProvider", "newspapersdata.db", NEWSPAPER_ID);
    uriMatcher.addURI("com.example.norwaynewspapers.NewspaperProvider", "newspapersdata.db", FAVORITE_NEWSPAPERS);
  }

  /**
   * Opens the newspapersdata.db database at schema version 64. It creates the table on first run,
   * migrates on upgrade, and keeps the order column renumbered.
   */
  private static class NewspapersDbHelper extends SQLiteOpenHelper {

    NewspapersDbHelper(Context context) {
      super(context, "newspapersdata.db", null, 64);
    }

    /**
     * Creates the table, inserts the built-in list with order 9999 for every row, then renumbers
     * all rows 1..n by name.
     */
    @Override public void onCreate(SQLiteDatabase sqLiteDatabase) {

      String command = "create table newspapers ("
          + "_id integer primary key autoincrement, "
          + "newspaper_key text not null, "
          + "newspaper_name text not null, "
          + "newspaper_url text not null, "
          + "newspaper_web_url text not null, "
          + "newspaper_type text not null, "
          + "newspaper_is_favorite integer, "
          + "newspaper_is_deleted integer, "
          + "newspaper_order integer, "
          + "newspaper_addedby text not null, "
          + "counter INTEGER"
          + ");";

      Log.d("NewspapersDbAdapter", "onCreate: " + command + ", version:" + sqLiteDatabase.getVersion());

      sqLiteDatabase.execSQL(command);

      insertDefaultNewspapers(sqLiteDatabase, null, null, null, null);
      assignOrderByName(sqLiteDatabase);
    }

    /**
     * Builds one row from the arguments and inserts it. Returns the new row id, or -1 if the
     * insert fails.
     */
    public static long insertNewspaper(SQLiteDatabase sqLiteDatabase, String key, String name, String url, String webUrl,
        String type, String addedBy, int counter, int order, int isFavorite, int isDeleted) {

      key = escapeKey(key);

      ContentValues contentValues = new ContentValues();
      contentValues.put("newspaper_key", key);
      contentValues.put("newspaper_name", name);
      contentValues.put("newspaper_url", url);
      contentValues.put("newspaper_web_url", webUrl);
      contentValues.put("newspaper_type", type);
      contentValues.put("newspaper_addedby", addedBy);
      contentValues.put("counter", counter);
      contentValues.put("newspaper_order", order);
      contentValues.put("newspaper_is_favorite", isFavorite);
      contentValues.put("newspaper_is_deleted", isDeleted);

      return sqLiteDatabase.insert("newspapers", null, contentValues);
    }

    public static String escapeKey(String input) {
      return input.replace("'", "\'");
    }

    /**
     * Each entry is key, name, url, webUrl and type, in that order and at those indexes, as
     * insertDefaultNewspapers reads them. This list is what onCreate inserts and what onUpgrade
     * rebuilds the built-in rows from.
     */
    public final String[][] newspapersData = {
        // {"key","name","url","webUrl","type"}
        {
            "abcnyheter", "ABC Nyheter", "https://www.abcnyheter.no", "https://www.abcnyheter.no", "news"
        }, {
        "adressa", "Adresseavisen", "https://www.adressa.no", "https://www.adressa.no", "news"
    }, {
        "aftenposten", "Aftenposten", "https://www.aftenposten.no", "https://www.aftenposten.no", "news"
    }, {
        "agp", "Agderposten", "https://touch.agderposten.no", "https://www.agderposten.no", "news"
    }, {
        "amta", "Akershus Amtstidende", "https://www.amta.no", "https://www.amta.no", "news"
    }, {
        "altaposten", "Altaposten", "https://www.altaposten.no", "https://www.altaposten.no", "news"
    }, {
        "retten", "Arbeidets Rett", "https://www.retten.no", "https://www.retten.no", "news"
    }, {
        "austagderblad", "Aust Agder Blad", "https://www.austagderblad.no", "https://www.austagderblad.no", "news"
    }, {
        "an", "Avisa Nordland", "https://www.an.no", "https://www.an.no", "news"
    }, {
        "bergensavisen", "Bergensavisen", "https://www.ba.no", "https://www.ba.no", "news"
    }, {
        "bt", "Bergens Tidende", "https://www.bt.no", "https://www.bt.no", "news"
    }, {
        "bladet", "Bladet", "https://www.bladet.no", "https://www.bladet.no", "news"
    }, {
        "itromso", "Bladet Tromsø", "https://www.itromso.no", "https://www.itromso.no", "news"
    }, {
        "blv", "Bladet Vesterålen", "https://www.blv.no", "https://www.blv.no", "news"
    }, {
        "banett", "Brønnøysunds Avis", "https://www.banett.no", "https://www.banett.no", "news"
    }, {
        "budstikka", "Budstikka", "https://www.budstikka.no", "https://www.budstikka.no", "news"
    }, {
        "bygdeposten", "Bygdeposten", "https://www.bygdeposten.no", "https://www.bygdeposten.no", "news"
    }, {
        "cnet", "CNET", "https://www.cnet.com", "https://www.cnet.com", "tech"
    }, {
        "db", "Dagbladet", "https://www.dagbladet.no", "https://www.dagbladet.no", "news"
    }, {
        "dagbladetsport", "Dagbladet Sport", "https://www.dagbladet.no/sport/", "https://www.dagbladet.no/sport/",
        "sport"
    }, {
        "dnno", "Dagens Næringsliv", "https://www.dn.no", "https://www.dn.no", "news"
    }, {
        "demokraten", "Demokraten", "https://www.dagsavisen.no/demokraten", "https://www.dagsavisen.no/demokraten",
        "news"
    }, {
        "digino", "Digi.no", "https://www.digi.no", "https://www.digi.no", "tech"
    }, {
        "dinside", "DinSide", "https://www.dinside.no", "https://www.dinside.no", "news"
    }, {
        "document", "Document", "https://www.document.no", "https://www.document.no", "news"
    }, {
        "dt", "Drammens Tidende", "https://www.dt.no", "https://www.dt.no", "news"
    }, {
        "driva", "Driva", "https://www.driva.no", "https://www.driva.no", "news"
    }, {
        "e24", "E24", "https://e24.no", "https://e24.no", "news"
    }, {
        "enebakkavis", "Enebakk Avis", "https://www.enebakkavis.no", "https://www.enebakkavis.no", "news"
    }, {
        "fvn", "Fædrelandsvennen", "https://www.fvn.no", "https://www.fvn.no", "news"
    }, {
        "finnmarken", "Finnmarken", "https://www.ifinnmark.no", "https://www.ifinnmark.no", "news"
    }, {
        "firda", "Firda", "https://www.firda.no", "https://www.firda.no", "news"
    }, {
        "firdaposten", "Firdaposten", "https://www.firdaposten.no", "https://www.firdaposten.no", "news"
    }, {
        "fjt", "Fjordenes Tidende", "https://www.fjt.no", "https://www.fjt.no", "news"
    }, {
        "fjordingen", "Fjordingen", "https://www.fjordingen.no", "https://www.fjordingen.no", "news"
    }, {
        "framtidinord", "Framtidinord", "https://www.framtidinord.no", "https://www.framtidinord.no", "news"
    }, {
        "fredb", "Fredriksstad Blad", "https://www.f-b.no", "https://www.f-b.no", "news"
    }, {
        "fremover", "Fremover", "https://www.fremover.no", "https://www.fremover.no", "news"
    }, {
        "gamerno", "Gamer.no", "https://www.gamer.no", "https://www.gamer.no", "tech"
    }, {
        "gjengangeren", "Gjengangeren", "https://www.gjengangeren.no", "https://www.gjengangeren.no", "news"
    }, {
        "gjesdalbuen", "Gjesdalbuen", "https://www.gbnett.no", "https://www.gbnett.no", "news"
    }, {
        "glomdalen", "Glåmdalen", "https://www.glomdalen.no", "https://www.glomdalen.no", "news"
    }, {
        "googlenorway", "Google News Norway", "https://news.google.no", "https://news.google.no", "news"
    }, {
        "gd", "Gudbrandsdølen Dagningen", "https://www.gd.no", "https://www.gd.no", "news"
    }, {
        "hahalden", "Halden Arbeiderblad", "https://www.ha-halden.no", "https://www.ha-halden.no", "news"
    }, {
        "hamardagblad", "Hamar Dagblad", "https://www.hamar-dagblad.no", "https://www.hamar-dagblad.no", "news"
    }, {
        "htno", "Harstad Tidende", "https://www.ht.no", "https://www.ht.no", "news"
    }, {
        "havis", "Haugesunds Avis", "https://www.h-avis.no", "https://www.h-avis.no", "news"
    }, {
        "hegnar", "Hegnar", "https://www.hegnar.no", "https://www.hegnar.no", "news"
    }, {
        "helgeland", "Helgeland Arbeiderblad", "https://www.helg.no", "https://www.helg.no", "news"
    }, {
        "ignno", "IGN", "https://nordic.ign.com/m/", "https://nordic.ign.com", "tech"
    }, {
        "innherred", "Innherred", "https://www.innherred.no", "https://www.innherred.no", "news"
    }, {
        "itavisen", "ITavisen", "https://itavisen.no", "https://itavisen.no", "tech"
    }, {
        "indre", "Indre Akershus Blad", "https://www.indre.no", "https://www.indre.no", "news"
    }, {
        "jbl", "Jærbladet", "https://www.jbl.no", "https://www.jbl.no", "news"
    }, {
        "jarlsbergavis", "Jarlsberg Avis", "https://www.jarlsbergavis.no", "https://www.jarlsbergavis.no", "news"
    }, {
        "klassekampen", "Klassekampen", "https://www.klassekampen.no", "https://www.klassekampen.no", "news"
    }, {
        "kv", "Kragerø Blad", "https://www.kv.no", "https://www.kv.no", "news"
    }, {
        "laagendalsposten", "Laagendalsposten", "https://www.laagendalsposten.no", "https://www.laagendalsposten.no",
        "news"
    }, {
        "lindesnes", "Lindesnes", "https://www.l-a.no", "https://www.l-a.no", "news"
    }, {
        "lofotposten", "Lofotposten", "https://www.lofotposten.no", "https://www.lofotposten.no", "news"
    }, {
        "lofot", "Lofot-Tidende", "https://www.lofot-tidende.no", "https://www.lofot-tidende.no", "news"
    }, {
        "magazinet", "Dagen", "https://www.dagen.no", "https://www.dagen.no", "news"
    }, {
        "mossavis", "Moss Avis", "https://www.moss-avis.no", "https://www.moss-avis.no", "news"
    }, {
        "namdalsavisa", "Namdalsavisa", "https://www.namdalsavisa.no", "https://www.namdalsavisa.no", "news"
    }, {
        "nationen", "Nationen", "https://www.nationen.no", "https://www.nationen.no", "news"
    }, {
        "nettavisen", "Nettavisen", "https://www.nettavisen.no", "https://www.nettavisen.no", "news"
    }, {
        "newsnownorway", "NewsNow Norway", "https://www.newsnow.co.uk/h/World+News/Europe/Northern/Norway",
        "https://www.newsnow.co.uk/h/World+News/Europe/Northern/Norway", "news"
    }, {
        "nordlys", "Nordlys", "https://www.nordlys.no", "https://www.nordlys.no", "news"
    }, {
        "nrk", "NRK", "https://www.nrk.no", "https://www.nrk.no", "news"
    }, {
        "opdalingen", "Opdalingen", "https://www.opdalingen.no", "https://www.opdalingen.no", "news"
    }, {
        "oa", "Oppland Arbeiderblad", "https://www.oa.no", "https://www.oa.no", "news"
    }, {
        "oblad", "Østlandets Blad", "https://www.oblad.no", "https://www.oblad.no", "news"
    }, {
        "opno", "Østlands-Posten", "https://www.op.no", "https://www.op.no", "news"
    }, {
        "osloby", "Osloby", "https://www.aftenposten.no/osloby/", "https://www.aftenposten.no/osloby/", "news"
    }, {
        "ostlendingen", "Østlendingen", "https://www.ostlendingen.no", "https://www.ostlendingen.no", "news"
    }, {
        "pd", "Porsgrunn Dagblad", "https://www.pd.no", "https://www.pd.no", "news"
    }, {
        "porten", "Porten", "https://www.porten.no", "https://www.porten.no", "news"
    }, {
        "ranablad", "Rana Blad", "https://www.ranablad.no", "https://www.ranablad.no", "news"
    }, {
        "resett", "Resett", "https://resett.no", "https://resett.no", "news"
    }, {
        "rha", "RHA", "https://www.rha.no", "https://www.rha.no", "news"
    }, {
        "ringblad", "Ringerikes Blad", "https://www.ringblad.no", "https://www.ringblad.no", "news"
    }, {
        "rogalandsavis", "Rogalands Avis", "https://www.dagsavisen.no/rogalandsavis",
        "https://www.dagsavisen.no/rogalandsavis", "news"
    }, {
        "rb", "Romerikes Blad", "https://www.rb.no", "https://www.rb.no", "news"
    }, {
        "rbnett", "Romsdals Budstikke", "https://www.rbnett.no", "https://www.rbnett.no", "news"
    }, {
        "saltenposten", "Saltenposten", "https://saltenposten.no", "https://saltenposten.no", "news"
    }, {
        "sb", "Sandefjords Blad", "https://www.sb.no", "https://www.sb.no", "news"
    }, {
        "sano", "Sarpsborg Arbeiderblad", "https://www.sa.no", "https://www.sa.no", "news"
    }, {
        "smaalenene", "Smaalenene", "https://www.smaalenene.no", "https://www.smaalenene.no", "news"
    }, {
        "sporten", "Sporten", "https://www.sporten.com", "https://www.sporten.com", "sport"
    }, {
        "solno", "SOL", "https://sol.no", "https://sol.no", "news"
    }, {
        "solnosport", "SOL Sport", "https://sol.no/sport", "https://sol.no/sport", "sport"
    }, {
        "sognavis", "Sogn Avis", "https://www.sognavis.no", "https://www.sognavis.no", "news"
    }, {
        "storm", "Storm", "https://www.storm.no", "https://www.storm.no", "news"
    }, {
        "thesportbible", "Sport Bible", "https://www.sportbible.com", "https://www.sportbible.com", "sport"
    }, {
        "aftenbladet", "Stavanger Aftenblad", "https://www.aftenbladet.no", "https://www.aftenbladet.no", "news"
    }, {
        "strandbuen", "Strandbuen", "https://www.strandbuen.no", "https://www.strandbuen.no", "news"
    }, {
        "sunnhordland", "Sunnhordland Land", "https://www.sunnhordland.no", "https://www.sunnhordland.no", "news"
    }, {
        "smp", "Sunnmørsposten", "https://www.smp.no", "https://www.smp.no", "news"
    }, {
        "startsiden", "Startsiden", "https://www.startsiden.no", "https://www.startsiden.no", "news"
    }, {
        "steigan", "Steigan", "https://steigan.no", "https://steigan.no", "news"
    }, {
        "ta", "Telemarksavisa", "https://www.ta.no", "https://www.ta.no", "news"
    }, {
        "tekno", "Tek.no", "https://www.tek.no", "https://www.tek.no", "tech"
    }, {
        "telen", "Telen", "https://www.telen.no", "https://www.telen.no", "news"
    }, {
        "tk", "Tidens Krav", "https://www.tk.no", "https://www.tk.no", "news"
    }, {
        "tb", "Tønsbergs Blad", "https://www.tb.no", "https://www.tb.no", "news"
    }, {
        "folkebladet", "Troms Folkeblad", "https://www.folkebladet.no", "https://www.folkebladet.no", "news"
    }, {
        "tavisa", "Trønder-Avisa", "https://www.t-a.no", "https://www.t-a.no", "news"
    }, {
        "tv2", "TV2", "https://www.tv2.no", "https://www.tv2.no", "news"
    }, {
        "varden", "Varden", "https://touch.varden.no", "https://www.varden.no", "news"
    }, {
        "vl", "Vårt Land", "https://www.vl.no", "https://www.vl.no", "news"
    }, {
        "vg", "Verdens Gang", "https://www.vg.no", "https://www.vg.no", "news"
    }, {
        "volno", "Vesterålen Online", "https://www.vol.no", "https://www.vol.no", "news"
    }, {
        "yrno", "YR", "https://www.yr.no", "https://www.yr.no", "news"
    },
    };

    /**
     * Inserts every built-in entry. With null maps every row starts with counter 0, order 9999,
     * not deleted and not favourite. With maps from onUpgrade, any key found among the saved
     * counters gets its saved counter, order, favourite and deleted values back.
     */
    public void insertDefaultNewspapers(SQLiteDatabase sqLiteDatabase, Map<String, Integer> hmapCounters,
        Map<String, Integer> hmapOrders, Map<String, Integer> hmapDeleteds, Map<String, Integer> hmapFavorites) {

      try {
        for (int i = 0; i < newspapersData.length; i++) {

          String key = newspapersData[i][0];
          String name = newspapersData[i][1];
          String url = newspapersData[i][2];
          String webUrl = newspapersData[i][3];
          String type = newspapersData[i][4];
          int counter = 0;
          // 9999 parks the row after any numbered row until assignOrderByName or
          // assignOrderByOrder renumbers it.
          int order = 9999;
          int isDeleted = 0;
          int isFavorite = 0;

          if (hmapCounters != null) {
            if (hmapCounters.get(key) != null) {
              counter = hmapCounters.get(key);
              // The four maps are filled together in onUpgrade, so a key found in hmapCounters is
              // also present in the other three and the unboxing does not meet a null.
              order = hmapOrders.get(key);
              isFavorite = hmapFavorites.get(key);
              isDeleted = hmapDeleteds.get(key);
            }
          }

          Log.d("NewspapersDbAdapter", "bulkInsert: " + key + "|" + name + "|" + url + "|" + webUrl + "|"
              + type + "|app|" + counter + "|" + isFavorite + "|" + isDeleted);

          // On that platform release the entry with this key is skipped.
          if (Build.VERSION.RELEASE.equals("4.2.1")) {
            if (key.equals("sondakika")) {
              continue;
            }
          }

          insertNewspaper(sqLiteDatabase, key, name, url, webUrl, type, "app", counter, order,
              isFavorite, isDeleted);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Numbers every row 1, 2, 3, ... by name without regard to case, covering rows flagged deleted
     * as well. Each update is keyed by newspaper_key.
     */
    public void assignOrderByName(SQLiteDatabase sqLiteDatabase) {
      int order = 1;
      Cursor cursor = sqLiteDatabase.query("newspapers", new String[] {
          "_id",
          "newspaper_key", "newspaper_order"
      }, null, null, null, null, "newspaper_name COLLATE NOCASE");
      if (cursor.moveToFirst()) {
        do {
          sqLiteDatabase.execSQL("UPDATE newspapers SET newspaper_order=" + order + " WHERE newspaper_key=?",
              new Object[] { cursor.getString(1) });
          ++order;
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    /**
     * Renumbers every row 1..n while keeping the current sequence, with ties broken by name.
     * Example: orders 2, 5, 9999, 9999 become 1, 2, 3, 4, and the two 9999 rows take 3 and 4 in
     * name order.
     */
    public void assignOrderByOrder(SQLiteDatabase sqLiteDatabase) {
      int order = 1;
      Cursor cursor = sqLiteDatabase.query("newspapers", new String[] {
          "_id",
          "newspaper_key", "newspaper_order"
      }, null, null, null, null, "newspaper_order, newspaper_name COLLATE NOCASE");
      if (cursor.moveToFirst()) {
        do {
          sqLiteDatabase.execSQL("UPDATE newspapers SET newspaper_order=" + order + " WHERE newspaper_key=?",
              new Object[] { cursor.getString(1) });
          ++order;
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    @Override public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
    }

    /**
     * Reads one row's order. simpleQueryForLong throws when no row matches the key, and
     * toIntChecked rejects values outside the int range.
     */
    private int getOrder(SQLiteDatabase db, String key) {
      String sql = "SELECT newspaper_order FROM newspapers WHERE newspaper_key = ?";
      SQLiteStatement statement = db.compileStatement(sql);
      statement.bindString(1, key);
      long order = statement.simpleQueryForLong();
      statement.close();
      return toIntChecked(order);
    }

    /**
     * Shifts every row ordered after this key down one slot. Example with orders 1..5 and the key
     * at 2: rows 3, 4 and 5 become 2, 3 and 4. The key's own row keeps its value.
     */
    public void shiftOrdersAfter(SQLiteDatabase db, String key) {
      int order = getOrder(db, key);
      String sql = "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + order;
      db.execSQL(sql);
    }

    /**
     * Runs the column migrations for the old version in sequence, then replaces the built-in rows
     * while keeping their saved state. Rows added by the user are only touched by the migration
     * statements.
     */
    @Override public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

      Log.d("NewspapersDbAdapter",
          "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

      // Each block tests oldVersion with <=, so a database several versions behind runs every
      // later block as well, in the order written.
      if (oldVersion <= 7) {
        sqLiteDatabase.execSQL("ALTER TABLE newspapers ADD newspaper_is_favorite integer");

        sqLiteDatabase.execSQL("ALTER TABLE newspapers ADD newspaper_web_url text");

        sqLiteDatabase.execSQL("ALTER TABLE newspapers ADD newspaper_is_deleted integer");

        // Fills the new web address from the existing url, and makes user rows visible favourites.
        sqLiteDatabase.execSQL("UPDATE newspapers SET newspaper_web_url = newspaper_url");

        sqLiteDatabase.execSQL(
            "UPDATE newspapers SET newspaper_is_favorite=1, newspaper_is_deleted=0 WHERE newspaper_addedby='user'");
      }

      if (oldVersion <= 8) {
        sqLiteDatabase.execSQL("ALTER TABLE newspapers ADD newspaper_order integer");
      }

      if (oldVersion <= 9) {
        // Replaces single quotes with backticks in existing keys and names.
        sqLiteDatabase.execSQL("UPDATE newspapers SET newspaper_key = REPLACE(newspaper_key,\"'\",'`')");

        sqLiteDatabase.execSQL("UPDATE newspapers SET newspaper_name = REPLACE(newspaper_name,\"'\",'`')");
      }

      Map<String, Integer> hmapCounters = new HashMap<String, Integer>();
      Map<String, Integer> hmapOrders = new HashMap<String, Integer>();
      Map<String, Integer> hmapDeleteds = new HashMap<String, Integer>();
      Map<String, Integer> hmapFavorites = new HashMap<String, Integer>();

      // Only built-in rows are saved and later deleted; user-added rows are left as they are.
      String selection = "newspaper_addedby='app'";

      Cursor cursor = sqLiteDatabase.query("newspapers", new String[] {
          "_id",
          "newspaper_key",
          "newspaper_name",
          "newspaper_url",
          "newspaper_type",
          "newspaper_is_favorite",
          "newspaper_addedby",
          "counter",
          "newspaper_is_deleted",
          "newspaper_order"
      }, selection, null, null, null, null);

      if (cursor.moveToFirst()) {
        do {
          // The indexes follow the projection above: 1 key, 5 favourite, 7 counter, 8 deleted, 9
          // order.
          String key = cursor.getString(1);
          int counter = cursor.getInt(7);
          int order = cursor.getInt(9);
          int isDeleted = cursor.getInt(8);
          int isFavorite = cursor.getInt(5);

          // Databases from version 19 or older get their built-in favourites cleared during the
          // rebuild.
          if (oldVersion <= 19) {
            isFavorite = 0;
          }

          hmapCounters.put(key, counter);
          hmapOrders.put(key, order);
          hmapDeleteds.put(key, isDeleted);
          hmapFavorites.put(key, isFavorite);
        } while (cursor.moveToNext());
      }
      cursor.close();

      // delete all default newspapers
      sqLiteDatabase.execSQL("DELETE FROM newspapers WHERE " + selection);

      // Built-in entries that are no longer in newspapersData are dropped here, and new entries
      // arrive with order 9999 and default state.
      insertDefaultNewspapers(sqLiteDatabase, hmapCounters, hmapOrders, hmapDeleteds, hmapFavorites);

      // Closes the gaps left by dropped rows and moves the 9999 rows to the end of the list,
      // numbered by name.
      assignOrderByOrder(sqLiteDatabase);
    }

    /**
     * Opens a free slot at number + 1 by moving every higher order up one. With 0 every row with a
     * positive order moves, which frees slot 1.
     */
    public void shiftOrdersUp(SQLiteDatabase db, int number) {
      db.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order+1 WHERE newspaper_order>" + number);
    }
  }
}
