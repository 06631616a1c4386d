package com.veldeno.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public final class SessionStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SessionStore store = new SessionStore(context);

  @Test public void recordsDecryptOnlyUnderTheirOwnName() throws Exception {
    store.session(new JSONObject().put("id", "D101")); store.pending(new JSONObject().put("job_id", "J1"));
    assertEquals("D101", store.session().getString("id"));
    assertEquals("J1", store.pending().getString("job_id"));
    final SharedPreferences preferences = context.getSharedPreferences("plus_driver_native", Context.MODE_PRIVATE);
    preferences.edit().putString("pending", preferences.getString("session", null)).putString("session", "AAAA").commit();
    assertNull(store.pending()); assertTrue(preferences.contains("pending"));
    assertNull(store.session()); assertFalse(preferences.contains("session"));
  }

  @Test @Config(qualifiers = "ar") public void languageFollowsTheSystemUntilChosen() {
    assertTrue(store.isArabic());
    store.setArabic(false);
    assertFalse(new SessionStore(context).isArabic());
  }
}
