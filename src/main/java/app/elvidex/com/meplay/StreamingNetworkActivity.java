/*
 * Shows and edits the "wifi_only" setting through one switch: onCreate sets the switch from the
 * stored value, each switch click writes its new state back as "true" or "false", and the back
 * button calls onBackPressed.
 */
package app.elvidex.com.meplay;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import app.elvidex.com.meplay.model.db.SettingsModel;

import butterknife.BindView;
import butterknife.OnClick;

public class StreamingNetworkActivity extends BottomSheetableActivity {

    @BindView(R.id.network_switch)
    Switch networkSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streaming_network);
        String wifiOnly = SettingsModel.getSetting("wifi_only");
        // Only null, empty or exactly "false" leaves the switch off; any other stored string, not
        // only "true", shows it checked.
        if(wifiOnly == null || wifiOnly.isEmpty() || wifiOnly.equals("false"))
            networkSwitch.setChecked(false);
        else
            networkSwitch.setChecked(true);
    }

    @OnClick(R.id.back_button)
    public void onClick() {
        super.onBackPressed();
    }

    @OnClick(R.id.network_switch)
    public void onClick(View view) {
        SettingsModel.setSetting("wifi_only",  (networkSwitch.isChecked() ? "true" : "false"));
    }
}
