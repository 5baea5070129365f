// Stand-in for com.google.android.gms.auth.blockstore.Blockstore (Google Play services Block
// Store), a device service this machine lacks. The device's store is kept here for the process.
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public final class Blockstore {
  private static byte[] stored = new byte[0];

  private Blockstore() {}

  /**
   * The context is ignored: every client shares this class's one store.
   */
  public static BlockstoreClient getClient(Context context) {
    return new BlockstoreClient();
  }

  // For the host (tests and the start launcher): empties the store, as on a fresh device.
  public static synchronized void reset() {
    stored = new byte[0];
  }

  static synchronized void put(byte[] bytes) {
    stored = bytes.clone();
  }

  static synchronized byte[] get() {
    return stored.clone();
  }
}
