/*
 * Loads the country list from a JSON asset once per process into a shared, name-sorted, read-only
 * list and offers two ways to choose from it. getCountryFromSIM matches the SIM's country code
 * against that list. showDialog builds a search field and a RecyclerView in code, and the adapter
 * filters its own copy of the list as text is typed. A tap passes the Country to the Builder's
 * listener and dismisses the dialog held in the dialog field. Instances come only from Builder,
 * and with() must be called before any method that uses the context.
 */
package app.elvidex.com.meplay.countrypicker;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Picks a country from the list shipped in assets/countries.json, either from the SIM or through
 * a searchable dialog that hands the chosen country to the listener.
 */
public class CountryPicker {

    private static final String TAG = "CountryPicker";
    private static final String COUNTRIES_FILE = "countries.json";

    /**
     * Shared by every picker and filled on the first call to getCountries; it stays null until a
     * read succeeds.
     */
    private static List<Country> sCountries;

    private final Context context;
    private final OnCountryPickerListener listener;
    /**
     * The click handler reads this field when a row is tapped, so it dismisses the dialog from the
     * latest showDialog call.
     */
    private Dialog dialog;

    private CountryPicker(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
    }

    public static class Builder {

        private Context context;
        private OnCountryPickerListener listener;

        public Builder with(@NonNull Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is checked here: a missing context fails only when a method uses it, and a null
         * listener means a tap just closes the dialog.
         */
        public CountryPicker build() {
            return new CountryPicker(this);
        }
    }

    /**
     * The country of the SIM's ISO code, or null without a SIM or for an unknown code.
     */
    public Country getCountryFromSIM() {
        // A null manager or an absent SIM gives null. getSimCountryIso usually gives a lowercase
        // code such as "ng", which getCountryByISO matches ignoring case; an empty or unknown code
        // also gives null.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            return getCountryByISO(telephonyManager.getSimCountryIso());
        }
        return null;
    }

    /**
     * Shows the countries by name with a search field above them. A tap hands the country to the
     * listener and closes the dialog.
     */
    public void showDialog(@NonNull AppCompatActivity activity) {
        // The adapter copies the shared list into its own shown list, so filtering never touches
        // the shared one.
        final CountriesAdapter adapter = new CountriesAdapter(getCountries(activity), new OnItemClickListener() {
            @Override
            public void onItemClicked(Country country) {
                if (listener != null) {
                    listener.onSelectCountry(country);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // Converted to pixels, e.g. 16 dp at density 2.0 is 32 px.
        int padding = dp(activity, 16);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        EditText search = new EditText(activity);
        search.setHint(android.R.string.search_go);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, deletions included; clearing the field brings back the
                // full list because an empty query matches every country.
                adapter.filter(s.toString());
            }
        });
        layout.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Height 0 with weight 1 makes the list fill the space the search field leaves, so the
        // field stays in view while the list scrolls.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) {
            // Fixed height of 80% of the screen, e.g. (int) (1920 * 0.8f) = 1536 px on a 1920 px
            // tall screen, so the dialog keeps its size while filtering shrinks the list.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.8f));
        }
        dialog.show();
    }

    private Country getCountryByISO(String countryIsoCode) {
        if (countryIsoCode == null) {
            return null;
        }
        for (Country country : getCountries(context)) {
            // The input is trimmed and compared ignoring case, so " NG " and "ng" both match "NG";
            // the first match in name order wins.
            if (country.getCode().equalsIgnoreCase(countryIsoCode.trim())) {
                return country;
            }
        }
        return null;
    }

    /**
     * The shipped list, read once and sorted by name. An unreadable file gives an empty list.
     */
    private static synchronized List<Country> getCountries(Context context) {
        // synchronized makes concurrent first calls read the asset only once; later calls return
        // the cached list without any I/O.
        if (sCountries == null) {
            List<Country> countries = new ArrayList<>();
            try (InputStream in = context.getAssets().open(COUNTRIES_FILE)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads 8 KB chunks until read returns -1, then decodes all bytes as UTF-8 at
                // once, so a multibyte character split across two chunks still decodes correctly.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // code and name are required: a row lacking either throws JSONException and
                    // the whole list is dropped, while a missing currency becomes an empty string.
                    countries.add(new Country(item.getString("code"), item.getString("name"),
                            item.optString("currency", "")));
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Country list unreadable: " + e.getMessage());
                // sCountries is left null here, so the next call tries the asset again.
                return new ArrayList<>();
            }
            // A Collator sorts by English rules rather than by char value, so a name starting with
            // "É" sorts among the "E" names instead of after "Z".
            final Collator collator = Collator.getInstance(Locale.ENGLISH);
            Collections.sort(countries, new Comparator<Country>() {
                @Override
                public int compare(Country a, Country b) {
                    return collator.compare(a.getName(), b.getName());
                }
            });
            // Read-only, so no caller can change the list that every adapter copies from.
            sCountries = Collections.unmodifiableList(countries);
        }
        return sCountries;
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel, e.g. 12 dp at density 1.5 is 18 px and 16 dp at 2.625 is 42
        // px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One row per country, showing its name; filter narrows the rows to names containing the
     * query, or to the country whose code equals it.
     */
    private static class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.CountryHolder> {

        private final List<Country> allCountries;
        private final List<Country> shown;
        private final OnItemClickListener onItemClickListener;

        CountriesAdapter(List<Country> countries, OnItemClickListener onItemClickListener) {
            this.allCountries = countries;
            // A separate list, because filter clears and refills shown, and clear on the read-only
            // shared list would throw UnsupportedOperationException.
            this.shown = new ArrayList<>(countries);
            this.onItemClickListener = onItemClickListener;
        }

        void filter(String query) {
            // English lowercasing makes matching the same on every device; a Turkish locale, for
            // example, would lowercase "I" to a dotless i.
            String q = query.trim().toLowerCase(Locale.ENGLISH);
            shown.clear();
            for (Country country : allCountries) {
                // Substring of the name or exact code: the query "ng" keeps Nigeria by code and
                // also Angola by name, and a blank query keeps every country.
                if (q.isEmpty() || country.getName().toLowerCase(Locale.ENGLISH).contains(q)
                        || country.getCode().equalsIgnoreCase(q)) {
                    shown.add(country);
                }
            }
            // Rows can be both added and removed by one query, so the whole list is refreshed.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public CountryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = dp(parent.getContext(), 12);
            row.setPadding(padding, padding, padding, padding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            TypedValue background = new TypedValue();
            // Uses the theme's touch feedback as the row background when the attribute resolves;
            // otherwise the row stays plain.
            if (parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
                row.setBackgroundResource(background.resourceId);
            }
            return new CountryHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull CountryHolder holder, int position) {
            final Country country = shown.get(position);
            holder.name.setText(country.getName());
            // Set again on every bind, because a recycled row may now show a different country and
            // must not report its old one.
            holder.name.setOnClickListener(v -> onItemClickListener.onItemClicked(country));
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        static class CountryHolder extends RecyclerView.ViewHolder {

            final TextView name;

            CountryHolder(TextView itemView) {
                super(itemView);
                // The row view is the TextView itself, so no child lookup is needed.
                name = itemView;
            }
        }
    }
}
