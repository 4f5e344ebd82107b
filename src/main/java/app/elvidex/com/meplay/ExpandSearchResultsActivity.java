/*
 * Shows one category of search results as a full list, chosen by the "Which" extra, using the
 * lists held by the running SearchResultsActivity instance. That instance must exist, and the
 * extra must be present because equals is called on it. A value matching none of the four
 * categories leaves the list without an adapter.
 */
package app.elvidex.com.meplay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.SearchResultAdapter;
import app.elvidex.com.meplay.dialog.DialogManager;

import butterknife.BindView;
import butterknife.OnClick;

public class ExpandSearchResultsActivity extends BottomSheetableActivity implements View.OnClickListener, DialogInterface.OnClickListener {

    @BindView(R.id.back_button)
    ImageView backButton;

    public RelativeLayout mProgressBar;

    RecyclerView list;
    RecyclerView.Adapter searchResultAdapter;

    private DialogManager dialogManager = null;
    /**
     * Passed to DialogManager.getInstance, so dialog button clicks come back to
     * onClick(DialogInterface, int) here.
     */
    private DialogInterface.OnClickListener dialogListener = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expand_search_results);

        String which = getIntent().getStringExtra("Which");

        dialogManager = DialogManager.getInstance(this, dialogListener);

        mProgressBar = findViewById(R.id.loading_screen);

        list = findViewById(R.id.list);

        list.setHasFixedSize(true);


        // SearchResultAdapter takes four list slots; each category fills only its own slot, leaves
        // the others null and names itself in the last argument.
        if (which.equals("playlist")) {
            searchResultAdapter = new SearchResultAdapter(this, SearchResultsActivity.getInstance().playlists, null, null, null, "playlist");
            list.setAdapter(searchResultAdapter);
        } else if (which.equals("profile")) {
            searchResultAdapter = new SearchResultAdapter(this, null, SearchResultsActivity.getInstance().profiles, null, null, "profile");
            list.setAdapter(searchResultAdapter);
        } else if (which.equals("track")) {
            searchResultAdapter = new SearchResultAdapter(this, null, null, SearchResultsActivity.getInstance().tracks, null, "track");
            list.setAdapter(searchResultAdapter);
        } else if (which.equals("album")) {
            searchResultAdapter = new SearchResultAdapter(this, null, null, null, SearchResultsActivity.getInstance().albums, "album");
            list.setAdapter(searchResultAdapter);
        }
    }

    /**
     * Bound through the view binding, which wraps this in a debounced click listener.
     */
    @OnClick(R.id.back_button)
    public void onClick() {
        super.onBackPressed();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    @Override
    public void onClick(View view) {

    }
}
