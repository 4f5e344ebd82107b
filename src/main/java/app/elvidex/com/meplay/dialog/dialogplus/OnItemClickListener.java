package app.elvidex.com.meplay.dialog.dialogplus;

import android.view.View;

/**
 * Listener for catching item click events
 */
public interface OnItemClickListener {

  /**
   * Activates callback for item click
   *
   * @param dialog DialogPlus implementation
   * @param item   clicked item
   * @param view   click item view
   * @param position   clicked item position
   */
  void onItemClick(DialogPlus dialog, Object item, View view, int position);

}
