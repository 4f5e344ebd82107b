package app.elvidex.com.meplay;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.adapter.AllGenreListAdapter;
import app.elvidex.com.meplay.model.Genre;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.List;

/**
 * "Explore All" screen of the home genre strip. It shows every genre handed over by
 * GenreListAdapter as tinted tiles; a tile opens GenreActivity. Nothing is loaded from the server.
 */
public class AllGenreActivity extends BottomSheetableActivity {
    public static final String TAG = "AllGenreActivity";
    /**
     * Intent extra key. Its value is the parcelable ArrayList of Genre shown on the home screen.
     */
    public static final String INCOMING_LIST = "List";

    @BindView(R.id.back_button)
    ImageView backButton;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.title)
    TextView title;

    RecyclerView.Adapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);

        List<Genre> genres = getIntent().getParcelableArrayListExtra(INCOMING_LIST);
        // Without the list there is nothing to show, so the screen closes at once.
        if (genres == null) {
            finish();
            return;
        }

        // The genre layout's loading and retry views have no use here.
        RelativeLayout progress = findViewById(R.id.loading_screen);
        progress.setVisibility(View.GONE);
        ImageView reloadButton = findViewById(R.id.reload_button);
        reloadButton.setVisibility(View.GONE);

        title.setText(getString(R.string.all_genres));

        if (genres.isEmpty()) {
            TextView issueText = findViewById(R.id.issue_text);
            issueText.setVisibility(View.VISIBLE);
            issueText.setText(getString(R.string.no_content));
            list.setVisibility(View.GONE);
        } else {
            list.setHasFixedSize(true);
            list.setLayoutManager(new GridLayoutManager(this, 2));
            list.setVisibility(View.VISIBLE);
            listAdapter = new AllGenreListAdapter(this, genres);
            list.setAdapter(listAdapter);
        }
    }

    @OnClick(R.id.back_button)
    public void goBack() {
        super.onBackPressed();
    }
}
