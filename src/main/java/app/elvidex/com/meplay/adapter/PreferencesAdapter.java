/*
 * Shows genres as rows the user can toggle, and keeps the chosen genre names in a list taken from
 * an open preferences dialog. When a row is bound, that list decides whether it shows a thumbnail
 * or the logo. Each row click adds or removes its genre name in the same list, so the dialog sees
 * the change directly. Rows and selections are matched by genre name throughout.
 */
package app.elvidex.com.meplay.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialogfragment.DashboardPreferencesDialog;
import app.elvidex.com.meplay.dialogfragment.SettingPreferencesDialog;
import app.elvidex.com.meplay.model.Genre;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

public class PreferencesAdapter extends RecyclerView.Adapter<PreferencesAdapter.ViewHolder> {

    private List<Genre> genres;
    private List<String> prefs;

    /**
     * Eleven drawable ids, some repeated. A pick computes (int)(Math.random() * 11), which gives 0
     * to 10; for example, 0.5 gives 5.5, which truncates to 5, the thumbnail_3_large drawable.
     */
    private static int [] colors = {
            R.drawable.proflie_thumbnail1,
            R.drawable.proflie_thumbnail_1_large,
            R.drawable.proflie_thumbnail_2,
            R.drawable.proflie_thumbnail_2_large,
            R.drawable.proflie_thumbnail_3,
            R.drawable.proflie_thumbnail_3_large,
            R.drawable.proflie_thumbnail_4,
            R.drawable.proflie_thumbnail_4_large,
            R.drawable.proflie_thumbnail_3,
            R.drawable.proflie_thumbnail_4,
            R.drawable.proflie_thumbnail1
    };

    public PreferencesAdapter(List<Genre> genres) {
        this.genres = genres;

        // The settings dialog's list is used whenever its instance exists; otherwise the dashboard
        // dialog's instance must exist. The field holds that list itself, so adds and removes in
        // onClick change the dialog's selection.
        prefs = (SettingPreferencesDialog.getInstance() == null) ?
                DashboardPreferencesDialog.getInstance().prefs : SettingPreferencesDialog.getInstance().prefs;
    }

    @NonNull
    @Override
    public PreferencesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView=LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_item,parent,false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferencesAdapter.ViewHolder holder, int position) {
        holder.bind(genres.get(position));
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        @BindView(R.id.icon)
        ImageView icon;
        @BindView(R.id.lower)
        TextView lower;
        @BindView(R.id.container)
        LinearLayout container;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            container.setOnClickListener(this);
        }

        /**
         * The icon is reset to the logo first because holders are reused. A new random thumbnail
         * is picked on every bind, so a selected row can change picture when it scrolls back into
         * view.
         */
        void bind(Genre genre){

            container.setTag(genre.getName());
            lower.setText(genre.getName());

            icon.setImageResource(R.drawable.login_sign_logo);
            // If any genre is selected, only selected genres get a thumbnail. If none is,
            // positions 0 to 4 get one as a visual default, but their names are not added to
            // prefs.
            if(!prefs.isEmpty()) {
                if (prefs.contains(genre.getName()))
                    icon.setImageResource(colors[(int) (Math.random() * colors.length)]);
            }
            else if(getAdapterPosition() < 5)
                icon.setImageResource(colors[(int)(Math.random() * colors.length)]);
        }

        @Override
        public void onClick(View view) {

            // Only the settings dialog is told that the selection changed; a dashboard dialog gets
            // no flag.
            if(SettingPreferencesDialog.getInstance() != null)
                SettingPreferencesDialog.getInstance().prefsChanged = true;

            // The contains check makes the click a toggle and stops a name from being added twice;
            // remove takes out a single occurrence of the name.
            if(prefs.contains(genres.get(getAdapterPosition()).getName()))
            {
                icon.setImageResource(R.drawable.login_sign_logo);
                prefs.remove(genres.get(getAdapterPosition()).getName());
            }
            else {
                icon.setImageResource(colors[(int) (Math.random() * colors.length)]);
                prefs.add(genres.get(getAdapterPosition()).getName());
            }
        }
    }
}
