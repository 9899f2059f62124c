/*
 * Reads the battery: BatteryManager's average and instant current as text ("" where the device
 * reports none), the charge cycle count from the sticky battery broadcast on API 34 and later (-1
 * where there is none), and the charging state and level in percent from the same broadcast.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

class BatteryReader {

    static class BatteryStatus {
        final boolean charging;
        final int level;

        BatteryStatus(boolean charging, int level) {
            this.charging = charging;
            this.level = level;
        }
    }

    String currentAverage(Context context) {
        return readProperty(context, BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
    }

    String currentNow(Context context) {
        return readProperty(context, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
    }

    int rechargeCount(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return -1;
        }
        Intent intent = batteryIntent(context);
        if (intent == null) {
            return -1;
        }
        return intent.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1);
    }

    static BatteryStatus readStatus(Context context) {
        Intent intent = batteryIntent(context);
        if (intent == null) {
            return null;
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // level 37 of scale 50 gives 74; without a level or a scale the percent is -1
        int percent = (level < 0 || scale <= 0) ? -1 : Math.round(level * 100f / scale);
        return new BatteryStatus(charging, percent);
    }

    // the last ACTION_BATTERY_CHANGED broadcast, or null where the system kept none
    private static Intent batteryIntent(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // BatteryManager gives Integer.MIN_VALUE for a property the device does not support
    private static String readProperty(Context context, int property) {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (manager == null) {
            return "";
        }
        int value = manager.getIntProperty(property);
        if (value == Integer.MIN_VALUE) {
            return "";
        }
        return String.valueOf(value);
    }
}
