/*
 * Callback with one method that receives an int for the selected item.
 */
package app.model;

public interface OnSelectListener {
    public void onSelect(int selectedItem);
  }
