/*
 * Runs MainActivity under Robolectric against a local HTTP server set up by Screens.server on a
 * temporary folder, where Screens.page writes each page under its host and path. It checks search
 * by player and time control, read more, game URLs typed or shared, saving a game into the
 * database as KIF, the copy, share and download save modes, play, and error notices. Fetches run
 * off the main thread, so tests wait with Screens.waitFor until the list or a button changes
 * instead of idling once. setUp starts the server and a MainActivity before each test, and
 * tearDown stops the server.
 */
package com.dalvinor.shogiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.dalvinor.shogiget.stubs.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The search screen against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Path of the history page. Tests add the gtype value and page number: empty for 10-minute
     * searches and "sb" for 3-minute searches.
     */
    static final String HISTORY = "shogiwars.heroz.jp/users/history/alice?gtype=";
    /**
     * Moves in CSA form, separated by tabs, with a number after each comma and a result token at
     * the end. Saved, they give exactly Screens.KIF apart from its second line.
     */
    static final String MOVES = "+7776FU,590\t-3334FU,595\t+8822UM,580\t-3122GI,590\t+0055KA,570\tSENTE_WIN_TORYO";

    @Rule
    public TemporaryFolder pages = new TemporaryFolder();
    GameServerStandIn server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Screens.server(pages.getRoot());
        main = Screens.open(MainActivity.class, Screens.intent(MainActivity.class));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    static String links(String... games) {
        StringBuilder page = new StringBuilder("<ul>\n");
        for (String game : games) {
            // Each game is a link with a "?tw=1" query. Rows show the name parsed without that
            // query.
            page.append("<li><a href=\"https://kif-pona.heroz.jp/games/").append(game).append("?tw=1\">").append(game).append("</a></li>\n");
        }
        return page.append("</ul>\n").toString();
    }

    void game(String name, String gtype) throws Exception {
        // A game page holds a gamedata object with name, ranks (dan0, dan1) and gtype, plus a
        // receiveMove call with MOVES. Saving reads the ranks into columns 9 and 10, and gtype ""
        // stores the record as "10min" while "sb" stores it as "3min".
        Screens.page(pages.getRoot(), "kif-pona.heroz.jp/games/" + name, "<script>\nvar gamedata = {\n name: \"" + name
                + "\", avatar0: \"a\", avatar1: \"b\", dan0: \"三段\", dan1: \"二段\", gtype: \"" + gtype + "\"\n};\n"
                + "receiveMove(\"" + MOVES + "\");\n</script>");
    }

    ViewGroup list() {
        return main.findViewById(R.id.linearlayout_list);
    }

    void search(String id, int button) {
        ((EditText) main.findViewById(R.id.shogiwarsIdEditText)).setText(id);
        main.findViewById(button).performClick();
    }

    /** Searches alice's 10-minute games and waits for the listed rows. */
    void searchAlice(int rows) {
        search("alice", R.id.search10min);
        // Counts image buttons because each game row has exactly one, the play button. The list
        // also holds rows that are not games, such as read more.
        Screens.waitFor(() -> Screens.all(list(), ImageButton.class).size() == rows);
    }

    Button saveButton(int row) {
        // A row's first Button is its save button.
        return Screens.all(list().getChildAt(row), Button.class).get(0);
    }

    void save(int row) {
        saveButton(row).performClick();
        // Saving is asynchronous. It is finished when the button becomes disabled.
        Screens.waitFor(() -> !saveButton(row).isEnabled());
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void searchListsThePlayersGamesOfTheTypeAndEnterRepeatsIt() throws Exception {
        Screens.page(pages.getRoot(), HISTORY + "sb&page=1", links(Screens.GAME));
        // The 3-minute button fetches the history page with gtype=sb.
        search("alice", R.id.search3min);
        Screens.waitFor(() -> list().getChildCount() == 1);
        View row = list().getChildAt(0);
        Screens.withText(row, "Sente: alice\nGote: bob\nDate: 2026/01/02 03:04:05");
        assertEquals(main.getString(R.string.save), saveButton(0).getText().toString());
        assertEquals(1, Screens.all(row, ImageButton.class).size());
        // The button that ran the search gets the pressed background, and the other keeps the
        // default.
        assertEquals(R.drawable.button_background_pressed, background(main.findViewById(R.id.search3min)));
        assertEquals(R.drawable.button_background_default, background(main.findViewById(R.id.search10min)));

        Screens.page(pages.getRoot(), HISTORY + "sb&page=1", links(Screens.GAME, "alice-carol-20260103_010203"));
        // Enter in the ID field repeats the last search with the same type, and picks up the page
        // that now lists two games.
        main.findViewById(R.id.shogiwarsIdEditText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Screens.waitFor(() -> list().getChildCount() == 2);

        // A new activity shows the last ID again.
        MainActivity again = Screens.open(MainActivity.class, Screens.intent(MainActivity.class));
        assertEquals("alice", ((EditText) again.findViewById(R.id.shogiwarsIdEditText)).getText().toString());
    }

    @Test
    public void readMoreAppendsTheNextPage() throws Exception {
        Screens.page(pages.getRoot(), HISTORY + "&page=1", links(Screens.GAME) + "<a href=\"?page=2\">next</a>");
        Screens.page(pages.getRoot(), HISTORY + "&page=2", links("alice-carol-20260101_000000"));
        searchAlice(1);
        // Read more fetches the page from the "?page=2" link and appends its games after the first
        // page's.
        Screens.withText(list(), main.getString(R.string.readMore)).performClick();
        Screens.waitFor(() -> Screens.all(list(), ImageButton.class).size() == 2);
        Screens.withText(list().getChildAt(0), "Sente: alice\nGote: bob\nDate: 2026/01/02 03:04:05");
        Screens.withText(list().getChildAt(2), "Sente: alice\nGote: carol\nDate: 2026/01/01 00:00:00");
    }

    @Test
    public void listsTheGamesOfTypedAndSharedText() {
        ((EditText) main.findViewById(R.id.shogiwarsUrlEditText)).setText("https://kif-pona.heroz.jp/games/" + Screens.GAME);
        Screens.withText(main.findViewById(R.id.mainLayout), main.getString(R.string.search)).performClick();
        assertEquals(1, list().getChildCount());
        Screens.withText(list(), "Sente: alice\nGote: bob\nDate: 2026/01/02 03:04:05");
        ((EditText) main.findViewById(R.id.shogiwarsUrlEditText)).setText("https://kif-pona.heroz.jp/games/abc");
        Screens.withText(main.findViewById(R.id.mainLayout), main.getString(R.string.search)).performClick();
        Screens.withText(list(), "Sente: abc\nGote: \nDate: ");

        // A share with no text lists nothing.
        main = Screens.open(MainActivity.class, Screens.intent(MainActivity.class).setAction(Intent.ACTION_SEND).setType("image/png"));
        assertEquals(0, list().getChildCount());
        // Each line of the shared text that holds a game URL gives one row, in order.
        Intent shared = Screens.intent(MainActivity.class).setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_TEXT, "kif-pona.heroz.jp/games/dave-erin-20260105_060708?tw=1\nkif-pona.heroz.jp/games/" + Screens.GAME);
        main = Screens.open(MainActivity.class, shared);
        assertEquals(2, list().getChildCount());
        Screens.withText(list().getChildAt(0), "Sente: dave\nGote: erin\nDate: 2026/01/05 06:07:08");
    }

    @Test
    public void saveStoresTheGameAsKif() throws Exception {
        Screens.page(pages.getRoot(), HISTORY + "&page=1", links(Screens.GAME));
        game(Screens.GAME, "");
        searchAlice(1);
        save(0);
        assertEquals(main.getString(R.string.saved), saveButton(0).getText().toString());
        assertEquals(main.getString(R.string.savedMsg), Screens.snackbar(main));

        String[] record = record(Screens.GAME);
        // The record stores the type, both ranks and the date parsed from the name.
        assertEquals("10min", record[1]);
        assertEquals("三段", record[9]);
        assertEquals("二段", record[10]);
        assertEquals("2026/01/02 03:04:05", record[11]);
        // A limit of -1 keeps trailing empty strings, so the line counts are compared exactly.
        String[] lines = record[3].split("\n", -1);
        String[] expected = Screens.KIF.split("\n", -1);
        assertEquals(expected.length, lines.length);
        // The second line is the only one that changes, a 棋戦 line ending in the 10-minute tag.
        assertTrue(lines[1], lines[1].startsWith("棋戦：") && lines[1].endsWith("[10分]"));
        for (int i = 0; i < lines.length; i++) {
            if (i != 1) {
                assertEquals(expected[i], lines[i]);
            }
        }
    }

    @Test
    public void twoSavesFinishingTogetherEachStoreTheirOwnGame() throws Exception {
        String[] games = {Screens.GAME, "alice-carol-20260103_010203"};
        Screens.page(pages.getRoot(), HISTORY + "&page=1", links(games));
        game(games[0], "");
        game(games[1], "sb");
        searchAlice(2);
        // Both saves start before either fetch ends.
        saveButton(0).performClick();
        saveButton(1).performClick();
        // Joins every live thread whose class is nested in MainActivity, so both fetches have
        // finished, then idles for their posted results.
        for (Thread fetch : Thread.getAllStackTraces().keySet()) {
            if (fetch.getClass().getEnclosingClass() == MainActivity.class) {
                fetch.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saveButton(0).isEnabled());
        assertFalse(saveButton(1).isEnabled());
        // Each record takes the type from its own page's gtype, and its own gote name and rank.
        assertEquals("10min", record(games[0])[1]);
        assertEquals("3min", record(games[1])[1]);
        assertTrue(kif(games[1]).contains("後手：carol 二段"));
    }

    @Test
    public void everyStoredGameOfThePageShowsAsSaved() throws Exception {
        // Two of the three listed games are already stored.
        Screens.page(pages.getRoot(), HISTORY + "&page=1", links(Screens.GAME, "alice-carol-20260103_010203", "dave-alice-20260104_010203"));
        Screens.store("10min", Screens.GAME, Screens.KIF);
        Screens.store("10min", "alice-carol-20260103_010203", Screens.KIF);
        searchAlice(3);
        for (int row = 0; row < 3; row++) {
            // Stored games show "saved" with the button disabled, and the other shows "save".
            assertEquals(row < 2, !saveButton(row).isEnabled());
            assertEquals(main.getString(row < 2 ? R.string.saved : R.string.save), saveButton(row).getText().toString());
        }
    }

    String[] record(String game) {
        return new KifuDBHelper(main).searcKifuUrl(Screens.db(), game).get(0);
    }

    String kif(String game) {
        return record(game)[3];
    }

    /** Chooses a save mode in the menu's settings dialog and waits for the list to show its label. */
    void saveMode(int mode, int label) {
        // Opens the settings dialog from the menu, checks the radio at index mode and confirms.
        shadowOf(main).clickMenuItem(R.id.menu_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) Screens.all(dialog.getWindow().getDecorView(), RadioButton.class).get(mode)).setChecked(true);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the last row's button shows the label of the new mode, so the mode is in
        // effect before saving.
        Screens.waitFor(() -> saveButton(list().getChildCount() - 1).getText().toString().equals(main.getString(label)));
    }

    @Test
    public void saveModesCopyShareOrDownloadTheRecord() throws Exception {
        String[] games = {Screens.GAME, "alice-carol-20260103_010203", "dave-alice-20260104_010203"};
        Screens.page(pages.getRoot(), HISTORY + "&page=1", links(games));
        for (String game : games) {
            game(game, "");
        }
        searchAlice(3);

        saveMode(1, R.string.saveAndCopy);
        // Mode 1 also copies the stored KIF to the clipboard.
        save(0);
        assertEquals(kif(games[0]), Screens.clipboard());

        saveMode(2, R.string.saveAndShare);
        // Mode 2 also sends the KIF as text, with the game name as subject.
        save(1);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(kif(games[1]), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(games[1], share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Mode 3 also downloads the KIF to a file. The chosen index is stored under "saveAndCopy".
        saveMode(3, R.string.saveAndDownload);
        Screens.grantStorage();
        save(2);
        assertEquals(kif(games[2]), Screens.downloaded(games[2]));
        assertEquals(3, main.getSharedPreferences("pref_data", Context.MODE_PRIVATE).getInt("saveAndCopy", 0));
    }

    @Test
    public void playButtonStartsPlayActivityWithTheGame() throws Exception {
        Screens.page(pages.getRoot(), HISTORY + "&page=1", links(Screens.GAME));
        searchAlice(1);
        // The play button passes the game name as "vs_url".
        Screens.all(list(), ImageButton.class).get(0).performClick();
        assertEquals(Screens.GAME, shadowOf(main).getNextStartedActivity().getStringExtra("vs_url"));
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty ID shows its notice and clears the list.
        ((EditText) main.findViewById(R.id.shogiwarsUrlEditText)).setText("kif-pona.heroz.jp/games/" + Screens.GAME);
        // A URL search first, so that clearing the list can be seen.
        Screens.withText(main.findViewById(R.id.mainLayout), main.getString(R.string.search)).performClick();
        // An ID of only a space counts as empty.
        search(" ", R.id.search10min);
        assertTrue(main.findViewById(R.id.shogiwarsidNone).isShown());
        assertEquals(0, list().getChildCount());

        // A player with no games.
        search("nobody", R.id.search10min);
        // Only the list page for the ID is served, so the search shows searchNg.
        Screens.waitFor(() -> main.findViewById(R.id.searchNg).isShown());

        // A game page that is missing, or holds no game data: the error, and nothing stored.
        Screens.page(pages.getRoot(), HISTORY + "&page=1", links(Screens.GAME, "alice-carol-20260103_010203"));
        Screens.page(pages.getRoot(), "kif-pona.heroz.jp/games/alice-carol-20260103_010203", "<html>maintenance</html>");
        // Screens.GAME has no game page yet, and the other game's page has no gamedata.
        searchAlice(2);
        for (int row = 0; row < 2; row++) {
            saveButton(row).performClick();
            Screens.waitFor(() -> Screens.snackbar(main) != null);
            assertEquals(main.getString(R.string.error), Screens.snackbar(main));
            // Each failed save shows the error and leaves the button enabled so it can be pressed
            // again.
            assertTrue(saveButton(row).isEnabled());
            Screens.passTime();
        }
        // Searching the 10-minute records with no filter finds nothing, so neither failure stored
        // a record.
        assertTrue(new KifuDBHelper(main).searcKifu(Screens.db(), "10min", null, 1, 0, 0).isEmpty());

        // Save and download with the storage permission refused.
        game(Screens.GAME, "");
        saveMode(3, R.string.saveAndDownload);
        saveButton(0).performClick();
        // In download mode the save asks for permission. The refusal then shows downloadFailed.
        Screens.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        Screens.refuseStorage(main);
        assertEquals(main.getString(R.string.downloadFailed), Screens.snackbar(main));
    }
}
