/*
 * Contract for dialog content that builds its view under a given parent and accepts a header,
 * footer, background resource and key listener.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface Holder {

    View getInflatedView();

    void setBackgroundResource(int backgroundResource);

    View getFooter();

    void addFooter(View footer);

    View getHeader();

    void addHeader(View header);

    View getView(LayoutInflater inflater, ViewGroup parent);

    void setOnKeyListener(View.OnKeyListener keyListener);

}
