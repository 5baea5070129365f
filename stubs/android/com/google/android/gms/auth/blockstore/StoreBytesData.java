// Stand-in for com.google.android.gms.auth.blockstore.StoreBytesData (Google Play services Block
// Store), a device service this machine lacks: the request to store bytes.
package com.google.android.gms.auth.blockstore;

public final class StoreBytesData {
  final byte[] bytes;
  final boolean shouldBackupToCloud;

  private StoreBytesData(byte[] bytes, boolean shouldBackupToCloud) {
    this.bytes = bytes;
    this.shouldBackupToCloud = shouldBackupToCloud;
  }

  public static final class Builder {
    private byte[] bytes;
    private boolean shouldBackupToCloud;

    public Builder setBytes(byte[] bytes) {
      this.bytes = bytes.clone();
      return this;
    }

    // This machine has no cloud; the choice is kept with the request only.
    public Builder setShouldBackupToCloud(boolean shouldBackupToCloud) {
      this.shouldBackupToCloud = shouldBackupToCloud;
      return this;
    }

    public StoreBytesData build() {
      if (bytes == null) {
        throw new IllegalStateException("setBytes was not called");
      }
      return new StoreBytesData(bytes, shouldBackupToCloud);
    }
  }
}
