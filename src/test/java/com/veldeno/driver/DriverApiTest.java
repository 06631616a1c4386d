package com.veldeno.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.veldeno.stubs.DriverServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class DriverApiTest {
  private final SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
  private final DriverApi api = new DriverApi(store);

  @Before public void start() throws Exception { DriverServer.start(); }
  @After public void stop() { DriverServer.stop(); }

  @Test public void signedInCallsUseTheStoredSessionUntilSignOut() throws Exception {
    api.signIn("D101", "road-101");
    assertEquals("Omar Haddad", store.session().getString("name"));
    api.update(new JSONObject().put("job_id", "J1").put("event", "accept"));
    assertEquals("accepted", api.jobs(true).getJSONObject(0).getString("assignment_status"));
    api.signOut();
    assertEquals(401, status(() -> api.jobs(false)));
  }

  @Test public void refusalsCarryTheirStatus() throws Exception {
    // With the server down, a 401 shows that no request was made.
    DriverServer.stop();
    assertEquals(401, status(() -> api.jobs(false)));
    DriverServer.start();
    assertEquals(401, status(() -> api.signIn("D101", "wrong")));
    assertNull(store.session());
    store.session(api.signIn("D101", "road-101").put("csrf", "forged"));
    assertEquals(419, status(() -> api.jobs(false)));
  }

  @Test public void activationMakesADriverWhoCanSignInOnce() throws Exception {
    final String id = api.activate("INV-2048", "fresh-pass");
    assertEquals("Sami Nasser", api.signIn(id, "fresh-pass").getString("name"));
    assertEquals(404, status(() -> api.activate("INV-2048", "again")));
  }

  private static int status(Callable<?> call) throws Exception {
    try { call.call(); } catch (DriverApi.Failure failure) { return failure.status; }
    fail("no failure"); return 0;
  }
}
