/*
 * Supplies a DialogPlus's content as a vertical stack of three FrameLayouts: header, inflated
 * layout and footer. Setters only store values that getView applies, so setBackgroundResource and
 * setOnKeyListener take effect only when called before getView. addHeader and addFooter put views
 * into containers that getView creates, so they need getView to have run.
 */
package app.elvidex.com.meplay.dialog.dialogplus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Holder whose content is a layout resource, stacked between an optional header and footer.
 */
public class ViewHolder implements Holder {

    private final int viewResourceId;
    /**
     * 0 means no background; getView applies only a nonzero id.
     */
    private int backgroundResource;

    private ViewGroup headerContainer;
    private View headerView;
    private ViewGroup footerContainer;
    private View footerView;
    private View contentView;
    /**
     * Goes on the content container, not on the inflated view, and only if set before getView.
     */
    private View.OnKeyListener keyListener;

    public ViewHolder(int viewResourceId) {
        this.viewResourceId = viewResourceId;
    }

    @Override
    public View getInflatedView() {
        return contentView;
    }

    @Override
    public void setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
    }

    @Override
    public View getFooter() {
        return footerView;
    }

    @Override
    public void addFooter(View footer) {
        // A null footer is ignored and leaves any earlier one in place; a second footer goes into
        // the same FrameLayout on top of the first, and getFooter returns only the latest.
        if (footer == null) {
            return;
        }
        footerContainer.addView(footer);
        footerView = footer;
    }

    @Override
    public View getHeader() {
        return headerView;
    }

    @Override
    public void addHeader(View header) {
        // As with the footer, null is ignored, and a later header overlays an earlier one in the
        // same container.
        if (header == null) {
            return;
        }
        headerContainer.addView(header);
        headerView = header;
    }

    /**
     * Builds header, content and footer containers top to bottom and inflates the layout into the
     * content container. Call it before addHeader or addFooter.
     */
    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout outmost = new LinearLayout(inflater.getContext());
        outmost.setOrientation(LinearLayout.VERTICAL);
        if (backgroundResource != 0) {
            outmost.setBackgroundResource(backgroundResource);
        }

        headerContainer = new FrameLayout(inflater.getContext());
        FrameLayout contentContainer = new FrameLayout(inflater.getContext());
        footerContainer = new FrameLayout(inflater.getContext());
        outmost.addView(headerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outmost.addView(contentContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outmost.addView(footerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With attachToRoot false, inflate returns the layout itself, sized with the container's
        // layout params, so it can be kept in contentView before being added.
        contentView = inflater.inflate(viewResourceId, contentContainer, false);
        contentContainer.addView(contentView);
        if (keyListener != null) {
            contentContainer.setOnKeyListener(keyListener);
        }
        return outmost;
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }
}
