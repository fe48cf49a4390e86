/*
 * Opens the system package installer on an APK that the Flutter side has downloaded, for the
 * install channel of each activity. From Android 7 the file is handed over as a content:// URI of
 * the app's FileProvider. Once the installer is up, the app's process ends, so the install call
 * gets no reply on success; a missing file answers FILE_NOT_FOUND and any failure INSTALL_ERROR.
 */
package com.example.mistoer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

final class ApkInstaller {
    private ApkInstaller() {
    }

    static void install(Activity activity, String filePath, String fileName, MethodChannel.Result result) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                Log.d("APK Install", "Installing APK from: " + filePath + " with file name: " + fileName);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Android 7.0+
                    Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    Uri apkUri = Uri.fromFile(file);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

                // 启动安装界面后结束当前进程
                android.os.Process.killProcess(android.os.Process.myPid());

            } else {
                result.error("FILE_NOT_FOUND", "APK file not found at " + filePath, null);
            }
        } catch (Exception e) {
            Log.e("APK Install", "Failed to install APK: " + e.getMessage(), e);
            result.error("INSTALL_ERROR", "Failed to install APK: " + e.getMessage(), null);
        }
    }
}
