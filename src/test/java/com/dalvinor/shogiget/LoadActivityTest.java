/*
 * Runs LoadActivity under Robolectric on records written with Screens.store. It checks the
 * time-control buttons, newest-first paging ten rows at a time, the search filter, the settings
 * dialog, memo and favourite, delete, copy, share and download, the kifu screen, and the diagram
 * image in a row. Each test stores its records and then calls open, which starts a new activity,
 * so reopening shows which choices persist. The helpers read rows as children of
 * linearlayout_list. Dialogs are answered through the latest ShadowDialog, followed by idling the
 * main looper.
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
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The saved list, its per-record actions and the kifu screen. */
@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {
    /**
     * Replaced by each open, so earlier references point to the old activity.
     */
    LoadActivity load;

    void open() {
        load = Screens.open(LoadActivity.class, Screens.intent(LoadActivity.class));
    }

    ViewGroup list() {
        return load.findViewById(R.id.linearlayout_list);
    }

    View row(int index) {
        return list().getChildAt(index);
    }

    /** Play, download, share and delete, in the row's order. */
    ImageButton action(int row, int which) {
        // Index 0 is play, 1 download, 2 share and 3 delete.
        return Screens.all(row(row), ImageButton.class).get(which);
    }

    List<String> games() {
        List<String> games = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            // A row's first two text views hold the sente and gote labels, joined here with "|".
            games.add(Screens.all(row(i), TextView.class).get(0).getText().toString()
                    + "|" + Screens.all(row(i), TextView.class).get(1).getText().toString());
        }
        return games;
    }

    /** Answers the dialog that is open now with its positive or negative button. */
    static Dialog answer(int button) {
        // The dialog is cast to the support AlertDialog to reach its buttons. Idling lets the
        // click's handler run before the caller checks the result.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static List<RadioButton> radios() {
        // The radio buttons of the latest dialog, which tests pick by index.
        return Screens.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RadioButton.class);
    }

    @Test
    public void listsTheChosenTypeNewestFirstAndRemembersIt() {
        Screens.store("3min", "alice-bob-20260101_000000", Screens.KIF);
        Screens.store("3min", "carol-dave-20260301_000000", Screens.KIF);
        Screens.store("10min", Screens.GAME, Screens.KIF);
        open();
        // The first open shows only the 10-minute record.
        assertEquals(1, list().getChildCount());
        load.findViewById(R.id.load3min).performClick();
        // The 3-minute type lists its two records, newest first.
        assertEquals(2, list().getChildCount());
        Screens.withText(row(0), "Sente: carol 三段");
        Screens.withText(row(0), "Gote: dave 二段");
        Screens.withText(row(0), "Date: 2026/03/01 00:00:00");
        Screens.withText(row(1), "Sente: alice 三段");
        // Each row has five plain image views, the favourite stars, and four action buttons.
        assertEquals(5, Screens.all(row(0), ImageView.class).size() - Screens.all(row(0), ImageButton.class).size());
        assertEquals(4, Screens.all(row(0), ImageButton.class).size());
        // With no diagram set, the row shows diagram, memo, kifu and copy as text buttons.
        for (int text : new int[] {R.string.diagram, R.string.memo, R.string.kifu, R.string.copy}) {
            Screens.withText(row(0), load.getString(text));
        }

        // A new activity opens on the 3-minute type again, so the chosen type is remembered, and
        // its button keeps the pressed background.
        open();
        assertEquals(2, list().getChildCount());
        assertEquals(R.drawable.button_background_pressed, shadowOf(load.findViewById(R.id.load3min).getBackground()).getCreatedFromResId());

        // A type with no records shows loadNg and an empty list.
        load.findViewById(R.id.load10sec).performClick();
        assertTrue(load.findViewById(R.id.loadNg).isShown());
        assertEquals(0, list().getChildCount());
    }

    /** Stores 25 10-minute records, sente p10 to p34, each dated later than the one before. */
    static void storeP10ToP34() {
        for (int i = 10; i < 35; i++) {
            // The two digits before "_000000" are i's tens and units, so a larger i sorts as
            // newer.
            Screens.store("10min", "p" + i + "-q-202601" + i / 10 + (i % 10) + "_000000", Screens.KIF);
        }
    }

    @Test
    public void pagesTenRecordsAtATime() {
        storeP10ToP34();
        Screens.store("3min", Screens.GAME, Screens.KIF);
        open();
        ViewGroup pages = load.findViewById(R.id.linearlayout_page);
        // There are 25 10-minute records, so three page buttons hold 10, 10 and 5 rows. The
        // 3-minute record is not counted.
        assertEquals(3, pages.getChildCount());
        assertEquals(10, list().getChildCount());
        pages.getChildAt(2).performClick();
        assertEquals(5, list().getChildCount());
        // Newest first, the third page holds p14 down to p10, and its button switches to the
        // selected background.
        Screens.withText(row(0), "Sente: p14 三段");
        assertEquals(R.drawable.page_select_button_set_layout, shadowOf(pages.getChildAt(2).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.page_button_set_layout, shadowOf(pages.getChildAt(0).getBackground()).getCreatedFromResId());

        // Switching type and back returns to page one, which starts with p34.
        load.findViewById(R.id.load3min).performClick();
        load.findViewById(R.id.load10min).performClick();
        assertEquals(10, list().getChildCount());
        Screens.withText(row(0), "Sente: p34 三段");
    }

    @Test
    public void filterNarrowsTheListAsTyped() {
        Screens.store("10min", Screens.GAME, Screens.KIF);
        Screens.store("10min", "carol-dave-20260301_000000", Screens.KIF);
        open();
        SearchView search = load.findViewById(R.id.idSearchButton);
        // The filter works as the query changes, with no submit. Only one stored sente name
        // contains "car".
        search.setQuery("car", false);
        assertEquals(1, list().getChildCount());
        Screens.withText(row(0), "Sente: carol 三段");
        // An empty query lists every record again.
        search.setQuery("", false);
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void filterTypedOnALaterPageStartsAtPageOne() {
        storeP10ToP34();
        for (int i = 1; i < 6; i++) {
            Screens.store("10min", "x" + i + "-y-2025010" + i + "_000000", Screens.KIF);
        }
        open();
        ViewGroup pages = load.findViewById(R.id.linearlayout_page);
        pages.getChildAt(1).performClick();
        ((SearchView) load.findViewById(R.id.idSearchButton)).setQuery("p", false);
        assertEquals(3, pages.getChildCount());
        assertEquals(10, list().getChildCount());
        Screens.withText(row(0), "Sente: p34 三段");
        assertEquals(R.drawable.page_select_button_set_layout, shadowOf(pages.getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void settingsSortByFavouriteAndHideParts() {
        String older = Screens.store("10min", "alice-bob-20250101_000000", Screens.KIF);
        Screens.store("10min", Screens.GAME, Screens.KIF);
        // Gives the older record favourite 4. The other record has none, so under the default
        // order it still lists second.
        new KifuDBHelper(RuntimeEnvironment.getApplication()).updateFavorite(Screens.db(), older, 4);
        open();
        Screens.withText(row(0), "Date: 2026/01/02 03:04:05");
        shadowOf(load).clickMenuItem(R.id.menu_tv);
        List<RadioButton> radios = radios();
        // Choices 0, 3 and 5 together change the order and hide the diagram and memo buttons, as
        // the checks below show.
        radios.get(0).setChecked(true);
        radios.get(3).setChecked(true);
        radios.get(5).setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the dialog, the favourite record comes first even though it is older.
        Screens.withText(row(0), "Date: 2025/01/01 00:00:00");
        for (int i = 0; i < 2; i++) {
            for (TextView view : Screens.all(row(i), TextView.class)) {
                assertFalse(view.getText().toString().equals(load.getString(R.string.diagram)));
                assertFalse(view.getText().toString().equals(load.getString(R.string.memo)));
            }
        }
        // A new activity keeps the order, and the memo setting is saved as displayMemoFlg = 1 in
        // "pref_data".
        open();
        Screens.withText(row(0), "Date: 2025/01/01 00:00:00");
        assertEquals(1, load.getSharedPreferences("pref_data", Context.MODE_PRIVATE).getInt("displayMemoFlg", 0));
    }

    @Test
    public void memoAndFavouriteAreStoredAndShown() {
        Screens.store("10min", Screens.GAME, Screens.KIF);
        open();
        // The memo button opens a dialog whose first EditText takes the text. Once confirmed, the
        // text shows in the row.
        Screens.withText(row(0), load.getString(R.string.memo)).performClick();
        Screens.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("opening trap");
        answer(DialogInterface.BUTTON_POSITIVE);
        Screens.withText(row(0), "opening trap");

        ((View) Screens.all(row(0), ImageView.class).get(0).getParent()).performClick();
        radios().get(3).setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", new KifuDBHelper(load).searcKifuUrl(Screens.db(), Screens.GAME).get(0)[4]);
        List<ImageView> stars = Screens.all(row(0), ImageView.class).subList(0, 5);
        for (int n = 0; n < 5; n++) {
            // Stars below the stored count use favoriteColorOn with a SRC_ATOP filter, and the
            // rest use favoriteColorOff. For 3 that is stars 0 to 2 on and 3 to 4 off.
            int colour = load.getResources().getColor(n < 3 ? R.color.favoriteColorOn : R.color.favoriteColorOff);
            assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), stars.get(n).getColorFilter());
        }
    }

    @Test
    public void deleteAsksFirst() {
        Screens.store("10min", Screens.GAME, Screens.KIF);
        open();
        action(0, 3).performClick();
        // Answering no keeps the row.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list().getChildCount());
        action(0, 3).performClick();
        // Answering yes removes the row from the list and the database, and shows deleteMsg.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getChildCount());
        assertTrue(new KifuDBHelper(load).searcKifuUrl(Screens.db(), Screens.GAME).isEmpty());
        assertEquals(load.getString(R.string.deleteMsg), Screens.snackbar(load));
    }

    @Test
    public void deletingTheOnlyRowOfTheLastPageShowsThePageBefore() {
        // Screens.GAME is the oldest of the eleven records, so it is the only row on page two.
        Screens.store("10min", Screens.GAME, Screens.KIF);
        for (int i = 10; i < 20; i++) {
            Screens.store("10min", "p" + i + "-q-202602" + i + "_000000", Screens.KIF);
        }
        open();
        ((ViewGroup) load.findViewById(R.id.linearlayout_page)).getChildAt(1).performClick();
        // Deleting that only row leaves page two empty, so the list shows page one, with p19
        // first.
        action(0, 3).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, list().getChildCount());
        Screens.withText(row(0), "Sente: p19 三段");
    }

    @Test
    public void copyShareAndDownloadTheRecord() throws Exception {
        Screens.store("10min", Screens.GAME, Screens.KIF);
        open();
        // Copy puts the whole KIF text on the clipboard.
        Screens.withText(row(0), load.getString(R.string.copy)).performClick();
        assertEquals(Screens.KIF, Screens.clipboard());
        assertEquals(load.getString(R.string.copyMsg), Screens.snackbar(load));

        // Share sends the KIF as text, with the game name as the subject.
        action(0, 2).performClick();
        Intent share = shadowOf(load).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Screens.KIF, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Screens.GAME, share.getStringExtra(Intent.EXTRA_SUBJECT));

        Screens.grantStorage();
        // With permission granted, download writes a file whose content is the KIF.
        action(0, 1).performClick();
        assertEquals(Screens.KIF, Screens.downloaded(Screens.GAME));
    }

    @Test
    public void downloadRefusedShowsItsMessage() {
        Screens.store("10min", Screens.GAME, Screens.KIF);
        open();
        // Without permission, download first shows pleaseApprove, and after the refusal it shows
        // downloadFailed.
        action(0, 1).performClick();
        assertEquals(load.getString(R.string.pleaseApprove), Screens.snackbar(load));
        Screens.passTime();
        Screens.refuseStorage(load);
        assertEquals(load.getString(R.string.downloadFailed), Screens.snackbar(load));
    }

    @Test
    public void kifuScreenCopiesDownloadsAndGoesBack() throws Exception {
        Screens.store("10min", Screens.GAME, Screens.KIF);
        open();
        Screens.withText(row(0), load.getString(R.string.kifu)).performClick();
        // The kifu button starts KifuActivity, which Screens.next takes from the started intent.
        KifuActivity kifu = Screens.next(load, KifuActivity.class);
        View layout = kifu.findViewById(R.id.kifuLayoutId);
        Screens.withText(layout, kifu.getString(R.string.copy)).performClick();
        assertEquals(Screens.KIF, Screens.clipboard());

        Screens.grantStorage();
        Screens.withText(layout, kifu.getString(R.string.download)).performClick();
        assertEquals(Screens.KIF, Screens.downloaded(Screens.GAME));

        // Home finishes the kifu screen.
        shadowOf(kifu).clickMenuItem(android.R.id.home);
        assertTrue(kifu.isFinishing());
    }

    @Test
    public void diagramImageTakesTheButtonsPlaceAndPlayStartsTheGame() throws Exception {
        String id = Screens.store("10min", Screens.GAME, Screens.KIF);
        // Flag 1 marks a diagram at move 3, and the 4×4 PNG written below is the image the row
        // loads.
        new KifuDBHelper(RuntimeEnvironment.getApplication()).updateZumen(Screens.db(), id, 1, 3, 0);
        File image = new File(Environment.getExternalStorageDirectory(), "com.dalvinor.shogiget/zumen/10min/" + Screens.GAME + ".png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();
        for (TextView view : Screens.all(row(0), TextView.class)) {
            assertFalse(view.getText().toString().equals(load.getString(R.string.diagram)));
        }
        // Index 5 is the first image after the five stars. When a diagram exists, it takes the
        // place of the diagram text button.
        ImageView diagram = Screens.all(row(0), ImageView.class).get(5);
        assertTrue(diagram.getDrawable() != null && !(diagram instanceof ImageButton));
        // Tapping the image opens the board with the record's key as "id".
        diagram.performClick();
        assertEquals(id, shadowOf(load).getNextStartedActivity().getStringExtra("id"));

        // Play passes the game name as "vs_url".
        action(0, 0).performClick();
        assertEquals(Screens.GAME, shadowOf(load).getNextStartedActivity().getStringExtra("vs_url"));
    }
}
