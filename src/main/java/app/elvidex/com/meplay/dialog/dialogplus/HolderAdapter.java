/*
 * Holder backed by a BaseAdapter that reports item clicks to a listener.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

import android.widget.BaseAdapter;

public interface HolderAdapter extends Holder {

    void setOnItemClickListener(OnHolderListener onItemClickListener);

    void setAdapter(BaseAdapter adapter);

}
