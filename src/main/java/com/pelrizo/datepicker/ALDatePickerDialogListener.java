package com.pelrizo.datepicker;

/**
 * The callback interface used to indicate the user was done with the task.
 */
public interface ALDatePickerDialogListener {

  /**
   * Called when a button was clicked.
   */
  public void onBtnClick(int pDatePickerId, int pYear, int pMonth, int pDay);

}
