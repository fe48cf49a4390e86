/*
 * The start: runs one activity under Robolectric, the host, and plays the Dart side from a calls
 * file (see README.md). It creates wktech.db from src/main/sql/wktech.sql and the data file,
 * starts the activity as the system does, sends each call and prints each reply, answering as a
 * user would: it grants what the activity asks for, returns a scanned code from the scanner app,
 * or sends a scanner broadcast. Last it prints what native code sent to Dart and where the
 * printer output went.
 */
package com.example.mistoer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import paper.Paper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String PREFIX = "com.example.mistoer/";
    private static ShadowActivity.PermissionsRequest answeredRequest;

    /** One reply from native code to a Dart call; with a name, it prints itself when it comes. */
    public static class Reply implements MethodChannel.Result {
        private final String name;
        public boolean answered;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        public Reply(String name) {
            this.name = name;
        }

        @Override
        public void success(Object result) {
            value = result;
            answer(null, null, false);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(errorCode, errorMessage, false);
        }

        @Override
        public void notImplemented() {
            answer(null, null, true);
        }

        private void answer(String errorCode, String errorMessage, boolean missing) {
            if (answered) {
                throw new IllegalStateException("Reply already submitted");
            }
            answered = true;
            code = errorCode;
            message = errorMessage;
            notImplemented = missing;
            if (name != null) {
                System.out.println(name + " -> " + this);
            }
        }

        @Override
        public String toString() {
            if (!answered) {
                return "(no reply yet)";
            }
            return notImplemented ? "notImplemented" : code != null ? "error " + code + ": " + message : "success: " + value;
        }
    }

    /** Creates wktech.db from the schema and, when given, the Flutter side's data. */
    public static void createDatabase(String dataFile) throws Exception {
        SQLiteDatabase db = openDatabase();
        runSql(db, "src/main/sql/wktech.sql");
        if (dataFile != null) {
            runSql(db, dataFile);
        }
        db.close();
    }

    public static SQLiteDatabase openDatabase() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("wktech.db", Context.MODE_PRIVATE, null);
    }

    private static void runSql(SQLiteDatabase db, String file) throws Exception {
        String sql = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
            if (!statement.isBlank()) {
                db.execSQL(statement);
            }
        }
    }

    /** Turns JSON into what Flutter's codec delivers; {"$file": path} gives that file's bytes. */
    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.has("$file")) {
                return Files.readAllBytes(new File(object.getString("$file")).toPath());
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    @Test
    public void start() throws Exception {
        String activityName = System.getProperty("activity", "Nf5502Activity");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(
                new File(System.getProperty("calls", "example/nf5502-calls.json")).toPath()), StandardCharsets.UTF_8));
        for (File old : Paper.folder().listFiles()) {
            old.delete();
        }
        createDatabase(System.getProperty("data"));

        Class<? extends Activity> activityClass =
                Class.forName("com.example.mistoer." + activityName).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = launch(activityClass);
        Activity activity = controller.get();
        System.out.println("started " + activityName);

        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            call(activity, call.getString("channel"), call.getString("method"), fromJson(call.opt("arguments")),
                    call.getString("channel") + "." + call.getString("method"));
            answerAsUser(controller, call.optString("scan", null));
        }

        for (Map.Entry<String, List<MethodCall>> channel : dart(activity).sentToDart.entrySet()) {
            for (MethodCall call : channel.getValue()) {
                System.out.println("sent to Dart on " + channel.getKey() + ": " + call.method + "(" + call.arguments + ")");
            }
        }
        System.out.println("printer output in " + Paper.folder().getAbsolutePath() + ": "
                + Arrays.toString(Paper.folder().list()));
    }

    public static DartExecutor dart(Activity activity) {
        return ((FlutterActivity) activity).getFlutterEngine().getDartExecutor();
    }

    /** Sends a call from Dart on a channel (named without its prefix) and lets the main looper run. */
    public static Reply call(Activity activity, String channel, String method, Object arguments, String name) {
        Reply reply = new Reply(name);
        dart(activity).callFromDart(PREFIX + channel, method, arguments, reply);
        idle();
        return reply;
    }

    /** What a user of the device does after a call: grants permissions, scans, confirms. */
    private static void answerAsUser(ActivityController<? extends Activity> controller, String scanned)
            throws InterruptedException {
        Activity activity = controller.get();
        Application application = RuntimeEnvironment.getApplication();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            shadowOf(application).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            System.out.println("user grants " + Arrays.toString(request.requestedPermissions));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        if (forResult != null && scanned != null) {
            System.out.println("user scans " + scanned + " in " + forResult.intent.getAction());
            HashMap<String, Object> code = new HashMap<>();
            code.put("VALUE", scanned);
            shadow.receiveResult(forResult.intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", new ArrayList<>(List.of(code))));
        } else if (scanned != null) {
            System.out.println("scanner broadcasts " + scanned);
            application.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", scanned));
        }
        for (Intent started = shadow.getNextStartedActivity(); started != null; started = shadow.getNextStartedActivity()) {
            if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.getAction())) {
                System.out.println("user allows all-files access and returns to the app");
                shadowOf(application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                controller.pause().resume();
                connectDevices();
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                System.out.println("system starts " + started);
            }
        }
        idle();
    }

    /** Starts the activity as the system does, and lets what it started come up. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // As on a device, there is external storage, the device has an Android ID, and a newly
        // installed app has no all-files access until the user allows it.
        ShadowEnvironment.addExternalDir("emulated/0");
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new SecureRandom().nextLong()));
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                application.getApplicationInfo().uid, application.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        connectDevices();
        return controller;
    }

    /** Lets what the activity started come up: its schema update, the printers' connection. */
    public static void connectDevices() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("wktech-db-migration") || thread.getName().equals("k60-printer-init")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
