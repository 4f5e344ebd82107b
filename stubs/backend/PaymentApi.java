/*
 * Stand-in for the app's backend server: app_service/payment.php (wallet, transfers, history, plans, free
 * trial, plan bought from the balance, cancel, coupons). No card or bank payment can be confirmed here:
 * every call that would confirm a Rave transaction answers unpaid.
 */
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers payment requests by pid for a signed-in caller: when me(r) finds no user the reply is
 * denied() before any pid is checked, and an unknown pid gives null. Every change is made in place
 * on the shared Store: the user's plan fields, wallet balance and used-coupon set, and the
 * transaction map keyed by tx_ref, which txRef fills and report and unpaid update. Each balance
 * change (buyPlan, transfer, coupon) is followed by store.record with the balance from before the
 * change, so every history entry holds both balances. Plan end dates come from Store.addInterval,
 * which uses the plan's frequency when it names one and a day count otherwise.
 */
final class PaymentApi extends Api {

    private static final int TRIAL_DAYS = 7;

    PaymentApi(Backend backend) {
        super(backend);
    }

    @Override
    Map<String, Object> handle(int pid, Backend.Req r) {
        Store.User u = me(r);
        if (u == null) return denied();
        switch (pid) {
            case 1: return txRef(u, r);
            case 2: return ok("response_message", "free".equals(u.plan) ? "Your plan has ended" : "Your plan is active",
                    "subscription", store.subscriptionJson(u));
            case 4: return report(u, r, "failed");
            case 5: return report(u, r, "cancelled");
            case 7: case 10: case 19: return unpaid(r);
            case 8: return plans(u, r);
            case 11: return freeTrial(u, r);
            case 12: return buyPlan(u, r);
            case 13: return transfer(u, r);
            case 15: return ok("response_message", "Wallet", "wallet", store.walletJson(u.wallet));
            case 16: return cancel(u);
            case 17: return ok("wallet_history", u.history);
            case 18: return coupon(u, r);
            default: return null;
        }
    }

    /** pid 1: a transaction reference for a gateway, and the key wrapped as the app unwraps it. */
    private Map<String, Object> txRef(Store.User u, Backend.Req r) {
        String tx = store.newId("MPT-" + System.currentTimeMillis() + "-");
        store.transactions.put(tx, Json.obj("email", u.email, "gateway", r.get("gateway"), "status", "pending"));
        String key = "FLWSECK_STB" + Long.toHexString(Store.RANDOM.nextLong()) + Long.toHexString(Store.RANDOM.nextLong()) + "-STB";
        return ok("tx_ref", tx, "encryption_key", key, "done_trial", u.doneTrial);
    }

    /** pids 4/5: a failed or cancelled payment is recorded against its transaction. */
    private Map<String, Object> report(Store.User u, Backend.Req r, String status) {
        Map<String, Object> tx = store.transactions.get(r.get("tx_ref"));
        if (tx == null || !u.email.equalsIgnoreCase(Store.str(tx, "email", ""))) return refuse("Unknown transaction " + r.get("tx_ref"));
        tx.put("status", status);
        tx.put("reason", r.get("reason"));
        return ok("response_message", "Payment " + status + " recorded");
    }

    /** pids 7/10/19: the stand-in cannot confirm a card or bank payment, so the transaction stays unpaid. */
    private Map<String, Object> unpaid(Backend.Req r) {
        Map<String, Object> tx = store.transactions.get(r.get("tx_ref"));
        if (tx != null) tx.put("status", "unpaid");
        return refuse("Payment not confirmed: transaction " + r.get("tx_ref") + " is unpaid");
    }

    /** pid 8: the plans of the country (iso_code), else the default ones. */
    private Map<String, Object> plans(Store.User u, Backend.Req r) {
        String iso = r.get("iso_code").isEmpty() ? u.iso : r.get("iso_code").toUpperCase();
        List<Object> l = new ArrayList<>();
        for (String country : new String[]{iso, "*"}) {
            for (Map<String, Object> p : store.plans) {
                if (country.equalsIgnoreCase(Store.str(p, "country", "*"))) {
                    l.add(Json.obj("plan_id", Store.str(p, "plan_id", ""), "plan_name", Store.str(p, "plan_name", ""),
                            "amount", Store.str(p, "amount", "0"), "interval_freq", Store.str(p, "interval_freq", ""),
                            "currency", Store.str(p, "currency", "")));
                }
            }
            if (!l.isEmpty()) break;
        }
        if (l.isEmpty()) return refuse("There are no plans for your country");
        return ok("plans", l);
    }

    /** pid 11: once per user, a trial of TRIAL_DAYS days from now. */
    private Map<String, Object> freeTrial(Store.User u, Backend.Req r) {
        if (u.doneTrial) return refuse("You have already used your free trial");
        if (!"free".equals(u.plan)) return refuse("You already have a subscription");
        long now = System.currentTimeMillis();
        u.plan = "free_trial";
        u.planType = "trial";
        u.planAmount = 0;
        u.planId = r.get("plan_id");
        u.planStart = now;
        u.planEnd = Store.addInterval(now, null, TRIAL_DAYS);
        u.doneTrial = true;
        return ok("response_message", "Your " + TRIAL_DAYS + "-day free trial has started",
                "wallet", store.walletJson(u.wallet), "user", store.userJson(u, false));
    }

    /** pid 12: the plan (plan_id) paid from the wallet balance at the server's price. */
    private Map<String, Object> buyPlan(Store.User u, Backend.Req r) {
        Map<String, Object> plan = store.plan(r.get("plan_id"));
        if (plan == null) return refuse("There is no plan " + r.get("plan_id"));
        double price = Store.num(plan, "amount", 0);
        String freq = Store.str(plan, "interval_freq", "monthly");
        if (!Store.str(plan, "currency", "").equalsIgnoreCase(u.wallet.currency)) return refuse("This plan is not sold in " + u.wallet.currency);
        if (u.wallet.balance < price) return refuse("Your wallet balance is too low for this plan");
        if (u.planId.equals(Store.str(plan, "plan_id", "")) && "premium".equals(u.planType)) return refuse("You are already on this plan");
        double before = u.wallet.balance;
        u.wallet.balance = before - price;
        store.record(u, "subscription", "Subscribed to " + Store.str(plan, "plan_name", freq), price, before);
        long now = System.currentTimeMillis();
        u.plan = price + "|" + freq;
        u.planType = "premium";
        u.planAmount = price;
        u.planId = Store.str(plan, "plan_id", "");
        u.planStart = now;
        u.planEnd = Store.addInterval(now, freq, 30);
        u.doneTrial = true;
        return ok("response_message", "You are subscribed to " + Store.str(plan, "plan_name", freq) + " until "
                        + Store.date(u.planEnd).substring(0, 10),
                "wallet", store.walletJson(u.wallet), "subscription", store.subscriptionJson(u));
    }

    /** pid 13: a whole amount of at least 1 to another user (e-mail, user name or id) in the same currency. */
    private Map<String, Object> transfer(Store.User u, Backend.Req r) {
        double amount;
        try {
            amount = Double.parseDouble(r.get("amount"));
        } catch (NumberFormatException e) {
            return refuse("Enter an amount");
        }
        if (amount < 1 || amount != Math.floor(amount)) return refuse("Enter a whole amount of at least 1");
        Store.User to = store.userByAny(r.get("recipient"));
        if (to == null) return refuse("There is no user " + r.get("recipient"));
        if (to == u) return refuse("You cannot transfer to yourself");
        if (!to.wallet.currency.equalsIgnoreCase(u.wallet.currency)) return refuse(r.get("recipient") + " has a wallet in another currency");
        if (u.wallet.balance < amount) return refuse("Your wallet balance is too low");
        String name = to.userName.isEmpty() ? to.email : to.userName;
        String from = u.userName.isEmpty() ? u.email : u.userName;
        double before = u.wallet.balance;
        u.wallet.balance = before - amount;
        store.record(u, "transfer", "Sent to " + name, amount, before);
        before = to.wallet.balance;
        to.wallet.balance = before + amount;
        store.record(to, "transfer", "Received from " + from, amount, before);
        return ok("response_message", "You sent " + u.wallet.currency + " " + amount + " to " + name,
                "wallet", store.walletJson(u.wallet));
    }

    /** pid 16: the subscription or trial ends now; no refund, and no trial afterwards. */
    private Map<String, Object> cancel(Store.User u) {
        if ("free".equals(u.plan)) return refuse("You have no subscription to cancel");
        u.plan = "free";
        u.planType = "free";
        u.planAmount = 0;
        u.planId = "";
        u.planEnd = System.currentTimeMillis();
        u.doneTrial = true;
        return ok("response_message", "Your subscription is cancelled",
                "wallet", store.walletJson(u.wallet), "subscription", store.subscriptionJson(u));
    }

    /** pid 18: a coupon credits the wallet (amount) and/or grants a plan period (interval_freq or days), once per user. */
    private Map<String, Object> coupon(Store.User u, Backend.Req r) {
        String code = r.get("code").toUpperCase();
        Map<String, Object> c = store.coupons.get(code);
        if (c == null) return refuse("The coupon " + r.get("code") + " is not valid");
        if (c.containsKey("expires") && LocalDate.parse(Store.str(c, "expires", "")).isBefore(LocalDate.now())) {
            return refuse("The coupon " + code + " has expired");
        }
        if (u.coupons.contains(code)) return refuse("You have already used the coupon " + code);
        u.coupons.add(code);
        double amount = Store.num(c, "amount", 0);
        if (amount > 0) {
            double before = u.wallet.balance;
            u.wallet.balance = before + amount;
            store.record(u, "coupon", "Coupon " + code, amount, before);
        }
        if (c.containsKey("interval_freq") || c.containsKey("days")) {
            String freq = Store.str(c, "interval_freq", "");
            long now = System.currentTimeMillis();
            long from = !"free".equals(u.plan) && u.planEnd > now ? u.planEnd : now;
            if ("free".equals(u.plan) || "free_trial".equals(u.plan)) {
                u.plan = "0.0|" + (freq.isEmpty() ? Store.str(c, "days", "0") + " days" : freq);
                u.planType = "coupon";
                u.planAmount = 0;
                u.planId = "";
                u.planStart = now;
            }
            u.planEnd = Store.addInterval(from, freq, (int) Store.num(c, "days", 0));
        }
        return ok("response_message", "Coupon " + code + " applied",
                "wallet", store.walletJson(u.wallet), "subscription", store.subscriptionJson(u));
    }
}
