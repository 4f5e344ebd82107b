package app.elvidex.com.meplay;

import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import app.elvidex.com.meplay.model.db.SettingsModel;

import butterknife.BindView;
import butterknife.OnClick;

/**
 * Lets the user turn push notifications on or off. The choice is stored in the push_notifications
 * setting, next to StreamingNetworkActivity's wifi_only.
 */
public class NotificationActivity extends BottomSheetableActivity {

    @BindView(R.id.notification_switch)
    Switch notificationSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        String pushNotifications = SettingsModel.getSetting("push_notifications");
        // Notifications are on until the user turns them off, so only a stored "false" shows the
        // switch off.
        notificationSwitch.setChecked(pushNotifications == null || !pushNotifications.equals("false"));
    }

    @OnClick(R.id.back_button)
    public void onClick() {
        super.onBackPressed();
    }

    @OnClick(R.id.notification_switch)
    public void onClick(View view) {
        // The switch has already toggled when the click arrives, so isChecked() is the new state.
        SettingsModel.setSetting("push_notifications", (notificationSwitch.isChecked() ? "true" : "false"));
    }
}
