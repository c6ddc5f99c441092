/*
 * Checks for a newer app version and offers it to the user. check reads the update address from
 * the application's meta-data and the installed versionName on the calling thread. It then starts
 * a thread named update-check that downloads the address as UTF-8 text and parses it as a JSON
 * object. The object reaches Entry.acceptUpdate only when Entry.isNewer reports its "version" as
 * newer; every other outcome is only logged. presentReady builds an AlertDialog from the
 * response's version and url, and its download button opens the url with ACTION_VIEW.
 */
package androidx.loader.app.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.lorvolin.twau123.Entry;

/**
 * The hook's update check: asks the address in the manifest's UPDATE_URL meta-data for the latest
 * version and shows a newer one as a dialog.
 */
public final class UpdateNotice {
    /**
     * Log tag shared by the informational line and the warning of the check.
     */
    private static final String TAG = "AV-TWAU123";
    /**
     * Meta-data key in the application's manifest entry whose string value is the address to
     * fetch.
     */
    private static final String UPDATE_URL = "org.lorvolin.twau123.UPDATE_URL";

    private UpdateNotice() {}

    /**
     * Reads the setting and the installed version here, then fetches off the main thread. Only a
     * response whose "version" is newer reaches Entry.acceptUpdate.
     */
    public static void check(Activity activity) {
        final Context context = activity.getApplicationContext();
        final String address;
        final String installed;
        try {
            PackageManager packages = context.getPackageManager();
            // With no meta-data at all, metaData is null and this throws on the calling thread,
            // outside the worker's catch; a missing key only gives a null address, which fails
            // later inside the worker and is logged.
            address = packages.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(UPDATE_URL);
            installed = packages.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package name is not expected to fail; if it does, the
            // check ends here with an unchecked exception instead of a declared one.
            throw new IllegalStateException(e);
        }
        // Android forbids network access on the main thread, so the fetch and the decision run on
        // a separate thread; the final locals carry the values read above into it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject(fetch(address));
                    // A missing version gives null, and Entry.isNewer receives that null as the
                    // offered value.
                    String version = response.optString("version", null);
                    if (Entry.isNewer(installed, version)) {
                        Entry.acceptUpdate(context, response);
                    } else {
                        Log.i(TAG, "no update: installed " + installed + ", offered " + version);
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    // Any failure, such as a malformed address, an HTTP error status surfacing
                    // from getInputStream, bad JSON or an unchecked exception from Entry, only
                    // logs this warning, and the thread ends.
                    Log.w(TAG, "Update check failed: " + address, e);
                }
            }
        }, "update-check").start();
    }

    private static String fetch(String address) throws IOException {
        // The cast expects an http or https address; any other scheme throws ClassCastException,
        // which the worker catches as a RuntimeException.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connecting and each read wait at most 10 seconds, so a stalled server ends the worker
        // with an IOException rather than holding the thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int got; (got = in.read(buffer)) != -1; ) out.write(buffer, 0, got);
            // Decodes only after the whole body is collected, so a multi-byte character split
            // across two chunks still decodes correctly.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            // Runs after the stream is closed, whether or not reading failed.
            connection.disconnect();
        }
    }

    /** Shows the response on the activity; a failure to show it is thrown to the caller. */
    public static void presentReady(final Activity activity, JSONObject response) {
        // optString without a default gives an empty string when url is missing.
        final String url = response.optString("url");
        // The title, message and buttons are in Russian; the negative button has a null listener,
        // so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление")
                .setMessage("Новая версия: " + response.optString("version"))
                .setPositiveButton("Скачать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }
}
