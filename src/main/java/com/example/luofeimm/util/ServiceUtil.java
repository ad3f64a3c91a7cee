/*
 * Reports whether a service whose class name equals the given string is among the running services
 * that the ActivityManager returns.
 */
package com.example.luofeimm.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtil {
    /**
     * @param serviceName
     *            Service的全名 packageName.ServiceName
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services returned are searched, so a match beyond them gives
        // false.
        List<ActivityManager.RunningServiceInfo> services = manager
                .getRunningServices(100);
        for (ActivityManager.RunningServiceInfo service : services) {
            String className = service.service.getClassName();
            // The match is exact, so a short class name without its package never matches.
            if (serviceName.equals(className)) {
                return true;
            }
        }
        return false;
    }
}
