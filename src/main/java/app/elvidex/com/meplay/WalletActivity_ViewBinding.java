/*
 * Connects WalletActivity's annotated fields to its layout views and routes clicks to the
 * activity. The back button calls goBack. The history, fund, transfer, subscribe and activate
 * views all call one onClick(View) and pass the clicked view, so that method must tell them apart
 * itself. walletBalance and activateInstr are bound for display only, with no listener. unbind
 * nulls every field, detaches all six listeners, then lets the base binding clear its own fields,
 * and it throws if called twice.
 */
package app.elvidex.com.meplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WalletActivity_ViewBinding extends BottomSheetableActivity_ViewBinding {
	private WalletActivity target;

	/**
	 * Each clickable view is kept so its listener can be removed in unbind.
	 */
	private View backButtonViewRef;
	private View walletHistoryViewRef;
	private View fundWalletViewRef;
	private View transferFundsViewRef;
	private View subscribeViewRef;
	private View activateViewRef;

	@UiThread
	public WalletActivity_ViewBinding(WalletActivity target)
	{
		// Without an explicit source, views are looked up from the window's decor view.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public WalletActivity_ViewBinding(final WalletActivity target, View source)
	{
		super(target, source);

		this.target = target;

		View view;
		// If the id is missing, the description string names the field and method in the failure.
		view = Utils.findRequiredView(source, R.id.back_button, "field 'backBtn' and method 'goBack'");
		target.backBtn = Utils.castView(view, R.id.back_button, "field 'backBtn'", ImageView.class);
		this.backButtonViewRef = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.goBack();
			}
		});
		// The clicked view is passed through so that the shared onClick can branch on which view
		// fired.
		view = Utils.findRequiredView(source, R.id.wallet_history, "field 'walletHist' and method 'onClick'");
		target.walletHist = Utils.castView(view, R.id.wallet_history, "field 'walletHist'", TextView.class);
		this.walletHistoryViewRef = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		// Bound without a listener, since the balance is only displayed.
		target.walletBalance = Utils.findRequiredViewAsType(source, R.id.wallet_balance, "field 'walletBalance'", TextView.class);
		view = Utils.findRequiredView(source, R.id.fund_wallet, "field 'fundWallet' and method 'onClick'");
		target.fundWallet = Utils.castView(view, R.id.fund_wallet, "field 'fundWallet'", TextView.class);
		this.fundWalletViewRef = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.transfer_funds, "field 'transferFunds' and method 'onClick'");
		target.transferFunds = Utils.castView(view, R.id.transfer_funds, "field 'transferFunds'", TextView.class);
		this.transferFundsViewRef = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.subscribe, "field 'subscribe' and method 'onClick'");
		target.subscribe = Utils.castView(view, R.id.subscribe, "field 'subscribe'", TextView.class);
		this.subscribeViewRef = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.activate, "field 'activate' and method 'onClick'");
		target.activate = Utils.castView(view, R.id.activate, "field 'activate'", TextView.class);
		this.activateViewRef = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick(p0);
			}
		});
		// Display-only text with no click handling.
		target.activateInstr = Utils.findRequiredViewAsType(source, R.id.activate_instr, "field 'activateInstr'", TextView.class);
	}

	@Override
	public void unbind() {
		WalletActivity target = this.target;
		// Cleared on the first unbind, so a repeated call fails here.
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

		// Removing each listener releases its reference to the activity.
		this.backButtonViewRef.setOnClickListener(null);
		this.backButtonViewRef = null;
		this.walletHistoryViewRef.setOnClickListener(null);
		this.walletHistoryViewRef = null;
		this.fundWalletViewRef.setOnClickListener(null);
		this.fundWalletViewRef = null;
		this.transferFundsViewRef.setOnClickListener(null);
		this.transferFundsViewRef = null;
		this.subscribeViewRef.setOnClickListener(null);
		this.subscribeViewRef = null;
		this.activateViewRef.setOnClickListener(null);
		this.activateViewRef = null;

		// The base binding is cleared last, after this class's own fields and listeners.
		super.unbind();
	}
}
