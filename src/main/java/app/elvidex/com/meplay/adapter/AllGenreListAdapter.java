/*
 * Shows genres as tiles, each image tinted with the genre's background colour and labelled with
 * its name; tapping a tile opens GenreActivity with that Genre passed as a Serializable extra.
 */
package app.elvidex.com.meplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.GenreActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.Genre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AllGenreListAdapter extends RecyclerView.Adapter<AllGenreListAdapter.AllGenreHolder>{

    private List<Genre> genres = new ArrayList<>();
    private Context context;

    /**
     * The list is kept by reference, not copied.
     */
    public AllGenreListAdapter(Context context, List<Genre> genres){
        this.genres = genres;
        this.context = context;
    }

    @NonNull
    @Override
    public AllGenreHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genre, parent, false);
        return new AllGenreHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull AllGenreHolder holder, int position) {
        holder.bindGenre(genres.get(position));
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    public class AllGenreHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView imageView;
        private TextView textView;
        private LinearLayout container;
        private Context context;
        private Genre genre;

        public AllGenreHolder(Context context, View view){
            super(view);
            this.context = context;

            imageView = view.findViewById(R.id.image);
            textView = view.findViewById(R.id.lower);
            container = view.findViewById(R.id.container);

            view.setOnClickListener(this);
        }

        private void bindGenre(Genre genre){
            this.genre = genre;

            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a few colour names, and throws
            // IllegalArgumentException otherwise; for example, "#FF0000" tints the image red.
            int color = Color.parseColor(genre.getBackgroundColor());
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));

            textView.setText(genre.getName());
        }

        @Override
        public void onClick(View v) {
            // The genre comes from the list at the click-time position rather than the field saved
            // by bindGenre.
            Genre clickedGenre = genres.get(getAdapterPosition());

            // The cast requires Genre to implement Serializable, otherwise this throws
            // ClassCastException.
            context.startActivity(new Intent(context, GenreActivity.class).putExtra("genre", (Serializable) clickedGenre));
        }


    }
}
