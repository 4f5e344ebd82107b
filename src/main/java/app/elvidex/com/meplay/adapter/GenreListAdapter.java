/*
 * Shows each genre as a coloured button, plus a final "Explore All" button that the constructor
 * appends after the real genres. A tap on a real genre opens GenreActivity with that Genre. A tap
 * on the "Explore All" entry opens AllGenreActivity with the separate originalList passed to the
 * constructor.
 */
package app.elvidex.com.meplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.AllGenreActivity;
import app.elvidex.com.meplay.GenreActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.Genre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenreListAdapter extends RecyclerView.Adapter<GenreListAdapter.GenreHolder> {
    private List<Genre> genres = new ArrayList<>();
    private List<Genre> originalList = new ArrayList<>();
    private List<String> genreTitles = new ArrayList<>();
    private static final String EXPLORE_ALL = "Explore All";
    private Context context;

    /**
     * The shown genres are copied into this adapter's own list, but originalList is stored as the
     * same reference the caller passed in.
     */
    public GenreListAdapter(Context context, List<Genre> genres, List<Genre> originalList) {
        this.originalList = originalList;
        for (Genre genre: genres) {
            genreTitles.add(genre.getTitle());
        }
        this.genres.addAll(genres);
        this.genreTitles.add(EXPLORE_ALL);
        // The sentinel entry is appended after the copy, so it is always the last item and the
        // count is the input size plus one. For example, 4 genres give 5 buttons, with "Explore
        // All" at position 4.
        this.genres.add(new Genre(EXPLORE_ALL));
        this.context = context;
    }

    @NonNull
    @Override
    public GenreHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_genre, parent, false);
        return new GenreHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull GenreHolder holder, int position) {
        holder.bindGenre(genres.get(position));
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    public class GenreHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private Button button;
        private Context context;
        private Genre genre;

        public GenreHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            button = itemView.findViewById(R.id.text);
            itemView.setOnClickListener(this);
        }

        private void bindGenre(Genre genre) {
            this.genre = genre;
            button.setText(genre.getName());
            // Color.parseColor throws IllegalArgumentException on an unrecognised colour string,
            // so every bound Genre, including the sentinel, must supply a parsable value such as
            // "#RRGGBB".
            int backgroundColor = Color.parseColor(genre.getBackgroundColor());
            button.setBackgroundColor(backgroundColor);
        }

        @Override
        public void onClick(View v) {
            // The title is compared ignoring case, so any genre whose title equals "explore all"
            // also opens the all-genres screen.
            Genre selectedGenre = genres.get(this.getAdapterPosition());
            if (EXPLORE_ALL.equalsIgnoreCase(selectedGenre.getTitle())) {
                Intent intent = new Intent(context, AllGenreActivity.class);
                // The full list travels under the key "List". The cast requires originalList to be
                // an ArrayList whose elements are Parcelable.
                intent.putParcelableArrayListExtra("List", (ArrayList)originalList);
                context.startActivity(intent);
            } else {
                context.startActivity(new Intent(context, GenreActivity.class).putExtra("genre", (Serializable) selectedGenre));
            }
        }
    }
}
