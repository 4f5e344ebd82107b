/*
 * Shows an array of songs as artwork tiles numbered by list position, and sends every tap to one
 * listener supplied by the caller. Each holder loads a placeholder before the song's cover, then
 * writes its position into the mule view's tag and text. A tap on the play button is passed on to
 * the row, so the listener gets the row view either way.
 */
package app.elvidex.com.meplay.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;

public class SongInfoListAdapter extends RecyclerView.Adapter<SongInfoListAdapter.SongInfoHolder>{

    private SongData[] songs;
    private Context context;
    private View.OnClickListener listener;

    public SongInfoListAdapter(Context context,
                               SongData[] songs,
                               View.OnClickListener listener) {

        this.songs = songs;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SongInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_info, parent,false);
        return new SongInfoHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SongInfoHolder holder, int position) {
        holder.bindInfo(songs[position]);
    }

    @Override
    public int getItemCount() {
        return songs.length;
    }

    public class SongInfoHolder extends RecyclerView.ViewHolder {

        public ImageView artwork, playButton;
        public TextView mule;
        public RelativeLayout relativeLayout;
        public int position;

        private Context context;

        public SongInfoHolder(Context context, View itemView) {
            super(itemView);

            this.context = context;

            artwork = itemView.findViewById(R.id.song_artwork);
            playButton = itemView.findViewById(R.id.play_button);
            relativeLayout = itemView.findViewById(R.id.overlay);
            mule = itemView.findViewById(R.id.mule);

            // Every row shares the adapter's listener. The play button below calls performClick on
            // the row, so the listener receives itemView, not the button.
            itemView.setOnClickListener(listener);

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemView.performClick();
                }
            });
        }

        private void bindInfo(SongData data) {

            // The placeholder goes in first so a reused tile does not show the previous cover
            // while the new one loads, or at all when the cover is empty.
            Glide.with(context).load(R.drawable.list_item_placeholder).into(artwork);
            if(!TextUtils.isEmpty(data.getCoverImage()))
                new Util().downloadFromS3(context, data.getCoverImage(),artwork);

            // Tag and text both hold the position as a string, e.g. the third row gets "2". The
            // position comes from getAdapterPosition, not from onBindViewHolder's position
            // argument.
            mule.setTag(String.valueOf(getAdapterPosition()));
            mule.setText(String.valueOf(getAdapterPosition()));
        }
    }
}
