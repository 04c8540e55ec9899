// Stand-in for Google Play services' tasks API (needs the Play services app, not on this device):
// a task that is already complete, with a result or an exception. Listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

  private final TResult mResult;
  private final Exception mException;
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());

  public Task(TResult result, Exception exception) {
    mResult = result;
    mException = exception;
  }

  public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
    if (mException == null) mMainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onSuccess(mResult);
      }
    });
    return this;
  }

  public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
    if (mException != null) mMainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onFailure(mException);
      }
    });
    return this;
  }
}
