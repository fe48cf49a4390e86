/*
 * Started by HiposActivity.onCreate. When the user removes the app's task, it powers the K60
 * printer down through PrinterUtils and stops itself.
 */
package com.example.mistoer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class K60TaskCleanupService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PrinterUtils.getInstance().destroy();
        stopSelf();
    }
}
