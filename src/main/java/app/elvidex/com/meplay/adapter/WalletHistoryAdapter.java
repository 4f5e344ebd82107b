/*
 * Renders wallet transactions in a RecyclerView, one row per WalletHistory entry.
 * onCreateViewHolder inflates item_wallet_history and the holder looks up its six text views once;
 * onBindViewHolder fills them from the entry at that position. The amount and both balances are
 * formatted through string resources that take the transaction currency and the number turned into
 * text.
 */
package app.elvidex.com.meplay.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.WalletHistory;
import app.elvidex.com.meplay.util.Util;

import java.util.ArrayList;
import java.util.List;

public class WalletHistoryAdapter extends RecyclerView.Adapter<WalletHistoryAdapter.WalletHistoryHolder> {

    public static final String TAG = "WalletHistoryAdapter";

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list itself, so the caller's
     * changes show only after the adapter is notified.
     */
    private List<WalletHistory> walletHistoryList = new ArrayList<>();

    public WalletHistoryAdapter(Context context, List<WalletHistory> walletHistoryList) {
        this.walletHistoryList = walletHistoryList;
        this.context = context;
    }

    @NonNull
    @Override
    public WalletHistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_history, parent, false);
        // The holder keeps the adapter's context for resolving the formatted strings.
        return new WalletHistoryHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull WalletHistoryHolder holder, int position) {
        holder.bindWalletHistory(walletHistoryList.get(position));
    }

    @Override
    public int getItemCount() {
        return walletHistoryList.size();
    }

    public class WalletHistoryHolder extends RecyclerView.ViewHolder {

        private Context context;

        TextView transType;
        TextView date;
        TextView activity;
        TextView transAmount;
        TextView prevBalance;
        TextView newBalance;

        public WalletHistoryHolder(Context context, View view) {
            super(view);
            this.context = context;
            transType = view.findViewById(R.id.trans_type);
            date = view.findViewById(R.id.date);
            activity = view.findViewById(R.id.activity);
            transAmount = view.findViewById(R.id.trans_amount);
            prevBalance = view.findViewById(R.id.prev_balance);
            newBalance = view.findViewById(R.id.new_balance);
        }

        private void bindWalletHistory(WalletHistory history) {
            // The activity type is shown with its first letter capitalized by Util.
            transType.setText(Util.capitalizeFirstLetter(history.getActivityType()));
            // Logs both the raw creation value and its worded form on every bind.
            Log.e(TAG, "NumberDate: " + history.getCreated() + " Worded: " + Util.getWordedDateTime(history.getCreated()));
            date.setText(Util.getWordedDateTime(history.getCreated()));
            activity.setText(history.getActivity());
            // All three money lines share the transaction currency; the numbers go in through
            // String.valueOf, so these resources must take both arguments as strings.
            transAmount.setText(context.getString(R.string.trans_currency_amount, history.getTransCurrency(), String.valueOf(history.getTransAmount())));
            prevBalance.setText(context.getString(R.string.prev_balance, history.getTransCurrency(), String.valueOf(history.getLastBalance())));
            newBalance.setText(context.getString(R.string.new_balance, history.getTransCurrency(), String.valueOf(history.getCurrentBalance())));
        }
    }

}
