/*
 * Builds and shows the app's DialogPlus pop-ups: song detail views for a playlist, an album or a
 * single song, entry dialogs whose OK button is enabled only for valid input, message and update
 * prompts, and a profile editor that loads suggested users. Most public methods inflate a layout,
 * fill or wire its views, then call show(). Clicks go to the caller's OnClickListener, except
 * where customCancellableDialog handles them itself. The multi-song detail dialogs can fill
 * MusicService with a song list and start PlayerActivity. editProfileDialog starts
 * FetchFriendsTask, whose background POST result passes through handleFetchFriendsResponse into
 * SuggestedUserListAdapter, whose follow buttons read and change the static follows list.
 */
package app.elvidex.com.meplay.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.elvidex.com.meplay.PlayerActivity;
import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.adapter.SongInfoListAdapter;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.dialog.dialogplus.OnDismissListener;
import app.elvidex.com.meplay.dialog.dialogplus.ViewHolder;
import app.elvidex.com.meplay.model.Album;
import app.elvidex.com.meplay.model.Playlist;
import app.elvidex.com.meplay.model.SongData;
import app.elvidex.com.meplay.model.User;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.StringUtil;
import app.elvidex.com.meplay.util.Util;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method and field is static, so state lives either in each built dialog's views and
 * listeners or in the shared follows list.
 */
public class CustomDialog {

    /**
     * Genid values of users marked as followed in a suggested-user list. Because it is static,
     * every adapter instance reads and edits the same list, and marks survive from one profile
     * dialog to the next for the life of the process. In this file it is only read and changed by
     * SuggestedUserHolder.
     */
    public static List<String> follows = new ArrayList<>();

    /**
     * Opens the song-info dialog for a playlist, showing songs[0] first. With two or more songs, a
     * list lets the user switch songs and start playback; with exactly one, the artwork panel is
     * shown instead. getSongs() must hold at least one entry: index 0 is read before any length
     * check, and an out-of-bounds error is not covered by the catch below. from must be non-null
     * because it is compared with equals on launch.
     */
    public static void songInfoDialog(Context context, Playlist playlist, String from, OnClickListener onClickListener) {
        try {
            // Inflation happens while the dialog is built, so an InflateException or
            // OutOfMemoryError from here on skips show() and only prints the stack trace.
            final DialogPlus dialog = DialogPlus.newDialog(context)
                    .setContentHolder(new ViewHolder(R.layout.fragment_song_info))
                    .setGravity(Gravity.CENTER)
                    .setCancelable(true)
                    .setOnClickListener(onClickListener)
                    .create();

            // Each view is looked up once here and captured by the row listener below, which
            // rewrites these same views on every tap.
            final RecyclerView list = (RecyclerView) dialog.findViewById(R.id.playlist_list);
            final TextView artist = (TextView) dialog.findViewById(R.id.song_artist);
            final TextView title = (TextView) dialog.findViewById(R.id.song_title);
            final TextView genre = (TextView) dialog.findViewById(R.id.song_genre);
            final TextView parentalWarning = (TextView) dialog.findViewById(R.id.song_parental_warning);
            final TextView releaseDate = (TextView) dialog.findViewById(R.id.song_release_date);
            final TextView time = (TextView) dialog.findViewById(R.id.song_time);
            final TextView recordLabel = (TextView) dialog.findViewById(R.id.song_label);
            final TextView header = (TextView) dialog.findViewById(R.id.title);

            // Fills the detail panel with the first song so it is complete before any row is
            // tapped.
            artist.setText(playlist.getSongs()[0].getArtist());
            title.setText(playlist.getSongs()[0].getTitle());
            genre.setText(playlist.getSongs()[0].getGenre());
            parentalWarning.setText(playlist.getSongs()[0].getParentalWarning());
            releaseDate.setText(playlist.getSongs()[0].getReleaseDate());
            time.setText(StringUtil.getTimeFrom(StringUtil.fromDuration(playlist.getSongs()[0].getDuration())));
            recordLabel.setText(playlist.getSongs()[0].getRecordLabel());
            header.setText(playlist.getTitle());

            // Exactly one song takes the else branch. Zero songs never reaches this point, because
            // reading index 0 above has already thrown.
            if (playlist.getSongs().length > 1) {
                // Tells RecyclerView that adapter changes do not resize the list view itself, so
                // it can skip some layout passes.
                list.setHasFixedSize(true);

                SongData[] data = playlist.getSongs();

                // First tap shows the song's details, a second tap on the same song starts playback
                View.OnClickListener click = new View.OnClickListener() {
                    // Tap state is shared by all rows of this dialog. times becomes 2 after the
                    // first tap and stays there, and formerPos remembers the last tapped index.
                    // Example: tapping rows 3, 5, 5 shows song 3, then song 5, and the third tap
                    // launches song 5. Only on that tap do times == 2 and formerPos == pos both
                    // hold.
                    int times = 0, formerPos = 0;
                    @Override
                    public void onClick(View v) {
                        TextView mule = v.findViewById(R.id.mule);
                        int pos = 0;
                        try {
                            // The row's index is read from the hidden mule TextView's text. If it
                            // does not parse, pos stays 0, so the first song is shown and can be
                            // launched.
                            pos = Integer.parseInt((String) mule.getText());
                            Log.e("CustomDialog", "mule: " + pos);
                        } catch (NumberFormatException ignored){}
                        artist.setText(playlist.getSongs()[pos].getArtist());
                        title.setText(playlist.getSongs()[pos].getTitle());
                        genre.setText(playlist.getSongs()[pos].getGenre());
                        parentalWarning.setText(playlist.getSongs()[pos].getParentalWarning());
                        releaseDate.setText(playlist.getSongs()[pos].getReleaseDate());
                        time.setText(StringUtil.getTimeFrom(StringUtil.fromDuration(playlist.getSongs()[pos].getDuration())));
                        recordLabel.setText(playlist.getSongs()[pos].getRecordLabel());

                        // The very first tap can never launch, because times starts at 0.
                        if (times == 2 && formerPos == pos) {
                            // ListNo and Index are sent as strings, not ints.
                            Intent intent = new Intent(context, PlayerActivity.class)
                                    .putExtra("From", from)
                                    .putExtra("ListNo", String.valueOf(playlist.getListNo()))
                                    .putExtra("Index", String.valueOf(pos));
                            // Type is added only for these two sources; any other from value
                            // reaches PlayerActivity without a Type extra.
                            if (from.equals("FeedList") || from.equals("LayerList")) intent.putExtra("Type", PlayerActivity.PLAYLIST);

                            // MusicService receives the whole playlist in its array order, and the
                            // Index extra points into that same order.
                            MusicService.getInstance().setSongList(Arrays.asList(playlist.getSongs()));
                            MusicService.getInstance().setCurrentPlaylist(playlist);

                            context.startActivity(intent);
                            // Dismissing after startActivity leaves no info dialog open once the
                            // player has been started.
                            dialog.dismiss();
                        }
                        else {
                            // Any tap that does not launch arms the next one, so switching to
                            // another row only moves formerPos.
                            times = 2;
                            formerPos = pos;
                        }
                        Log.e("CustomDialog", "times: " + times + " formerPos: " + formerPos);
                    }
                };

                // This one listener serves every row. It depends on each row's mule view holding
                // that row's index as text.
                SongInfoListAdapter adapter = new SongInfoListAdapter(context, data, click);
                list.setAdapter(adapter);
            }
            else {
                // Single-song case: the list is hidden and the artwork panel takes its place.
                list.setVisibility(View.GONE);
                FrameLayout singleTrackPlaylistInfo = (FrameLayout) dialog.findViewById(R.id.single_track_playlist_info);
                singleTrackPlaylistInfo.setVisibility(View.VISIBLE);
                final ImageView artwork = (ImageView) dialog.findViewById(R.id.song_artwork);

                // The placeholder is drawn first. It is replaced only when a cover-image key
                // exists and the S3 download fills the same ImageView.
                Glide.with(context).load(R.drawable.list_item_placeholder).into(artwork);
                if (!TextUtils.isEmpty(playlist.getSongs()[0].getCoverImage()))
                    new Util().downloadFromS3(context, playlist.getSongs()[0].getCoverImage(), artwork);

                // These repeat the songs[0] values set above; the header keeps the playlist title.
                artist.setText(playlist.getSongs()[0].getArtist());
                title.setText(playlist.getSongs()[0].getTitle());
                genre.setText(playlist.getSongs()[0].getGenre());
                parentalWarning.setText(playlist.getSongs()[0].getParentalWarning());
                releaseDate.setText(playlist.getSongs()[0].getReleaseDate());
                time.setText(StringUtil.getTimeFrom(StringUtil.fromDuration(playlist.getSongs()[0].getDuration())));
                recordLabel.setText(playlist.getSongs()[0].getRecordLabel());
            }

            dialog.show();

        }
        catch (OutOfMemoryError | InflateException e) {
            // Only inflation and memory failures are swallowed. The dialog is then never shown and
            // the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the playlist variant, but for an album. Launching sets the current album and
     * tags the Intent with the ALBUM type. getSongs() must hold at least one entry, and from must
     * be non-null.
     */
    public static void songInfoDialog(Context context, Album album, String from, OnClickListener onClickListener) {
        try {
            final DialogPlus dialog = DialogPlus.newDialog(context)
                    .setContentHolder(new ViewHolder(R.layout.fragment_song_info))
                    .setGravity(Gravity.CENTER)
                    .setCancelable(true)
                    .setOnClickListener(onClickListener)
                    .create();

            final RecyclerView list = (RecyclerView) dialog.findViewById(R.id.playlist_list);
            final TextView artist = (TextView) dialog.findViewById(R.id.song_artist);
            final TextView title = (TextView) dialog.findViewById(R.id.song_title);
            final TextView genre = (TextView) dialog.findViewById(R.id.song_genre);
            final TextView parentalWarning = (TextView) dialog.findViewById(R.id.song_parental_warning);
            final TextView releaseDate = (TextView) dialog.findViewById(R.id.song_release_date);
            final TextView time = (TextView) dialog.findViewById(R.id.song_time);
            final TextView recordLabel = (TextView) dialog.findViewById(R.id.song_label);
            final TextView header = (TextView) dialog.findViewById(R.id.title);

            artist.setText(album.getSongs()[0].getArtist());
            title.setText(album.getSongs()[0].getTitle());
            genre.setText(album.getSongs()[0].getGenre());
            parentalWarning.setText(album.getSongs()[0].getParentalWarning());
            releaseDate.setText(album.getSongs()[0].getReleaseDate());
            time.setText(StringUtil.getTimeFrom(StringUtil.fromDuration(album.getSongs()[0].getDuration())));
            recordLabel.setText(album.getSongs()[0].getRecordLabel());
            header.setText(album.getTitle());

            if (album.getSongs().length > 1) {
                list.setHasFixedSize(true);

                SongData[] data = album.getSongs();

                // First tap shows the song's details, a second tap on the same song starts playback
                View.OnClickListener click = new View.OnClickListener() {
                    // Same two-tap state as in the playlist variant. It lives per dialog, so
                    // reopening the dialog starts again from zero.
                    int times = 0, formerPos = 0;
                    @Override
                    public void onClick(View v) {
                        TextView mule = v.findViewById(R.id.mule);
                        int pos = 0;
                        try {
                            // Here the index comes from the mule view's tag, not its text. A null
                            // or non-numeric tag makes parseInt throw NumberFormatException,
                            // leaving pos at 0.
                            pos = Integer.parseInt((String) mule.getTag());
                        } catch (NumberFormatException ignored){}
                        artist.setText(album.getSongs()[pos].getArtist());
                        title.setText(album.getSongs()[pos].getTitle());
                        genre.setText(album.getSongs()[pos].getGenre());
                        parentalWarning.setText(album.getSongs()[pos].getParentalWarning());
                        releaseDate.setText(album.getSongs()[pos].getReleaseDate());
                        time.setText(StringUtil.getTimeFrom(StringUtil.fromDuration(album.getSongs()[pos].getDuration())));
                        recordLabel.setText(album.getSongs()[pos].getRecordLabel());

                        if (times == 2 && formerPos == pos) {
                            Intent intent = new Intent(context, PlayerActivity.class)
                                    .putExtra("From", from)
                                    .putExtra("ListNo", String.valueOf(album.getListNo()))
                                    .putExtra("Index", String.valueOf(pos));
                            // Type ALBUM is added only for the FeedList and LayerList sources.
                            if (from.equals("FeedList") || from.equals("LayerList")) intent.putExtra("Type", PlayerActivity.ALBUM);

                            // The song list is set as in the playlist variant, but the current
                            // album is recorded instead of a current playlist.
                            MusicService.getInstance().setSongList(Arrays.asList(album.getSongs()));
                            MusicService.getInstance().setCurrentAlbum(album);

                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                        else {
                            times = 2;
                            formerPos = pos;
                        }
                    }
                };

                SongInfoListAdapter adapter = new SongInfoListAdapter(context, data, click);
                list.setAdapter(adapter);
            }
            else {
                list.setVisibility(View.GONE);
                FrameLayout singleTrackPlaylistInfo = (FrameLayout) dialog.findViewById(R.id.single_track_playlist_info);
                singleTrackPlaylistInfo.setVisibility(View.VISIBLE);
                final ImageView artwork = (ImageView) dialog.findViewById(R.id.song_artwork);

                Glide.with(context).load(R.drawable.list_item_placeholder).into(artwork);
                if (!TextUtils.isEmpty(album.getSongs()[0].getCoverImage()))
                    new Util().downloadFromS3(context, album.getSongs()[0].getCoverImage(), artwork);

                artist.setText(album.getSongs()[0].getArtist());
                title.setText(album.getSongs()[0].getTitle());
                genre.setText(album.getSongs()[0].getGenre());
                parentalWarning.setText(album.getSongs()[0].getParentalWarning());
                releaseDate.setText(album.getSongs()[0].getReleaseDate());
                time.setText(StringUtil.getTimeFrom(StringUtil.fromDuration(album.getSongs()[0].getDuration())));
                recordLabel.setText(album.getSongs()[0].getRecordLabel());
            }

            dialog.show();

        }
        catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows details for one song. The list is always hidden and the artwork panel always shown,
     * and the header uses the song title since there is no playlist or album title.
     */
    public static void songInfoDialog(Context context, SongData song, OnClickListener onClickListener) {
        try {
            final DialogPlus dialog = DialogPlus.newDialog(context)
                    .setContentHolder(new ViewHolder(R.layout.fragment_song_info))
                    .setGravity(Gravity.CENTER)
                    .setCancelable(true)
                    .setOnClickListener(onClickListener)
                    .create();

            final RecyclerView list = (RecyclerView) dialog.findViewById(R.id.playlist_list);
            final TextView artist = (TextView) dialog.findViewById(R.id.song_artist);
            final TextView title = (TextView) dialog.findViewById(R.id.song_title);
            final TextView genre = (TextView) dialog.findViewById(R.id.song_genre);
            final TextView parentalWarning = (TextView) dialog.findViewById(R.id.song_parental_warning);
            final TextView releaseDate = (TextView) dialog.findViewById(R.id.song_release_date);
            final TextView time = (TextView) dialog.findViewById(R.id.song_time);
            final TextView recordLabel = (TextView) dialog.findViewById(R.id.song_label);
            final TextView header = (TextView) dialog.findViewById(R.id.title);

            list.setVisibility(View.GONE);
            FrameLayout singleTrackPlaylistInfo = (FrameLayout) dialog.findViewById(R.id.single_track_playlist_info);
            singleTrackPlaylistInfo.setVisibility(View.VISIBLE);
            final ImageView artwork = (ImageView) dialog.findViewById(R.id.song_artwork);

            Glide.with(context).load(R.drawable.list_item_placeholder).into(artwork);
            // The cover download runs only for a non-empty key; otherwise the placeholder stays.
            if (!TextUtils.isEmpty(song.getCoverImage()))
                new Util().downloadFromS3(context, song.getCoverImage(), artwork);

            artist.setText(song.getArtist());
            title.setText(song.getTitle());
            genre.setText(song.getGenre());
            parentalWarning.setText(song.getParentalWarning());
            releaseDate.setText(song.getReleaseDate());
            time.setText(StringUtil.getTimeFrom(StringUtil.fromDuration(song.getDuration())));
            recordLabel.setText(song.getRecordLabel());
            header.setText(song.getTitle());

            dialog.show();

        }
        catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a layout-only dialog. This method sets no views and reads no input; all clicks go to
     * onClickListener.
     */
    public static void updateFullnameDialog(Context context, OnClickListener onClickListener) {
        DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_update_fullname_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(onClickListener)
                .create()
                .show();
    }

    /**
     * Built the same way as updateFullnameDialog, apart from its layout and setCancelable(false).
     */
    public static void paymentCancelReasonDialog(Context context, OnClickListener onClickListener) {
        DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_payment_cancel_reason_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(false)
                .setOnClickListener(onClickListener)
                .create()
                .show();
    }

    /**
     * Treats any text that is not a positive int as invalid. Examples: "5" gives false, while "0"
     * and "-3" give true. "", "1.5", "abc" and "3000000000" (past int range) all throw
     * NumberFormatException and also give true.
     */
    private static boolean isBelowOne(String text) {
        try {
            return Integer.parseInt(text) < 1;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Shows an amount entry whose OK button is enabled only while the field holds a whole number
     * of at least 1. This method never reads the amount; clicks go to onClickListener.
     */
    public static void fundAmountDialog(Context context, OnClickListener onClickListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_coupon_code_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(onClickListener)
                .create();

        final EditText amt = (EditText) dialog.findViewById(R.id.dialog_amount);
        final Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
        // All three callbacks run the same check. beforeTextChanged sees the text as it was before
        // the edit, while the later two see the new text, so the state left after each edit
        // matches the new value. Until the first edit, the button keeps whatever state the layout
        // gives it.
        amt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Example: typing "1" enables OK at full opacity and "10" keeps it enabled.
                // Clearing the field or typing "0" disables it and dims it to half opacity.
                if (amt.getText().toString().isEmpty() || isBelowOne(amt.getText().toString())) {
                    ok.setEnabled(false);
                    ok.setAlpha(0.5f);
                }
                else {
                    ok.setEnabled(true);
                    ok.setAlpha(1.0f);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (amt.getText().toString().isEmpty() || isBelowOne(amt.getText().toString())) {
                    ok.setEnabled(false);
                    ok.setAlpha(0.5f);
                }
                else {
                    ok.setEnabled(true);
                    ok.setAlpha(1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (amt.getText().toString().isEmpty() || isBelowOne(amt.getText().toString())) {
                    ok.setEnabled(false);
                    ok.setAlpha(0.5f);
                }
                else {
                    ok.setEnabled(true);
                    ok.setAlpha(1.0f);
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows recipient and amount fields. OK is enabled only while the recipient is non-empty and
     * the amount is a whole number of at least 1.
     */
    public static void transferFundsDialog(Context context, OnClickListener onClickListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_trans_user_amount_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(onClickListener)
                .create();

        final EditText userField = (EditText) dialog.findViewById(R.id.dialog_recipient);
        final EditText amt = (EditText) dialog.findViewById(R.id.dialog_amount);
        final Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
        // One watcher instance serves both fields and always re-checks both, so editing either one
        // updates the button.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Example: recipient "x" with amount "0" stays disabled. Changing the amount to
                // "25" enables OK, and then clearing the recipient disables it again.
                if (userField.getText().toString().isEmpty() || amt.getText().toString().isEmpty() || isBelowOne(amt.getText().toString())) {
                    ok.setEnabled(false);
                    ok.setAlpha(0.5f);
                }
                else {
                    ok.setEnabled(true);
                    ok.setAlpha(1.0f);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (userField.getText().toString().isEmpty() || amt.getText().toString().isEmpty() || isBelowOne(amt.getText().toString())) {
                    ok.setEnabled(false);
                    ok.setAlpha(0.5f);
                }
                else {
                    ok.setEnabled(true);
                    ok.setAlpha(1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (userField.getText().toString().isEmpty() || amt.getText().toString().isEmpty() || isBelowOne(amt.getText().toString())) {
                    ok.setEnabled(false);
                    ok.setAlpha(0.5f);
                }
                else {
                    ok.setEnabled(true);
                    ok.setAlpha(1.0f);
                }
            }
        };
        userField.addTextChangedListener(watcher);
        amt.addTextChangedListener(watcher);

        dialog.show();
    }

    /**
     * Fills the message with the update_app_version string formatted with version. The dismiss
     * listener is passed straight to DialogPlus.
     */
    public static void newAppVersionDialog(Context context, String version, OnClickListener onClickListener, OnDismissListener onDismissListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_new_version_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(onClickListener)
                .setOnDismissListener(onDismissListener)
                .create();
        TextView message = (TextView) dialog.findViewById(R.id.activate_instr);
        message.setText(context.getString(R.string.update_app_version, version));
        dialog.show();
    }

    /**
     * Layout-only dialog; both click and dismiss handling come from the caller.
     */
    public static void subscriptionReminderDialog(Context context, OnClickListener onClickListener, OnDismissListener onDismissListener) {
        DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_subscription_reminder_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(onClickListener)
                .setOnDismissListener(onDismissListener)
                .create()
                .show();
    }

    /**
     * The header falls back to the oops string and the button keeps the layout's label. Click
     * handling is that of customCancellableDialog.
     */
    public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener) {
        customCancellableDialog(context, context.getResources().getString(R.string.oops), message, null, okListener);
    }

    /**
     * Same as above with a caller-given header. A null header still becomes the oops string in
     * customCancellableDialog.
     */
    public static void showMessageOKCancel(Context context, String message, String header, DialogInterface.OnClickListener okListener) {
        customCancellableDialog(context, header, message, null, okListener);
    }

    /**
     * A null header hides the header view entirely, and a null positiveButtonText keeps the
     * layout's label. Every click inside the content goes to onClickListener.
     */
    public static void showMessageOKCancel(Context context, String header, String body, String positiveButtonText, OnClickListener onClickListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_error_warn_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(onClickListener)
                .create();

        final TextView header_text = (TextView) dialog.findViewById(R.id.dialog_header);
        if (header == null) header_text.setVisibility(View.GONE);
        else header_text.setText(header);

        final TextView body_text = (TextView) dialog.findViewById(R.id.dialog_body);
        body_text.setText(body);

        final Button positive = (Button) dialog.findViewById(R.id.dialog_positive);
        if (positiveButtonText != null) positive.setText(positiveButtonText);

        dialog.show();
    }
    /**
     * Same as the variant above, but the caller chooses whether the dialog is cancelable.
     */
    public static void showMessageOKCancel(Context context, String header, String body, String positiveButtonText, boolean cancelable, OnClickListener onClickListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_error_warn_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(cancelable)
                .setOnClickListener(onClickListener)
                .create();

        final TextView header_text = (TextView) dialog.findViewById(R.id.dialog_header);
        if (header == null) header_text.setVisibility(View.GONE);
        else header_text.setText(header);

        final TextView body_text = (TextView) dialog.findViewById(R.id.dialog_body);
        body_text.setText(body);

        final Button positive = (Button) dialog.findViewById(R.id.dialog_positive);
        if (positiveButtonText != null) positive.setText(positiveButtonText);

        dialog.show();
    }

    /**
     * Unlike showMessageOKCancel, a null header shows the oops string instead of hiding the
     * header. Only the positive button dismisses, and then runs okListener; other clicks inside
     * the content are ignored.
     */
    public static void customCancellableDialog(Context context, String header, String body, String positiveButtonText, final DialogInterface.OnClickListener okListener) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_error_warn_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        // The dialog is dismissed before okListener runs. okListener receives null
                        // instead of a DialogInterface, so it must not use its first argument.
                        if (view.getId() == R.id.dialog_positive) dialog.dismiss();
                        if (view.getId() == R.id.dialog_positive) okListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                    }
                })
                .create();

        final TextView header_text = (TextView) dialog.findViewById(R.id.dialog_header);
        if (header == null) header_text.setText(context.getResources().getString(R.string.oops));
        else header_text.setText(header);

        final TextView body_text = (TextView) dialog.findViewById(R.id.dialog_body);
        body_text.setText(body);

        final Button positive = (Button) dialog.findViewById(R.id.dialog_positive);
        if (positiveButtonText != null) positive.setText(positiveButtonText);

        dialog.show();
    }

    /**
     * Shows the profile editor prefilled with fullName and starts loading suggested users for
     * fbFriends in the background while it is open. It is built with setCancelable(false), and
     * clicks go to onClickListener.
     */
    public static void editProfileDialog(Context context,
                                         String fullName,
                                         String fbFriends,
                                         OnClickListener onClickListener,
                                         boolean hideTitle) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_edit_profile_dialog))
                .setGravity(Gravity.CENTER)
                .setCancelable(false)
                .setOnClickListener(onClickListener)
                .create();

        final EditText full_name = (EditText) dialog.findViewById(R.id.dialog_full_name);
        final TextView title_text = (TextView) dialog.findViewById(R.id.title_text);
        final LinearLayout li = (LinearLayout) dialog.findViewById(R.id.linear);
        // hideTitle hides the title text and the linear container together; otherwise both keep
        // their layout visibility.
        if (hideTitle) {
            title_text.setVisibility(View.GONE);
            li.setVisibility(View.GONE);
        }
        final RelativeLayout loadingScreen = (RelativeLayout) dialog.findViewById(R.id.loading_screen);

        final RecyclerView list = (RecyclerView) dialog.findViewById(R.id.list);

        full_name.setText(fullName);

        // Starts before show(). The task's onPreExecute makes the loading screen visible, and
        // onPostExecute hides it and fills the list.
        fetchFriendsUsers(fbFriends, list, loadingScreen, context);

        dialog.show();
    }

    /**
     * Runs FetchFriendsTask on the thread-pool executor, so it can run alongside other AsyncTasks
     * instead of queuing behind them on the default serial executor.
     */
    private static void fetchFriendsUsers(String fbFriends, RecyclerView list, RelativeLayout loadingScreen, Context context) {
        FetchFriendsTask task = new FetchFriendsTask(fbFriends, list, loadingScreen, context);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://music-api.example/app_service/user.php?process_id=31");
    }

    /**
     * Fills list with suggested users when result is non-null and its response_code is "200";
     * otherwise it only logs. An empty suggested_users array leaves the list untouched, as does a
     * null list or context. optString turns a numeric 200 into "200", so either form matches.
     */
    protected static void handleFetchFriendsResponse(JSONObject result, RecyclerView list, Context context) {
        if (result != null) {
            if (result.optString("response_code").equals("200")) {
                Log.e("CustomDialog", result.toString());

                JSONArray arr = result.optJSONArray("suggested_users");
                // Gson maps each array element onto User by field name.
                User[] userData = new Gson().fromJson(arr.toString(), User[].class);

                if (userData.length > 0) {
                    if (list != null) {
                        if (context != null) {
                            list.setAdapter(new SuggestedUserListAdapter(context, Arrays.asList(userData)));
                        }
                    }
                }
            }
            else Log.e("CustomDialog", result.optString("response_message"));
        }
        else Log.e("CustomDialog", "Response is null");
    }

    /**
     * Posts the friends string to the URL given to execute and hands the parsed JSON to
     * handleFetchFriendsResponse on the UI thread. A network error, a non-2xx status or an
     * unparsable body yields null, which the handler logs as a null response.
     */
    private static class FetchFriendsTask extends AsyncTask<String, Void, JSONObject> {

        private Response response;

        private String fbFriends;

        private RecyclerView list;
        private RelativeLayout relativeLayout;

        private Context context;

        /**
         * Keeps the views and context so onPreExecute and onPostExecute can reach them on the UI
         * thread. The task holds these references until it finishes.
         */
        public FetchFriendsTask(String fbFriends, RecyclerView list, RelativeLayout relativeLayout, Context context) {
            this.fbFriends = fbFriends;
            this.list = list;
            this.relativeLayout = relativeLayout;
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient();
            FormBody body = new FormBody.Builder()
                    .add("api_client_code", "YOUR_API_CLIENT_CODE")
                    .add("fb_friends", fbFriends)
                    .build();
            Request request = new Request.Builder()
                    .url(strings[0])
                    .addHeader("Authorization", Util.getAuthorization())
                    .post(body)
                    .build();
            try {
                response = client.newCall(request).execute();
                // isSuccessful is true only for status codes 200 to 299. Any other status closes
                // the response and becomes an IOException, so the catch below returns null.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                // The body is read fully into a string before the response is closed. A non-JSON
                // body throws a JSONException, which the catch also turns into null.
                JSONObject result = new JSONObject(response.body().string());
                response.close();
                return result;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the loading overlay is visible for
            // the whole request.
            if (relativeLayout != null) relativeLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The overlay is hidden whether or not the request succeeded, before the result is
            // handled.
            if (relativeLayout != null) relativeLayout.setVisibility(View.GONE);
            handleFetchFriendsResponse(result, list, context);
        }
    }

    /**
     * Lists suggested users, each with a follow toggle. Follow state is kept in the static follows
     * list rather than in the adapter, so it survives rebinding and new adapters.
     */
    private static class SuggestedUserListAdapter extends RecyclerView.Adapter<SuggestedUserListAdapter.SuggestedUserHolder> {

        public static final String EXT_ACTION_FOLLOW_USER = "app.elvidex.com.meplay.FOLLOW_USER";
        public static final String EXT_ACTION_UNFOLLOW_USER = "app.elvidex.com.meplay.UNFOLLOW_USER";

        private List<User> users = new ArrayList<>();

        private Context context;

        private Intent followIntent, unfollowIntent;

        public SuggestedUserListAdapter(Context c, List<User> users) {
            this.users = users;
            this.context = c;
            followIntent = new Intent(EXT_ACTION_FOLLOW_USER);
            unfollowIntent = new Intent(EXT_ACTION_UNFOLLOW_USER);
        }

        @NonNull
        @Override
        public SuggestedUserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_suggested_users, parent, false);
            // The adapter's context, not the parent's, is given to each holder for strings,
            // drawables and image loading.
            return new SuggestedUserHolder(context, v);
        }

        @Override
        public void onBindViewHolder(@NonNull SuggestedUserHolder holder, int position) {
            User user = users.get(position);
            holder.bindUser(user);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * Inner (non-static) class, so its click handler can reach the adapter's users list.
         */
        public class SuggestedUserHolder extends RecyclerView.ViewHolder {

            private View item;
            ImageView profileImage;
            TextView profileUsername, follow;

            private Context context;

            public SuggestedUserHolder(Context context, View itemView) {
                super(itemView);
                this.context = context;
                profileImage = itemView.findViewById(R.id.profile_image);
                profileUsername = itemView.findViewById(R.id.profile_username);
                follow = (TextView) itemView.findViewById(R.id.follow);
                item = itemView;
            }

            private void bindUser(User user) {
                profileUsername.setText(user.getUserName() == null ? "" : user.getUserName());
                // Each bind resets the avatar to the placeholder before an optional download
                // replaces it.
                Glide.with(context).load(R.drawable.user_avatar).into(profileImage);
                if (!TextUtils.isEmpty(user.getProfileImage()))
                    new Util().downloadProfileImage(context, user.getProfileImage(), profileImage);

                // Text, background and colour are all set from follows on every bind, because a
                // recycled holder may still show another user's state.
                boolean followed = follows.contains(user.getGenid());
                follow.setText(context.getString(followed ? R.string.unfollow : R.string.follow));
                follow.setBackgroundDrawable(context.getResources().getDrawable(followed ? R.drawable.white_background_selector : R.drawable.green_background_selector));
                follow.setTextColor(context.getResources().getColor(followed ? R.color.colorPrimaryDark : R.color.white));

                // Toggles the user in the shared follow list and restyles the button
                follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current state is read from the button text, not from follows. The
                        // two stay in step because bind and click always set them together.
                        if (follow.getText().toString().equals(context.getString(R.string.follow))) {
                            // getAdapterPosition is read at click time, so the user matches the
                            // row's current position. Example: a click adds that user's genid
                            // once, and a second click removes one matching entry.
                            follows.add(users.get(getAdapterPosition()).getGenid());
                            follow.setText(context.getString(R.string.unfollow));
                            follow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_background_selector));
                            follow.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        }
                        else {
                            follows.remove(users.get(getAdapterPosition()).getGenid());
                            follow.setText(context.getString(R.string.follow));
                            follow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_background_selector));
                            follow.setTextColor(context.getResources().getColor(R.color.white));
                        }
                    }
                });
            }
        }
    }
}
