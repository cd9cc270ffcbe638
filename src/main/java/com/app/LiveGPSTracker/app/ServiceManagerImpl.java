/*
 * Reports whether a service with the given package and class name is in the system's list of
 * running services, and logs before and after the check.
 */
package com.app.LiveGPSTracker.app;

import android.app.ActivityManager;
import android.content.Context;

import com.lib.logger.Logger;

import java.util.List;

public class ServiceManagerImpl {

    static private final String Tag = "LiveGPSTracker_ServiceManager";
    static public boolean isServiceRunning(Context ctx, String PACKAGE,
                                           String CLASSNAME) {
        Logger.i(Tag, "Checking if service is running",false);
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry. On recent Android versions this call returns
        // only the caller's own services, which still covers this app's services.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        boolean is_running = false;
        // Both package and class name must match exactly. The loop stops at the first match.
        for (int i = 0; i < services.size(); i++) {
            if (PACKAGE.equals(services.get(i).service.getPackageName()) &&
                    CLASSNAME.equals(services.get(i).service.getClassName())) {
                is_running = true;
                break;
            }
        }
        Logger.i(Tag, "Service was" + (!is_running ? " not" : "") + " running",false);
        return is_running;
    }

}
