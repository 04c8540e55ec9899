package com.pelrizo.edittext;

import android.view.KeyEvent;

/**
 * Lets code outside the EditText intercept keys before the input method handles them.
 */
public interface ALKeyPreImeListener {

  /**
   * Called when a key is dispatched to the EditText.  This allows listeners to
   * get a chance to respond before the EditText has a chance to act on the key.
   *
   * @param keyCode The key code.
   * @param event The key event.
   * @return True if the listener has consumed the event, false otherwise.
   */
  public boolean onKeyPreIme(int keyCode, KeyEvent event);

}
