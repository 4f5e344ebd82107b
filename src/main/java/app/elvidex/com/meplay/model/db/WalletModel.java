/*
 * Keeps one wallet in the Wallets table through ActiveAndroid, treating the row whose local Id is
 * 1 as that wallet. saveWallet inserts a row when Id 1 is absent and otherwise hands off to
 * updateWallet, which overwrites every stored field on that row. toWallet turns a row back into a
 * Wallet, and clear deletes every row. Any other rows are listed by getWallets but never read or
 * written by the save path.
 */
package app.elvidex.com.meplay.model.db;

import app.elvidex.com.meplay.model.Wallet;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Wallet model for storing wallet details
 */

@SuppressWarnings({"WeakerAccess", "unused"})
@Table(name = "Wallets")
public class WalletModel extends Model {

    // Wallets table column names
    @Column(name = "balance")
    private Double balance;

    @Column(name = "currency")
    private String currency;

    // Text id carried over from Wallet; it is separate from the local Id that getWallet and the
    // save path look up.
    @Column(name = "generated_id")
    private String genId;

    @Column(name = "created")
    private String created;

    @Column(name = "modified")
    private String modified;

    public WalletModel() {
        super();
    }

    public WalletModel(Double balance, String currency, String genId, String created, String modified) {
        super();
        this.balance = balance;
        this.currency = currency;
        this.genId = genId;
        this.created = created;
        this.modified = modified;
    }

    // Matches ActiveAndroid's own primary-key column Id and returns null when no row has it.
    public static WalletModel getWallet(long id) {
        return new Select().from(WalletModel.class).where("Id = ?", id).executeSingle();
    }

    public static List<WalletModel> getWallets() {
        return new Select().from(WalletModel.class).execute();
    }

    // wallet must be non-null. The insert branch depends on the new row receiving Id 1, and its
    // result is a re-query of that row; the update branch returns true without checking.
    public static boolean saveWallet(Wallet wallet) {
        if (getWallet(1) == null) {
            WalletModel walletModel = new WalletModel(wallet.getBalance(), wallet.getCurrency(), wallet.getGenId(), wallet.getCreated(), wallet.getModified());
            walletModel.save();
            return getWallet(1) != null;
        } else {
            updateWallet(wallet);
            return true;
        }
    }

    // Writes nothing if row 1 does not exist, so saveWallet must create it first.
    public static void updateWallet(Wallet wallet) {
        WalletModel walletModel = getWallet(1);
        if (walletModel != null) {
            walletModel.setBalance(wallet.getBalance());
            walletModel.setCurrency(wallet.getCurrency());
            walletModel.setGenId(wallet.getGenId());
            walletModel.setCreated(wallet.getCreated());
            walletModel.setModified(wallet.getModified());
            walletModel.save();
        }
    }

    // walletModel must be non-null; getWallet returns null for a missing row, so check its result
    // before passing it here.
    public static Wallet toWallet(WalletModel walletModel) {
        return new Wallet(walletModel.getBalance(), walletModel.getCurrency(), walletModel.getGenId(), walletModel.getCreated(), walletModel.getModified());
    }

    public static void clear() {
        List<WalletModel> wallets = WalletModel.getWallets();
        for (WalletModel wallet : wallets) {
            wallet.delete();
        }
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getGenId() {
        return genId;
    }

    public void setGenId(String genId) {
        this.genId = genId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }
}
