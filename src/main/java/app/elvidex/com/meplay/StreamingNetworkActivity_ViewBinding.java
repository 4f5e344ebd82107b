/*
 * Connects StreamingNetworkActivity to its views under a root view: the network switch is assigned
 * to networkSwitch and its clicks go to onClick(View), while back button clicks go to the
 * no-argument onClick. Both views are kept in fields so unbind can detach their debouncing
 * listeners, clear networkSwitch and then let the superclass release its own bindings.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.Switch;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class StreamingNetworkActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
  private StreamingNetworkActivity target;

  private View view7f090256;

  private View view7f09006b;

  @UiThread
  public StreamingNetworkActivity_ViewBinding(StreamingNetworkActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StreamingNetworkActivity_ViewBinding(final StreamingNetworkActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, and the quoted description is used in that
    // error message.
    view = Utils.findRequiredView(source, R.id.network_switch, "field 'networkSwitch' and method 'onClick'");
    target.networkSwitch = Utils.castView(view, R.id.network_switch, "field 'networkSwitch'", Switch.class);
    view7f090256 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onClick'");
    view7f09006b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    StreamingNetworkActivity target = this.target;
    // target is nulled before anything else is cleared, so a second unbind call fails here with
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.networkSwitch = null;

    view7f090256.setOnClickListener(null);
    view7f090256 = null;
    view7f09006b.setOnClickListener(null);
    view7f09006b = null;

    super.unbind();
  }
}
