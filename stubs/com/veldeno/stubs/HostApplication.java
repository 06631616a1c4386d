/*
 * Stand-in for the device under Robolectric: the host Application that robolectric.properties
 * names. On create it installs the AndroidKeyStore stand-in, replacing any earlier provider of that
 * name, since each Robolectric run loads its own copy of the provider's class.
 */
package com.veldeno.stubs;

import android.app.Application;

import java.security.Security;

public final class HostApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new KeystoreProvider());
  }
}
