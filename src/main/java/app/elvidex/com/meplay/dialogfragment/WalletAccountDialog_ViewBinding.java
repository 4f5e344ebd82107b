/*
 * Looks up the wallet dialog's views in an inflated layout, stores them into the dialog's fields,
 * and wires two click handlers: the fund-wallet text calls fundWallet() and the title calls
 * goBack(). The constructor must run against a layout containing every listed id. unbind() undoes
 * this work once, clearing the fields and detaching both listeners so the views no longer reach
 * the dialog.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WalletAccountDialog_ViewBinding implements Unbinder {
  /**
   * Held only until unbind(). A null value afterwards is what marks the binding as cleared.
   */
  private WalletAccountDialog target;

  /**
   * Kept so unbind() can remove the fund-wallet listener. The title view in the next field serves
   * the same role for goBack.
   */
  private View view7f090157;

  private View view7f09038d;

  @UiThread
  public WalletAccountDialog_ViewBinding(WalletAccountDialog target, View source) {
    this.target = target;

    View view;
    target.backBtn = Utils.findRequiredViewAsType(source, R.id.back_button, "field 'backBtn'", ImageView.class);
    target.walletHist = Utils.findRequiredViewAsType(source, R.id.wallet_history, "field 'walletHist'", TextView.class);
    target.walletBalance = Utils.findRequiredViewAsType(source, R.id.wallet_balance, "field 'walletBalance'", TextView.class);
    // Looked up once as a plain View because it serves both as the fundWallet field and as the
    // click source. castView then checks its type.
    view = Utils.findRequiredView(source, R.id.fund_wallet, "field 'fundWallet' and method 'fundWallet'");
    target.fundWallet = Utils.castView(view, R.id.fund_wallet, "field 'fundWallet'", TextView.class);
    view7f090157 = view;
    // The debouncing listener drops a second click that arrives before the first is handled, so a
    // double tap does not run fundWallet() twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fundWallet();
      }
    });
    target.transferFunds = Utils.findRequiredViewAsType(source, R.id.transfer_funds, "field 'transferFunds'", TextView.class);
    target.subscribe = Utils.findRequiredViewAsType(source, R.id.subscribe, "field 'subscribe'", TextView.class);
    target.activate = Utils.findRequiredViewAsType(source, R.id.activate, "field 'activate'", TextView.class);
    target.activateInstr = Utils.findRequiredViewAsType(source, R.id.activate_instr, "field 'activateInstr'", TextView.class);
    target.subPlanCont = Utils.findRequiredViewAsType(source, R.id.sub_plan_container, "field 'subPlanCont'", LinearLayout.class);
    target.balanceCont = Utils.findRequiredViewAsType(source, R.id.balance_container, "field 'balanceCont'", LinearLayout.class);
    target.btnsCont = Utils.findRequiredViewAsType(source, R.id.buttons_container, "field 'btnsCont'", LinearLayout.class);
    target.loadingInd = Utils.findRequiredViewAsType(source, R.id.loading_indicator, "field 'loadingInd'", RelativeLayout.class);
    target.subPlanRadioGr = Utils.findRequiredViewAsType(source, R.id.sub_plan_radio_group, "field 'subPlanRadioGr'", RadioGroup.class);
    // The title gets only a click handler and no dialog field, so its view is held solely in
    // view7f09038d.
    view = Utils.findRequiredView(source, R.id.title, "method 'goBack'");
    view7f09038d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WalletAccountDialog target = this.target;
    // A second unbind() fails here instead of reaching the listener views, which were already
    // nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backBtn = null;
    target.walletHist = null;
    target.walletBalance = null;
    target.fundWallet = null;
    target.transferFunds = null;
    target.subscribe = null;
    target.activate = null;
    target.activateInstr = null;
    target.subPlanCont = null;
    target.balanceCont = null;
    target.btnsCont = null;
    target.loadingInd = null;
    target.subPlanRadioGr = null;

    // Both anonymous listeners reference target, so they are removed here; otherwise the views
    // would keep the dialog reachable.
    view7f090157.setOnClickListener(null);
    view7f090157 = null;
    view7f09038d.setOnClickListener(null);
    view7f09038d = null;
  }
}
