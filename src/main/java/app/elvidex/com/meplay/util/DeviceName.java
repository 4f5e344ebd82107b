package app.elvidex.com.meplay.util;

import android.content.Context;
import android.os.Build;

/**
 * Names the device from Build's fields. There is no table of market names here, so the market
 * name is the model name.
 */
public class DeviceName {

    public static Request with(Context context) {
        return new Request();
    }

    public interface Callback {

        /**
         * Gets the device's names; error is null when they were read.
         */
        void onFinished(DeviceInfo info, Exception error);
    }

    public static class DeviceInfo {

        public final String manufacturer;
        public final String marketName;
        public final String model;

        DeviceInfo(String manufacturer, String marketName, String model) {
            this.manufacturer = manufacturer;
            this.marketName = marketName;
            this.model = model;
        }
    }

    public static class Request {

        public void request(Callback callback) {
            callback.onFinished(new DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.MODEL), null);
        }
    }
}
