// Stand-in for com.google.android.gms.auth.blockstore.BlockstoreClient (Google Play services
// Block Store), a device service this machine lacks. Answers come as real, completed Tasks.
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class BlockstoreClient {
  BlockstoreClient() {}

  // Replaces what is stored and answers the number of bytes stored.
  public Task<Integer> storeBytes(StoreBytesData data) {
    Blockstore.put(data.bytes);
    return Tasks.forResult(data.bytes.length);
  }

  // Answers the stored bytes, or no bytes when nothing was stored.
  public Task<byte[]> retrieveBytes() {
    return Tasks.forResult(Blockstore.get());
  }
}
