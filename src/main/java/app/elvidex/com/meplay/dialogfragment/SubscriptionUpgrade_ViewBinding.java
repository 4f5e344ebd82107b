/*
 * Connects SubscriptionUpgrade's annotated fields to views in the inflated layout by id and routes
 * their clicks to its handler methods. The constructor does every lookup at bind time, and unbind
 * reverses each one. Each clickable view is kept in a field so unbind can remove its listener. The
 * target reference is cleared so the same binding cannot be unbound twice.
 */
package app.elvidex.com.meplay.dialogfragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.widget.NestedScrollView;

import app.elvidex.com.meplay.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SubscriptionUpgrade_ViewBinding implements Unbinder {
    private SubscriptionUpgrade target;

    /**
     * Each of these fields holds a view that received a click listener, for unbind to detach. The
     * flutterwave wrapper is stored in view2131296585 and the gtpay wrapper in view2131296616.
     */
    private View view2131296325;
    private View view2131296625;
    private View view2131296772;
    private View view2131296961;
    private View view2131297229;
    private View view2131297111;
    private View view2131296616;
    private View view2131296585;

    @UiThread
    public SubscriptionUpgrade_ViewBinding(final SubscriptionUpgrade target, View source) {
        this.target = target;

        target.viewSwitcher = Utils.findRequiredViewAsType(source, R.id.viewSwitcher, "field 'viewSwitcher'", ViewSwitcher.class);
        View view;
        // This view both fills a field and gets a listener, so it is looked up once and cast
        // separately.
        view = Utils.findRequiredView(source, R.id.flutterwave_payment_wrapper, "field 'flutterwavePayBtn' and method 'wrapperClicks'");
        target.flutterwavePayBtn = Utils.castView(view, R.id.flutterwave_payment_wrapper, "field 'flutterwavePayBtn'", LinearLayout.class);
        view2131296585 = view;
        // DebouncingOnClickListener drops a click that arrives before its re-enable step has run
        // on the main thread, so a quick double tap calls wrapperClicks once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.wrapperClicks(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.gtpay_wrapper, "field 'gtPayBtn' and method 'wrapperClicks'");
        target.gtPayBtn = Utils.castView(view, R.id.gtpay_wrapper, "field 'gtPayBtn'", LinearLayout.class);
        view2131296616 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.wrapperClicks(p0);
            }
        });
        target.loadingInd = Utils.findRequiredViewAsType(source, R.id.loading_indicator, "field 'loadingInd'", RelativeLayout.class);
        target.ravePaymentBtnText = Utils.findRequiredViewAsType(source, R.id.rave_payment_button_text, "field 'ravePaymentBtnText'", TextView.class);
        target.gtPayBtnText = Utils.findRequiredViewAsType(source, R.id.gtpay_button_text, "field 'gtPayBtnText'", TextView.class);
        target.nestedScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'nestedScrollView'", NestedScrollView.class);
        target.paymentAmount = Utils.findRequiredViewAsType(source, R.id.amount, "field 'paymentAmount'", TextView.class);
        target.paymentFrequency = Utils.findRequiredViewAsType(source, R.id.frequency, "field 'paymentFrequency'", TextView.class);
        view = Utils.findRequiredView(source, R.id.action_mode_close_button, "method 'onCloseClicked'");
        view2131296325 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.ic_close, "method 'onCloseClicked'");
        view2131296625 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.quarterly_premium, "method 'onRadioButtonClicked'");
        view2131296961 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // castParam casts the clicked view to RadioButton and throws if the view has
                // another type.
                target.onRadioButtonClicked(Utils.castParam(p0, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.monthly_premium, "method 'onRadioButtonClicked'");
        view2131296772 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRadioButtonClicked(Utils.castParam(p0, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.weekly_premium, "method 'onRadioButtonClicked'");
        view2131297229 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRadioButtonClicked(Utils.castParam(p0, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.start_here_btn, "method 'upgradeNowClick'");
        view2131297111 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.upgradeNowClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SubscriptionUpgrade target = this.target;
        // Clearing target first makes a second unbind fail with IllegalStateException instead of
        // touching released views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewSwitcher = null;
        target.flutterwavePayBtn = null;
        target.gtPayBtn = null;
        target.loadingInd = null;
        target.ravePaymentBtnText = null;
        target.gtPayBtnText = null;
        target.nestedScrollView = null;
        target.paymentAmount = null;
        target.paymentFrequency = null;

        // Removing each listener stops the views from holding closures that reference the
        // fragment.
        view2131296585.setOnClickListener(null);
        view2131296585 = null;
        view2131296616.setOnClickListener(null);
        view2131296616 = null;
        view2131296325.setOnClickListener(null);
        view2131296325 = null;
        view2131296625.setOnClickListener(null);
        view2131296625 = null;
        view2131296961.setOnClickListener(null);
        view2131296961 = null;
        view2131296772.setOnClickListener(null);
        view2131296772 = null;
        view2131297229.setOnClickListener(null);
        view2131297229 = null;
        view2131297111.setOnClickListener(null);
        view2131297111 = null;
    }
}
