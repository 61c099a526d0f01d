package com.dalvinor.shogiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvinor.shogiget.stubs.GameServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The start, and each screen opening from the control that opens it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder pages = new TemporaryFolder();

    /** The README's start: the stand-in with -Dpages (or none), then the launcher activity. */
    @Test
    public void startsTheLauncherActivity() throws Exception {
        String folder = System.getProperty("pages", "");
        GameServerStandIn server = Screens.server(folder.isEmpty() ? pages.getRoot() : new File(folder));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalvinor.shogiget");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Started " + main.getTitle() + " with the game server's stand-in on 127.0.0.1:" + server.port() + ", pages from " + (folder.isEmpty() ? "none" : folder));
        assertEquals(main.getString(R.string.ShogiWarsKifuSave), main.getTitle().toString());
        assertTrue(main.findViewById(R.id.shogiwarsIdEditText).isShown());
        server.stop();
    }

    @Test
    public void everyScreenOpensFromItsControl() {
        // Stored before the main screen opens so the saved list shows it; GAME's suffix
        // 20260102_030405 dates it 2026/01/02 03:04:05.
        String id = Screens.store("10min", Screens.GAME, Screens.KIF);
        MainActivity main = Screens.open(MainActivity.class, Screens.intent(MainActivity.class));
        Screens.withText(main.findViewById(R.id.mainLayout), main.getString(R.string.savedKifu)).performClick();
        LoadActivity load = Screens.next(main, LoadActivity.class);
        View row = ((ViewGroup) load.findViewById(R.id.linearlayout_list)).getChildAt(0);

        Screens.withText(row, load.getString(R.string.kifu)).performClick();
        KifuActivity kifu = Screens.next(load, KifuActivity.class);
        assertEquals(Screens.KIF, ((TextView) kifu.findViewById(R.id.kifu_text)).getText().toString());

        // The same row is clicked again because the list screen stays open; Screens.next takes the
        // next intent that the list started, in order.
        Screens.withText(row, load.getString(R.string.diagram)).performClick();
        KyokumenzuActivity diagram = Screens.next(load, KyokumenzuActivity.class);
        assertEquals(id, diagram.getIntent().getStringExtra("id"));

        // The play control has no text, so it is found as the row's first ImageButton.
        Screens.all(row, ImageButton.class).get(0).performClick();
        PlayActivity play = Screens.next(load, PlayActivity.class);
        assertEquals("https://kif-pona.heroz.jp/games/" + Screens.GAME,
                shadowOf((WebView) play.findViewById(R.id.playWebView)).getLastLoadedUrl());
    }
}
