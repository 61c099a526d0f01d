/*
 * Runs KyokumenzuActivity under Robolectric on records written with Screens.store, and checks the
 * board squares, both hands, the move spinner, turning the board, and saving, resetting and
 * sharing the diagram image. open stores a record and writes its diagram fields through
 * KifuDBHelper.updateZumen. reopen then starts the activity with the record's key in the "id"
 * extra, so every test calls open before it reads the board, and the save test calls reopen to
 * read its saved values back. The helpers find squares by runtime resource names and hands by view
 * id. Clicks whose work is posted to the main looper are followed by idling it, so the assertions
 * see the result.
 */
package com.dalvinor.shogiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** The board diagram of a saved record. */
@RunWith(RobolectricTestRunner.class)
public class KyokumenzuActivityTest {
    /**
     * The PNG that a diagram of Screens.GAME under the "10min" type is written to. The save test
     * checks the file appears and that reset deletes it, and the shared content URI repeats the
     * same relative path.
     */
    final File image = new File(Environment.getExternalStorageDirectory(), "com.dalvinor.shogiget/zumen/10min/" + Screens.GAME + ".png");
    /**
     * Set by reopen and replaced on every call, so each reopen reads from a new activity.
     */
    KyokumenzuActivity board;
    /**
     * Key of the stored record. It is passed as the "id" extra and used by record() to read the
     * row back.
     */
    String id;

    /** Stores the record, with a diagram at move (0 for none), and opens its board. */
    void open(String kif, int move, int turned) {
        // Screens.store returns the key, which the following update and every later lookup use.
        id = Screens.store("10min", Screens.GAME, kif);
        // The third argument is the diagram flag: 0 when move is 0, otherwise 1. With a flag of 0
        // the board opens at the start. The saved move is one more than the spinner position it
        // opens on, so open(KIF, 5, 0) shows position 4, and a save made at position 2 stores 3.
        new KifuDBHelper(RuntimeEnvironment.getApplication()).updateZumen(Screens.db(), id, move == 0 ? 0 : 1, move, turned);
        reopen();
    }

    void reopen() {
        // Builds a new activity, so the diagram fields are read again from the database and not
        // kept from the last instance.
        board = Screens.open(KyokumenzuActivity.class, Screens.intent(KyokumenzuActivity.class).putExtra("id", id));
    }

    TextView square(String fileRank) {
        // Square views are looked up by name, as "masu" followed by file then rank, so "76" finds
        // masu76.
        return board.findViewById(board.getResources().getIdentifier("masu" + fileRank, "id", board.getPackageName()));
    }

    /** A square's piece, with "v" for one of the second player's, which stand turned. */
    String piece(String fileRank) {
        TextView square = square(fileRank);
        // A second player's piece is recognised by its 180 degree rotation, not by its text.
        return (square.getRotation() == 180 ? "v" : "") + square.getText();
    }

    String hand(int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    Spinner spinner() {
        return board.findViewById(R.id.spinner);
    }

    String[] record() {
        // Takes the first row that matches the key. Columns 6, 7 and 8 hold the diagram flag, the
        // move and the turn, as the save and reset tests show.
        return new KifuDBHelper(board).searcKifuId(Screens.db(), id).get(0);
    }

    void click(int text) {
        // Finds the view anywhere in the window whose text is the string, then idles the looper so
        // that posted work such as snackbars and file writes has run.
        Screens.withText(board.getWindow().getDecorView(), board.getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAtTheSavedMoveWithHandsAndMarks() {
        open(Screens.KIF, 5, 0);
        // Saved move 5 opens at position 4, the entry after move 4.
        assertEquals(4, spinner().getSelectedItemPosition());
        assertEquals("v銀", piece("22"));
        assertEquals("", piece("31"));
        assertEquals("", piece("88"));
        assertEquals("歩", piece("76"));
        assertEquals("v歩", piece("34"));
        // Square 22, where move 4 ended, gets a black background, and 76 gets a white one.
        assertEquals(Color.BLACK, ((ColorDrawable) square("22").getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) square("76").getBackground()).getColor());
        // Hand text gives each piece followed by a space, and adds a count only above one, as
        // parsingRules shows with "歩2 ".
        assertEquals("角 ", hand(R.id.sente_moti_koma));
        assertEquals("角 ", hand(R.id.gote_moti_koma));
        // Seven entries: the start entry at 0, then one per move.
        assertEquals(7, spinner().getCount());
        assertEquals(board.getString(R.string.start), spinner().getItemAtPosition(0));
        assertEquals("1 ▲７六歩(77)", spinner().getItemAtPosition(1));
        assertEquals("4 △同　銀(31)", spinner().getItemAtPosition(4));
    }

    @Test
    public void opensOnTheOpeningPositionWithoutADiagram() {
        open(Screens.KIF, 0, 0);
        assertEquals(0, spinner().getSelectedItemPosition());
        assertEquals("歩", piece("77"));
        assertEquals("角", piece("88"));
        assertEquals("v飛", piece("82"));
        assertEquals("v玉", piece("51"));
        assertEquals("", hand(R.id.sente_moti_koma));
    }

    @Test
    public void nextAndBackStepOneMoveAndStopAtTheEnds() {
        open(Screens.KIF, 0, 0);
        // Back at position 0 stays at 0 and does not wrap around.
        board.findViewById(R.id.prevButton).performClick();
        assertEquals(0, spinner().getSelectedItemPosition());
        board.findViewById(R.id.nextButton).performClick();
        assertEquals("歩", piece("76"));
        assertEquals("", piece("77"));
        board.findViewById(R.id.nextButton).performClick();
        board.findViewById(R.id.nextButton).performClick();
        // Move 3 (8822UM) captures on 22 and promotes. The captured bishop goes into the first
        // player's hand as 角.
        assertEquals("馬", piece("22"));
        assertEquals("角 ", hand(R.id.sente_moti_koma));
        assertEquals("", hand(R.id.gote_moti_koma));
        board.findViewById(R.id.nextButton).performClick();
        // Move 4 takes the 馬, and it goes into the second player's hand unpromoted, as 角.
        assertEquals("v銀", piece("22"));
        assertEquals("角 ", hand(R.id.gote_moti_koma));
        board.findViewById(R.id.nextButton).performClick();
        // Move 5 drops the bishop on 55, which empties the first player's hand.
        assertEquals("角", piece("55"));
        assertEquals("", hand(R.id.sente_moti_koma));
        // Three more steps from position 5 reach only position 6, because next stops at the last
        // entry.
        for (int i = 0; i < 3; i++) {
            board.findViewById(R.id.nextButton).performClick();
        }
        assertEquals(6, spinner().getSelectedItemPosition());
        board.findViewById(R.id.prevButton).performClick();
        assertEquals(5, spinner().getSelectedItemPosition());
        assertEquals("角", piece("55"));
        // Stepping back over the drop takes the bishop off 55 and puts it back in hand.
        board.findViewById(R.id.prevButton).performClick();
        assertEquals("", piece("55"));
        assertEquals("角 ", hand(R.id.sente_moti_koma));

        // Choosing a spinner entry jumps there directly. Idling runs the selection handler, and
        // the board then shows the position after move 2.
        spinner().setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v歩", piece("34"));
        assertEquals("角", piece("88"));
    }

    /** Holds a button down for the given time, then lifts the finger. */
    void hold(int button, long millis) {
        View view = board.findViewById(button);
        // The long click starts the repeat. Idling for millis lets the repeated steps run until
        // the finger is lifted.
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // The extra second of idling after ACTION_UP shows that no steps happen once the button is
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void holdingRepeatsUntilRelease() {
        open(Screens.KIF, 0, 0);
        // Holding next for 250 ms from position 0 ends on position 3, and holding back for 150 ms
        // from there ends on position 1.
        hold(R.id.nextButton, 250);
        assertEquals(3, spinner().getSelectedItemPosition());
        assertEquals("馬", piece("22"));
        hold(R.id.prevButton, 150);
        assertEquals(1, spinner().getSelectedItemPosition());
    }

    @Test
    public void turnTurnsBoardHandsAndLabelsAndBack() {
        open(Screens.KIF, 0, 0);
        // Turning rotates the board and both hand layouts by 180 degrees and swaps which labels
        // are shown.
        click(R.string.rotate);
        for (int id : new int[] {R.id.ban_koma_layout, R.id.sente_koma_layout, R.id.gote_koma_layout}) {
            assertEquals(180f, board.findViewById(id).getRotation(), 0);
        }
        assertEquals(View.GONE, board.findViewById(R.id.rotation0a).getVisibility());
        assertEquals(View.INVISIBLE, board.findViewById(R.id.rotation0b).getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(R.id.rotation180a).getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(R.id.rotation180b).getVisibility());
        // Turning again puts the rotation back to 0 and restores the first set of labels.
        click(R.string.rotate);
        assertEquals(0f, board.findViewById(R.id.ban_koma_layout).getRotation(), 0);
        assertEquals(View.VISIBLE, board.findViewById(R.id.rotation0a).getVisibility());
        assertEquals(View.GONE, board.findViewById(R.id.rotation180a).getVisibility());
        assertEquals(View.INVISIBLE, board.findViewById(R.id.rotation180b).getVisibility());
    }

    @Test
    public void saveKeepsTheImageMoveAndTurnResetClearsThem() {
        open(Screens.KIF, 0, 0);
        // Permission is granted first so the image can be written when the save runs.
        Screens.grantStorage();
        board.findViewById(R.id.nextButton).performClick();
        board.findViewById(R.id.nextButton).performClick();
        click(R.string.rotate);
        // The save is made at position 2 with the board turned, so it stores flag 1, move 3 and
        // turn 1.
        click(R.string.diagramSet);
        assertTrue(image.isFile());
        assertEquals("1", record()[6]);
        assertEquals("3", record()[7]);
        assertEquals("1", record()[8]);
        assertEquals(board.getString(R.string.diagramSetMsg), Screens.snackbar(board));

        reopen();
        // Reopening restores both the saved position and the turn.
        assertEquals(2, spinner().getSelectedItemPosition());
        assertEquals(180f, board.findViewById(R.id.ban_koma_layout).getRotation(), 0);
        LoadActivity load = Screens.open(LoadActivity.class, Screens.intent(LoadActivity.class));
        // Counts image views that are not buttons. The five favourite stars plus the diagram make
        // 6, where a row without a diagram has 5.
        assertEquals(6, Screens.all(load.findViewById(R.id.linearlayout_list), android.widget.ImageView.class).size()
                - Screens.all(load.findViewById(R.id.linearlayout_list), android.widget.ImageButton.class).size());

        // Reset deletes the image and sets all three columns back to 0.
        click(R.string.diagramReset);
        assertFalse(image.exists());
        assertEquals("0", record()[6]);
        assertEquals("0", record()[7]);
        assertEquals("0", record()[8]);
        assertEquals(board.getString(R.string.diagramResetMsg), Screens.snackbar(board));
    }

    @Test
    public void shareSendsTheSavedImageThroughTheFileProvider() {
        open(Screens.KIF, 0, 0);
        // Without a saved image, share shows its notice and starts no activity.
        click(R.string.diagramShare);
        assertEquals(board.getString(R.string.pleaseSetDiagram), Screens.snackbar(board));
        assertEquals(null, shadowOf(board).getNextStartedActivity());

        Screens.grantStorage();
        click(R.string.diagramSet);
        click(R.string.diagramShare);
        // The image is sent through the file provider authority as a content URI, with a read
        // grant on the intent.
        Intent share = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dalvinor.shogiget.fileprovider/zumen/10min/" + Screens.GAME + ".png", uri.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveRefusedShowsItsMessage() {
        open(Screens.KIF, 0, 0);
        // With no permission granted, the save asks for it. After the refusal the failure message
        // shows, no file exists, and the flag stays 0.
        click(R.string.diagramSet);
        Screens.passTime();
        Screens.refuseStorage(board);
        assertEquals(board.getString(R.string.diagramSetFailed), Screens.snackbar(board));
        assertFalse(image.exists());
        assertEquals("0", record()[6]);
    }

    /** Promotion, 不成, a promoted piece named in two characters, 同 twice, drops, and captures of promoted pieces. */
    static final String RULES = "手数----指手---------消費時間--\n"
            + "1 ２四歩(27) (00:01/00:00:01)\n2 同　歩(23) (00:01/00:00:01)\n3 同　飛(28) (00:01/00:00:02)\n"
            + "4 ２三歩打 (00:01/00:00:02)\n5 ２三飛成(24) (00:01/00:00:03)\n6 同　銀(31) (00:01/00:00:03)\n"
            + "7 １二香成(19) (00:01/00:00:04)\n8 ７二銀(71) (00:01/00:00:04)\n9 １一成香(12) (00:01/00:00:05)\n"
            + "10 ５二金(41) (00:01/00:00:05)\n11 ３三角不成(88) (00:01/00:00:06)\n12 投了";

    @Test
    public void parsingRules() {
        // Saved move 6 opens after move 5. By then the rook has taken pawns on 24 and 23, so the
        // first player holds 歩2, and it stands promoted as 龍 on 23.
        open(RULES, 6, 0);
        assertEquals("歩2 ", hand(R.id.sente_moti_koma));
        assertEquals("", hand(R.id.gote_moti_koma));
        assertEquals("龍", piece("23"));
        // Move 6 takes the 龍, which goes into the second player's hand as 飛.
        board.findViewById(R.id.nextButton).performClick();
        assertEquals("v銀", piece("23"));
        assertEquals("", piece("24"));
        assertEquals("飛 ", hand(R.id.gote_moti_koma));
        assertEquals("歩2 ", hand(R.id.sente_moti_koma));

        spinner().setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        // After move 11 the two-character 成香 shows as 杏 on 11. The lance it captured is in hand,
        // and 角 on 33 stays unpromoted after 不成, with the pawn it took added to the hand.
        assertEquals("杏", piece("11"));
        assertEquals("", piece("12"));
        assertEquals("角", piece("33"));
        assertEquals("歩3 香 ", hand(R.id.sente_moti_koma));
        assertEquals("飛 ", hand(R.id.gote_moti_koma));
    }
}
