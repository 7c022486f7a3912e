package com.fenvonex.norwaynewspapers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {

  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  @Test public void providerListsDefaultsNumberedByName() {
    Cursor cursor = resolver.query(NewspapersDbAdapter.DB_URI, new String[] { "newspaper_order", "newspaper_name" },
        null, null, "newspaper_order");
    assertEquals(114, cursor.getCount());
    String previous = "";
    for (int order = 1; cursor.moveToNext(); order++) {
      assertEquals(order, cursor.getInt(0));
      assertEquals(true, previous.compareToIgnoreCase(cursor.getString(1)) <= 0);
      previous = cursor.getString(1);
    }
    cursor.close();
  }
}
