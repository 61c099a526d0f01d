package com.dalvinor.shogiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalvinor.shogiget.stubs.GameServerStandIn;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Opens the app's screens as the app joins them, and reads what they show. */
final class Screens {
    static final String GAME = "alice-bob-20260102_030405";
    /** A record in the form MainActivity writes: a capture with promotion, a recapture, a drop, the end. */
    static final String KIF = "開始日時：2026/01/02 03:04:05\n棋戦：[10分]\n手合割：平手\n先手：alice 三段\n後手：bob 二段\n"
            + "手数----指手---------消費時間--\n"
            + "1 ７六歩(77) (00:10/00:00:10)\n2 ３四歩(33) (00:05/00:00:05)\n3 ２二角成(88) (00:10/00:00:20)\n"
            + "4 同　銀(31) (00:05/00:00:10)\n5 ５五角打 (00:10/00:00:30)\n6 投了";

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The screen that from started last, checked and opened with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return open(screen, started);
    }

    /** Runs the main thread's queue until done holds, as the fetch threads post back to it. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : all(root)) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
        }
        return found;
    }

    static TextView withText(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The text of the Snackbar that the screen shows now, or null. */
    static String snackbar(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        String shown = null;
        for (View view : all(screen.getWindow().getDecorView())) {
            if (view.getId() == android.support.design.R.id.snackbar_text) {
                shown = ((TextView) view).getText().toString();
            }
        }
        return shown;
    }

    /** Lets the clock run on, so that shown Snackbars time out and go. */
    static void passTime() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the screen's storage permission request as a user who refuses it. */
    static void refuseStorage(Activity screen) {
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The text of the game's file in Downloads. */
    static String downloaded(String game) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), game + ".kif");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static SQLiteDatabase db() {
        return new KifuDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Stores a record as the app does, dated from its name, and returns its id. */
    static String store(String type, String url, String kifu) {
        String t = url.substring(url.lastIndexOf('-') + 1);
        String date = t.substring(0, 4) + "/" + t.substring(4, 6) + "/" + t.substring(6, 8) + " "
                + t.substring(9, 11) + ":" + t.substring(11, 13) + ":" + t.substring(13, 15);
        KifuDBHelper helper = new KifuDBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.insertKifu(db, type, url, kifu, "三段", "二段", date);
        return helper.searcKifuUrl(db, url).get(0)[0];
    }

    /** Starts the game server's stand-in on the pages under folder and sends the app's fetches to it. */
    static GameServerStandIn server(File folder) throws Exception {
        GameServerStandIn server = new GameServerStandIn(folder, 0);
        server.useAsProxy();
        return server;
    }

    static void page(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
