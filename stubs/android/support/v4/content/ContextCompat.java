/*
 * Stand-in for the Android support library's ContextCompat, which the support-v4 r7 jar on Maven
 * Central lacks: only the member this app calls, handing the work to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
