/*
 * Callbacks for sync progress, cancellation, and completion with an optional error.
 */
package com.belnelia.browser.sync;

public interface ISyncListener {
  void onSyncProgress(int current, int total, int item);

  void onSyncCancelled();

  void onSyncEnd(Throwable e);
}
