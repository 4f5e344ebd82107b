/*
 * showDialog builds a DialogPlus from the quality layout, wires both radio buttons and the save
 * view to this object, and presets the buttons from the stored user before showing.
 * onCheckedChanged keeps the pending choice in newQuality and turns the save view on when that
 * choice differs from the stored quality. onClick stores newQuality, passes it to the player
 * service and starts a background task that closes the dialog when it finishes. The save view,
 * dialog and progress bar are only assigned in showDialog, so both listeners rely on it having run
 * first.
 */
package app.elvidex.com.meplay.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.elvidex.com.meplay.R;
import app.elvidex.com.meplay.dialog.dialogplus.DialogPlus;
import app.elvidex.com.meplay.dialog.dialogplus.OnClickListener;
import app.elvidex.com.meplay.dialog.dialogplus.ViewHolder;
import app.elvidex.com.meplay.fragment.SettingsFragment;
import app.elvidex.com.meplay.model.db.UserModel;
import app.elvidex.com.meplay.service.MusicService;
import app.elvidex.com.meplay.util.Util;

import org.json.JSONObject;

/**
 * Lets the user pick a 192 or 320 stream quality. Free plans are held to 192, and saving writes
 * the choice through UserModel, hands it to MusicService and sends it to the server.
 */
public class AudioQualityDialog implements RadioButton.OnCheckedChangeListener, View.OnClickListener {

    public static final String TAG = AudioQualityDialog.class.getSimpleName();

    private Context context;
    private ProgressBar progressBar;
    /**
     * Starts at 192, so if the stored quality matches neither case of the switch below, no button
     * is checked and 192 stays pending.
     */
    private String newQuality = "192";
    private RadioButton radioBtn192;
    private RadioButton radioBtn320;
    private RadioGroup radioGroup;
    private TextView save;
    private DialogPlus dialog;
    /**
     * Looked up by id 1 once, when this object is built, not each time the dialog opens; a null
     * result is handled in showDialog.
     */
    private UserModel user = UserModel.getUser(1l);

    public void showDialog(Context context){

        this.context = context;

        dialog = DialogPlus.newDialog(context)
                .setContentHolder(new ViewHolder(R.layout.fragment_audio_quality))
                .setGravity(Gravity.CENTER)
                .setCancelable(true)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        // Only the close button dismisses here; other clicks routed through
                        // DialogPlus are ignored.
                        if (view.getId() == R.id.action_mode_close_button) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();

        radioGroup = (RadioGroup) dialog.findViewById(R.id.quality_radio_group);
        radioBtn320 = (RadioButton) dialog.findViewById(R.id.quality_320);
        radioBtn192 = (RadioButton) dialog.findViewById(R.id.quality_192);
        // The listeners are attached before the buttons are preset below, so presetting them also
        // runs onCheckedChanged and sets newQuality.
        radioBtn320.setOnCheckedChangeListener(this);
        radioBtn192.setOnCheckedChangeListener(this);

        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        save = (TextView) dialog.findViewById(R.id.save_quality);
        save.setOnClickListener(this);

            if (user != null) {
                boolean isPaid = true;
                // The plan check ignores case, so any spelling of free counts as unpaid; every
                // other plan may choose 320.
                if (user.getSubscriptionPlan().equalsIgnoreCase("free"))
                    isPaid = false;

                String streamQuality = user.getStreamQuality();

                switch (streamQuality) {
                    case "192":
                        radioBtn192.setChecked(true);
                        break;
                    case "320":
                        radioBtn320.setChecked(true);
                        break;
                }

                // Example: a free user stored at 320 first gets 320 checked by the switch, then
                // 192 checked here, so newQuality becomes 192 and, since the stored value is 320,
                // save is enabled.
                if(!isPaid){
                    radioBtn192.setChecked(true);
                    radioBtn320.setEnabled(false);
                    radioBtn320.setAlpha(0.5f);
                }else{
                    radioBtn320.setEnabled(true);
                    radioBtn320.setAlpha(1f);
                }

            } else {
                // Without a user the dialog is never shown: it is dismissed, the app is shut down
                // and the host finished, which requires context to be an Activity for the cast.
                dialog.dismiss();
                Toast.makeText(context, context.getString(R.string.user_profile_error), Toast.LENGTH_LONG).show();
                Log.e(TAG, "null user observed");
                Util.shutdown(context);
                ((Activity) context).finish();
                return;
            }

        dialog.show();
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button is acted on; events for a button being unchecked fail the
        // isChecked test and change nothing.
        if (buttonView.getId() == R.id.quality_192 && isChecked) {
            newQuality = "192";
            if(user.getStreamQuality().equals("320")){
                save.setEnabled(true);
                save.setAlpha(1f);
            }

        } else if (buttonView.getId() == R.id.quality_320 && isChecked) {
            newQuality = "320";
            if(user.getStreamQuality().equals("192")){
                save.setEnabled(true);
                save.setAlpha(1f);
            }
        }
    }

    @Override
    public void onClick(View v) {

                if (v.getId() == R.id.save_quality) {
                    if(newQuality.equals("192"))
                        UserModel.updateStreamQuality("192");
                    else
                        UserModel.updateStreamQuality("320");
                    MusicService.getInstance().updateStreamQuality(newQuality);
                    // The server gets the choice as the settings' own quality buttons send it, so
                    // the next settings load keeps it; the dialog closes once it has answered.
                    progressBar.setVisibility(View.VISIBLE);
                    // ChangeQualityTask is an inner class of SettingsFragment, so it is created on
                    // that fragment's instance, and it runs on the thread pool rather than queuing
                    // behind other AsyncTasks on the default serial executor.
                    SettingsFragment.getInstance().new ChangeQualityTask(user.getEmail(), newQuality) {
                        @Override
                        protected void onPostExecute(JSONObject json) {
                            // super keeps the fragment's own result handling; the dismiss comes
                            // after it, so the progress bar stays visible until the reply arrives.
                            super.onPostExecute(json);
                            dialog.dismiss();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://api.service.example/app_service/user.php?process_id=36");
                }


    }
}
