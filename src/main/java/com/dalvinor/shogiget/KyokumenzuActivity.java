/*
 * Shows one stored shogi game record as a board diagram, replaying its moves up to a chosen entry,
 * and can save that board as a PNG, delete the saved image or share it. onCreate loads the
 * database row named by the intent, turns the record text into kifuList and the spinner labels,
 * then restores the saved position and rotation. Every position change, whether from the spinner,
 * the step buttons or a held button, rebuilds masuMap from the starting setup with komaSetInit,
 * replays entries with komaSet and redraws with komaDisplay. kifuNum, last and rotationFlg are the
 * state these steps share. Saving passes a storage permission check, then
 * setUpWriteExternalStorage and saveCapture write the image and record the flag, position and
 * rotation in the row, which reset and share read back.
 */
package com.dalvinor.shogiget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KyokumenzuActivity extends AppCompatActivity {
    /**
     * Board state keyed by file digit then rank digit as ASCII text, e.g. "76" for file 7 rank 6.
     * Values are piece names, with a leading "v" for the second player's pieces. Each position
     * change replaces it with a new map that komaSetInit refills.
     */
    Map masuMap = new HashMap<>();
    /**
     * Entry 0 is the start label and each later entry is the move text of one numbered record
     * line; komaSet applies the first kifuNum of them.
     */
    List kifuList = new ArrayList<>();
    /**
     * Spinner labels built in step with kifuList, so spinner position p shows kifuList entry p.
     */
    List kifuListDisplay = new ArrayList<>();
    /**
     * Rows returned by searcKifuId; only row 0 is read, indexed by the column constants below.
     */
    List<String[]> kifuData = new ArrayList<>();
    SQLiteDatabase db;
    KifuDBHelper dbHelper;
    /**
     * Column positions within each String[] row. onCreate reads ZUMEN_SET_NUM back as kifuNum and
     * treats ZUMEN_ROTATION_FLG_NUM equal to "1" as turned; reset and share test ZUMEN_FLG_NUM
     * against "1".
     */
    int ID_NUM = 0;
    int TYPE_NUM = 1;
    int URL_NUM = 2;
    int KIFU_NUM = 3;
    int FAVORITE_NUM = 4;
    int MEMO_NUM = 5;
    int ZUMEN_FLG_NUM = 6;
    int ZUMEN_SET_NUM = 7;
    int ZUMEN_ROTATION_FLG_NUM = 8;
    /**
     * Number of kifuList entries replayed, from 1 (start label only, so the starting setup) up to
     * kifuList.size(); the matching spinner position is kifuNum - 1.
     */
    int kifuNum = 0;
    /**
     * Board key of the destination of the last replayed entry; komaDisplay draws that square in
     * inverted colours.
     */
    String last;
    Spinner spinner;
    TableLayout rotation0b;
    TableLayout rotation180b;
    TableRow rotation180a;
    TableRow rotation0a;
    /**
     * True while the board is shown turned 180 degrees; each rotation() call flips it, and
     * saveCapture both rotates the image and stores it with the diagram.
     */
    Boolean rotationFlg = false;
    LinearLayout banKomaLayout;
    LinearLayout senteKomaLayout;
    LinearLayout goteKomaLayout;
    TextView senteMotiKoma;
    TextView goteMotiKoma;
    private AdView mAdView;

    // 繰り返す間隔
    private static final int REPEAT_INTERVAL = 100;

    // 繰り返し処理のイベント制御を行うハンドラ
    private Handler handler;

    // 繰り返し処理実行のON/OFF制御を行うフラグ
    private boolean isContinue = true;
    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult, so only
     * this request leads to a save.
     */
    private final int REQUEST_PERMISSION = 1000;


    /**
     * Order matters here: the lookup maps are filled before any komaSet call, the views are found
     * before komaDisplay or rotation use them, and komaSetInit and getKifuList run before the
     * spinner and the restored position.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyokumenzu);

        setTitle(getString(R.string.diagram));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true); // 戻るボタンの表示
        }
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Full-width digits of the move text mapped to ASCII file digits, used for the first
        // character of a destination such as "７六".
        NUM_NUM.put("１", "1");
        NUM_NUM.put("２", "2");
        NUM_NUM.put("３", "3");
        NUM_NUM.put("４", "4");
        NUM_NUM.put("５", "5");
        NUM_NUM.put("６", "6");
        NUM_NUM.put("７", "7");
        NUM_NUM.put("８", "8");
        NUM_NUM.put("９", "9");

        // Kanji numerals mapped to ASCII rank digits, used for the second character of a
        // destination.
        NUM_NAME.put("一", "1");
        NUM_NAME.put("二", "2");
        NUM_NAME.put("三", "3");
        NUM_NAME.put("四", "4");
        NUM_NAME.put("五", "5");
        NUM_NAME.put("六", "6");
        NUM_NAME.put("七", "7");
        NUM_NAME.put("八", "8");
        NUM_NAME.put("九", "9");

        // Piece name to the promoted name stored on the board; 香 becomes 杏 and 桂 becomes 圭, forms
        // that REVERSE_NAME_G maps back.
        REVERSE_NAME.put("歩", "と");
        REVERSE_NAME.put("香", "杏");
        REVERSE_NAME.put("桂", "圭");
        REVERSE_NAME.put("銀", "全");
        REVERSE_NAME.put("角", "馬");
        REVERSE_NAME.put("飛", "龍");

        // Reverse of REVERSE_NAME, turning a captured promoted piece back into the piece that goes
        // into the hand.
        REVERSE_NAME_G.put("と", "歩");
        REVERSE_NAME_G.put("杏", "香");
        REVERSE_NAME_G.put("圭", "桂");
        REVERSE_NAME_G.put("全", "銀");
        REVERSE_NAME_G.put("馬", "角");
        REVERSE_NAME_G.put("龍", "飛");


        this.handler = new Handler();

        rotation0b = this.findViewById(R.id.rotation0b);
        rotation180b = this.findViewById(R.id.rotation180b);
        rotation0a = this.findViewById(R.id.rotation0a);
        rotation180a = this.findViewById(R.id.rotation180a);
        senteMotiKoma = this.findViewById(R.id.sente_moti_koma);
        goteMotiKoma = this.findViewById(R.id.gote_moti_koma);


        banKomaLayout = this.findViewById(R.id.ban_koma_layout);
        senteKomaLayout = this.findViewById(R.id.sente_koma_layout);
        goteKomaLayout = this.findViewById(R.id.gote_koma_layout);


        ImageButton nextButton = findViewById(R.id.nextButton);
        ImageButton prevButton = findViewById(R.id.prevButton);

        // Holding the button posts repeatRunnableGo at once; it then steps forward every
        // REPEAT_INTERVAL ms until ACTION_UP clears isContinue.
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isContinue = true; // フラグをONにする(1)
                handler.post(repeatRunnableGo); // 繰り返し実行の開始(2)
                return false;
            }
        });

        // Returning false lets the button's own touch handling keep running, which long-click
        // detection needs; this listener only watches for the release.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    isContinue = false;
                }
                return false;
            }
        });

        // Same hold-to-repeat scheme going backward. Both directions share isContinue, so
        // releasing either button stops whichever loop is running.
        prevButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isContinue = true; // フラグをONにする(1)
                handler.post(repeatRunnableBack); // 繰り返し実行の開始(2)
                return false;
            }
        });

        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    isContinue = false;
                }
                return false;
            }
        });


        // The "id" extra selects the record, and the search result must hold at least one row,
        // since row 0 is read directly.
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        Log.d("test", "id:" + id);
        dbHelper = new KifuDBHelper(getApplicationContext());
        db = dbHelper.getWritableDatabase();
        kifuData = dbHelper.searcKifuId(db, id);
        Log.d("test", kifuData.get(0)[KIFU_NUM]);


        komaSetInit();
        getKifuList(kifuData.get(0)[KIFU_NUM]);
        // Label 0 is the start text unchanged. Middle entries get their index plus ▲ for odd
        // indexes (first player) or △ for even ones, e.g. entry 1 "７六歩(77)" becomes "1 ▲７六歩(77)".
        // The last entry is copied without index or mark; with no numbered lines the start label
        // is added twice.
        kifuListDisplay.add(kifuList.get(0));
        for (int i = 1; i < kifuList.size() - 1; i++) {
            if (i % 2 == 1) {
                kifuListDisplay.add(String.valueOf(i) + " ▲" + kifuList.get(i));
            } else {
                kifuListDisplay.add(String.valueOf(i) + " △" + kifuList.get(i));
            }
        }
        kifuListDisplay.add(kifuList.get(kifuList.size() - 1));
        spinner = findViewById(R.id.spinner);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, kifuListDisplay);
        spinner.setAdapter(adapter);

        // Each selection rebuilds from the starting setup instead of stepping from the current
        // board, so jumps in either direction work; position p replays entries 0 to p.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                kifuNum=position+1;
                masuMap = new HashMap<>();
                komaSetInit();
                komaSet(kifuNum);
                komaDisplay();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the position stored with the saved diagram. masuMap still holds the untouched
        // setup from the earlier komaSetInit call, so komaSet can replay onto it directly.
        kifuNum = Integer.parseInt(kifuData.get(0)[ZUMEN_SET_NUM]);
        spinner.setSelection(kifuNum - 1);
        komaSet(kifuNum);
        komaDisplay();
        // rotationFlg starts false, so a single rotation() call brings the view to the saved
        // turned state.
        if(kifuData.get(0)[ZUMEN_ROTATION_FLG_NUM].equals(String.valueOf(1))){
            rotation();
        }
    }

    /**
     * Adds the starting setup without clearing the map, so callers give it a new empty map first.
     * Ranks 7 to 9 hold the first player's plain pieces and ranks 1 to 3 the second player's "v"
     * pieces.
     */
    private void komaSetInit() {
        masuMap.put("17", "歩");
        masuMap.put("27", "歩");
        masuMap.put("37", "歩");
        masuMap.put("47", "歩");
        masuMap.put("57", "歩");
        masuMap.put("67", "歩");
        masuMap.put("77", "歩");
        masuMap.put("87", "歩");
        masuMap.put("97", "歩");
        masuMap.put("28", "飛");
        masuMap.put("88", "角");
        masuMap.put("19", "香");
        masuMap.put("29", "桂");
        masuMap.put("39", "銀");
        masuMap.put("49", "金");
        masuMap.put("59", "玉");
        masuMap.put("69", "金");
        masuMap.put("79", "銀");
        masuMap.put("89", "桂");
        masuMap.put("99", "香");
        masuMap.put("13", "v歩");
        masuMap.put("23", "v歩");
        masuMap.put("33", "v歩");
        masuMap.put("43", "v歩");
        masuMap.put("53", "v歩");
        masuMap.put("63", "v歩");
        masuMap.put("73", "v歩");
        masuMap.put("83", "v歩");
        masuMap.put("93", "v歩");
        masuMap.put("22", "v角");
        masuMap.put("82", "v飛");
        masuMap.put("11", "v香");
        masuMap.put("21", "v桂");
        masuMap.put("31", "v銀");
        masuMap.put("41", "v金");
        masuMap.put("51", "v玉");
        masuMap.put("61", "v金");
        masuMap.put("71", "v銀");
        masuMap.put("81", "v桂");
        masuMap.put("91", "v香");
    }


    /**
     * Keeps only lines whose first character is an ASCII digit and takes the text after the first
     * single space, e.g. "1 ７六歩(77)" gives "７六歩(77)"; header lines are skipped. Such a line needs
     * a space followed by text, or index 1 does not exist and the access throws.
     */
    private void getKifuList(String kifu) {
        String[] kifuArr = kifu.split("\n");
        kifuList = new ArrayList();
        kifuList.add(getString(R.string.start));

        for (int i = 0; i < kifuArr.length; i++) {
            if (kifuArr[i].matches("^[0-9]{1,}.*")) {
                kifuList.add(kifuArr[i].split(" ")[1]);
            }
        }
    }


    /**
     * Replays kifuList entries 0 to kifuNum-1 onto masuMap, counts captures in a hand map per side
     * and writes both hands as text. It relies on masuMap holding the starting setup and on the
     * lookup maps being filled.
     */
    private void komaSet(int kifuNum) {
        String senteHandKomaList = "";
        String goteHandKomaList = "";
        // Every hand kind starts at 0; the king has no entry.
        HashMap senteHandMap = new HashMap();
        senteHandMap.put("歩", 0);
        senteHandMap.put("香", 0);
        senteHandMap.put("桂", 0);
        senteHandMap.put("銀", 0);
        senteHandMap.put("金", 0);
        senteHandMap.put("角", 0);
        senteHandMap.put("飛", 0);
        HashMap goteHandMap = new HashMap();
        goteHandMap.put("歩", 0);
        goteHandMap.put("香", 0);
        goteHandMap.put("桂", 0);
        goteHandMap.put("銀", 0);
        goteHandMap.put("金", 0);
        goteHandMap.put("角", 0);
        goteHandMap.put("飛", 0);
        // 直前に座標付きで指されたマス（「同」の解決に使う）
        String prevMasu = null;
        // Each entry goes through the same steps: empty the source, find the destination, pick the
        // side, detect promotion, name the piece, handle a capture or drop, then place the piece.
        for (int i = 0; i < kifuNum; i++) {
            // The first run of two ASCII digits is the source square in parentheses, e.g.
            // "７六歩(77)" gives "77", which is emptied; drops carry no such digits, so nothing is
            // removed.
            Pattern numPattern = Pattern.compile("[0-9]{2}");
            Matcher numMatcher = numPattern.matcher((String) kifuList.get(i));
            String fromMasu = null;

            if (numMatcher.find()) {    //パターンを含む文字列の先頭部分を検索する
                fromMasu = numMatcher.group();
                masuMap.remove(fromMasu);
            }
            // A destination such as "７六" becomes masu1 "7" and masu2 "6", key "76", and is kept in
            // prevMasu for a later "同".
            Pattern movePattern = Pattern.compile("[１２３４５６７８９][一二三四五六七八九]");
            Matcher moveMatcher = movePattern.matcher((String) kifuList.get(i));
            String masu1 = null;
            String masu2 = null;
            if (moveMatcher.find()) {    //パターンを含む文字列の先頭部分を検索する
                String masu = moveMatcher.group();
                masu1 = NUM_NUM.get(masu.substring(0, 1));
                masu2 = NUM_NAME.get(masu.substring(1, 2));
                prevMasu=masu1+masu2;
            }

            // "同" reuses the previous destination; prevMasu must already be set by an earlier
            // entry with coordinates, or substring is called on null and throws.
            Pattern samePattern = Pattern.compile("同");
            Matcher sameMatcher = samePattern.matcher((String) kifuList.get(i));

            if(sameMatcher.find()){
                masu1 = prevMasu.substring(0, 1);
                masu2 = prevMasu.substring(1, 2);
                Log.d("test",masu1+masu2);
            }

            // Entries at even indexes above 0 are the second player's moves and get the "v"
            // marker; odd entries are the first player's, and entry 0 is the start label.
            String movePiece = "";
            if (i > 0 && i % 2 == 0) {
                movePiece = "v";
            }
            // "[歩香桂銀角飛]成" catches a promoting move such as "２二角成(88)"; "歩不成" does not match
            // because 不 sits between the piece and 成.
            Pattern promotionPattern = Pattern.compile("[歩香桂銀角飛]成");
            Matcher promotionMatcher = promotionPattern.matcher((String) kifuList.get(i));
            Boolean promotionFlg = false;
            if (promotionMatcher.find()) {
                promotionFlg = true;
            }
            // "成[香桂銀]" covers an already promoted lance, knight or silver moving, e.g. "５二成銀(43)":
            // the piece found is 銀, and the flag keeps it shown as 全.
            Pattern promotedPattern = Pattern.compile("成[香桂銀]");
            Matcher promotedMatcher = promotedPattern.matcher((String) kifuList.get(i));
            if (promotedMatcher.find()) {
                promotionFlg = true;
            }
            // The first piece character names the mover; と, 馬 and 龍 are included so moves of those
            // promoted pieces keep their name with the flag unset.
            Pattern piecePattern = Pattern.compile("[歩香桂銀金角飛玉と馬龍]");
            Matcher pieceMatcher = piecePattern.matcher((String) kifuList.get(i));
            String koma = null;

            if (pieceMatcher.find()) {    //パターンを含む文字列の先頭部分を検索する
                koma = pieceMatcher.group();
                // An occupied destination is a capture: the "v" is dropped, promoted forms go back
                // to their base name through REVERSE_NAME_G, and the mover's hand gains one, e.g.
                // the second player taking 龍 adds one 飛.
                if (masuMap.get(masu1 + masu2) != null) {
                    String tmp = (String) masuMap.get(masu1 + masu2);
                    tmp = tmp.replace("v", "");
                    if (tmp.equals("と") || tmp.equals("杏") || tmp.equals("圭") || tmp.equals("全") || tmp.equals("馬") || tmp.equals("龍")) {
                        if (i > 0 && i % 2 == 0) {
                            Integer piles = (Integer) goteHandMap.get(REVERSE_NAME_G.get(tmp));
                            Log.d("test", "取った後手" + tmp + goteHandMap.get(tmp));
                            goteHandMap.put(REVERSE_NAME_G.get(tmp), piles + 1);
                            Log.d("test", "取った後手" + tmp + goteHandMap.get(tmp));

                        } else {
                            Integer piles = (Integer) senteHandMap.get(REVERSE_NAME_G.get(tmp));
                            senteHandMap.put(REVERSE_NAME_G.get(tmp), piles + 1);
                        }
                    } else {
                        if (i > 0 && i % 2 == 0) {
                            Integer piles = (Integer) goteHandMap.get(tmp);
                            Log.d("test", "取った後手" + tmp + goteHandMap.get(tmp));

                            goteHandMap.put(tmp, piles + 1);
                            Log.d("test", "取った後手" + tmp + goteHandMap.get(tmp));
                        } else {
                            Integer piles = (Integer) senteHandMap.get(tmp);
                            senteHandMap.put(tmp, piles + 1);
                        }

                    }
                }
                // The piece name is appended after any "v", so a second-player promotion of 角 is
                // stored as "v馬".
                if (promotionFlg) {
                    movePiece += REVERSE_NAME.get(koma);
                } else {
                    movePiece += koma;
                }
            }
            // A drop ("打") takes one piece of the named kind from the mover's hand; it had no
            // source digits, so no square was emptied above.
            Pattern putPattern = Pattern.compile("打");
            Matcher putMatcher = putPattern.matcher((String) kifuList.get(i));
            if (putMatcher.find()) {
                if (i > 0 && i % 2 == 0) {
                    Integer piles = (Integer) goteHandMap.get(koma);
                    Log.d("test", "打つ後手" + koma + goteHandMap.get(koma));
                    goteHandMap.put(koma, piles - 1);
                    Log.d("test", "打つ後手" + koma + goteHandMap.get(koma));

                } else {
                    Integer piles = (Integer) senteHandMap.get(koma);
                    senteHandMap.put(koma, piles - 1);
                    Log.d("test", "打つ先手" + koma);

                }
            }

            // The destination becomes last, which komaDisplay highlights, and receives the moved
            // piece, replacing any captured one.
            last = masu1 + masu2;
            masuMap.put(masu1 + masu2, movePiece);
        }

        // Kinds are listed in fixed order with their count. For 歩 the anchored replaceAll blanks
        // only a count of exactly 1, so 10 stays "10"; for the others replace removes every "1"
        // character, which among counts 1 to 4 changes only 1. One pawn and two golds give "歩 金2
        // ".
        if ((int) senteHandMap.get("歩") > 0) {
            senteHandKomaList += "歩" + ((Integer) senteHandMap.get("歩")).toString().replaceAll("^1$", "") + " ";
        }
        if ((int) senteHandMap.get("香") > 0) {
            senteHandKomaList += "香" + ((Integer) senteHandMap.get("香")).toString().replace("1", "") + " ";
        }
        if ((int) senteHandMap.get("桂") > 0) {
            senteHandKomaList += "桂" + ((Integer) senteHandMap.get("桂")).toString().replace("1", "") + " ";
        }
        if ((int) senteHandMap.get("銀") > 0) {
            senteHandKomaList += "銀" + ((Integer) senteHandMap.get("銀")).toString().replace("1", "") + " ";
        }
        if ((int) senteHandMap.get("金") > 0) {
            senteHandKomaList += "金" + ((Integer) senteHandMap.get("金")).toString().replace("1", "") + " ";
        }
        if ((int) senteHandMap.get("角") > 0) {
            senteHandKomaList += "角" + ((Integer) senteHandMap.get("角")).toString().replace("1", "") + " ";
        }
        if ((int) senteHandMap.get("飛") > 0) {
            senteHandKomaList += "飛" + ((Integer) senteHandMap.get("飛")).toString().replace("1", "") + " ";
        }

        senteMotiKoma.setText(senteHandKomaList);

        // Same formatting for the second player's hand.
        if ((int) goteHandMap.get("歩") > 0) {
            goteHandKomaList += "歩" + ((Integer) goteHandMap.get("歩")).toString().replaceAll("^1$", "") + " ";
        }
        if ((int) goteHandMap.get("香") > 0) {
            goteHandKomaList += "香" + ((Integer) goteHandMap.get("香")).toString().replace("1", "") + " ";
        }
        if ((int) goteHandMap.get("桂") > 0) {
            goteHandKomaList += "桂" + ((Integer) goteHandMap.get("桂")).toString().replace("1", "") + " ";
        }
        if ((int) goteHandMap.get("銀") > 0) {
            goteHandKomaList += "銀" + ((Integer) goteHandMap.get("銀")).toString().replace("1", "") + " ";
        }
        if ((int) goteHandMap.get("金") > 0) {
            goteHandKomaList += "金" + ((Integer) goteHandMap.get("金")).toString().replace("1", "") + " ";
        }
        if ((int) goteHandMap.get("角") > 0) {
            goteHandKomaList += "角" + ((Integer) goteHandMap.get("角")).toString().replace("1", "") + " ";
        }
        if ((int) goteHandMap.get("飛") > 0) {
            goteHandKomaList += "飛" + ((Integer) goteHandMap.get("飛")).toString().replace("1", "") + " ";
        }

        goteMotiKoma.setText(goteHandKomaList);
    }

    /**
     * Redraws all 81 square TextViews from masuMap, finding each by the resource name "masu" plus
     * file plus rank, e.g. masu76. Each square is first reset to unrotated black on white, since
     * the same views are reused for every position.
     */
    public void komaDisplay() {
        for (int i = 1; i <= 9; i++) {
            for (int k = 1; k <= 9; k++) {
                int rstId = getResources().getIdentifier("masu" + String.valueOf(i) + String.valueOf(k), "id", getPackageName());
                TextView masu = findViewById(rstId);
                String koma = (String) masuMap.get(String.valueOf(i) + String.valueOf(k));
                masu.setRotation(0);
                masu.setTextColor(Color.parseColor("#000000"));
                masu.setBackgroundColor(Color.parseColor("#ffffff"));
                // Pieces with the "v" marker are drawn upside down and shown without the marker.
                if (koma != null && koma.contains("v")) {
                    masu.setRotation(180);
                    koma = koma.replace("v", "");
                }
                masu.setText(koma);
                // last is null only until the first komaSet call.
                if(last!=null) {
                    if (last.equals(String.valueOf(i) + String.valueOf(k))) {
                        masu.setTextColor(Color.parseColor("#ffffff"));
                        masu.setBackgroundColor(Color.parseColor("#000000"));
                    }
                }
            }
        }
    }

    public void goButtonClick(View v) {
        go();
    }


    /**
     * kifuNum equal to kifuList.size() means every entry is replayed, so that is the upper bound.
     * setSelection keeps the spinner in step, and onItemSelected maps the position back to the
     * same kifuNum, so any rebuild it triggers draws the same board.
     */
    private void go(){
        if (kifuNum < kifuList.size()) {
            kifuNum++;
            masuMap = new HashMap<>();
            komaSetInit();
            komaSet(kifuNum);
            komaDisplay();
            spinner.setSelection(kifuNum - 1);
        }
    }

    public void backButtonClick(View v) {
        back();
    }

    /**
     * The lower bound 1 keeps the start entry, which shows the starting setup.
     */
    private void back(){
        if (kifuNum - 1 > 0) {
            kifuNum--;
            masuMap = new HashMap<>();
            komaSetInit();
            komaSet(kifuNum);
            komaDisplay();
            spinner.setSelection(kifuNum - 1);
        }
    }

    public void rotationButtonClick(View v) {
        rotation();
    }
    /**
     * Resets to the unrotated state first and applies the turned state only when the flag is true,
     * so each call ends in one of exactly two states. Unrotated, rotation180a is GONE and takes no
     * space while rotation180b is INVISIBLE and keeps its space; the turned state does the same to
     * the rotation0 views.
     */
    private void rotation(){
        rotationFlg = !rotationFlg;
        banKomaLayout.setRotation(0);
        senteKomaLayout.setRotation(0);
        goteKomaLayout.setRotation(0);
        rotation0a.setVisibility(View.VISIBLE);
        rotation0b.setVisibility(View.VISIBLE);
        rotation180a.setVisibility(View.GONE);
        rotation180b.setVisibility(View.INVISIBLE);
        if (rotationFlg) {
            banKomaLayout.setRotation(180);
            senteKomaLayout.setRotation(180);
            goteKomaLayout.setRotation(180);
            rotation0a.setVisibility(View.GONE);
            rotation0b.setVisibility(View.INVISIBLE);
            rotation180a.setVisibility(View.VISIBLE);
            rotation180b.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Field initializers run before onCreate, so these maps exist from the start but stay empty
     * until onCreate fills them.
     */
    HashMap<String, String> NUM_NUM = new HashMap<String, String>();
    HashMap<String, String> NUM_NAME = new HashMap<String, String>();
    HashMap<String, String> REVERSE_NAME = new HashMap<String, String>();
    HashMap<String, String> REVERSE_NAME_G = new HashMap<String, String>();

    /**
     * From API 23 the storage permission is checked at runtime; on older versions the app saves
     * directly.
     */
    public void zumenSetButtonClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            //Android6.0未満の場合
            setUpWriteExternalStorage();
        }
    }

    /**
     * Re-reads the row because kifuData is loaded once in onCreate while saveCapture updates only
     * the database, so the cached flag can be stale. With the flag "1" it deletes the PNG if
     * present and sets flag, position and rotation to 0; otherwise nothing happens and no message
     * is shown.
     */
    public void zumenResetButtonClick(View v) {
        List<String[]> kifuData2 = dbHelper.searcKifuId(db, kifuData.get(0)[ID_NUM]);
        if (kifuData2.get(0)[ZUMEN_FLG_NUM].equals("1")) {
            String path = Environment.getExternalStorageDirectory() + "/com.dalvinor.shogiget/zumen/" + kifuData.get(0)[TYPE_NUM] + "/" + kifuData.get(0)[URL_NUM] + ".png";
            File file = new File(path);
            if (file.isFile()) {
                file.delete();
            }
            dbHelper.updateZumen(db, kifuData.get(0)[ID_NUM], 0, 0, 0);
            Snackbar.make(v, getString(R.string.diagramResetMsg), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The drawing cache is enabled only around the capture.
     */
    public Bitmap getViewCapture(View v) {
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bmp;
    }

    // Viewのキャプチャを生成し、保存する処理
    public void saveCapture(View v, File file) {
        FileOutputStream fos = null;
        Bitmap screenShot = getViewCapture(v);

        try {
            // append false, so saving again overwrites the previous image.
            fos = new FileOutputStream(file, false);
            // When turned, the capture is rotated 180 degrees before PNG encoding; the filter
            // argument smooths the transformed bitmap.
            if (rotationFlg) {
                Matrix matrix = new Matrix();
                matrix.postRotate(180);
                // creating new bitmap with (0, 0, width, height) with new matrix
                Bitmap rotatedBitmap = Bitmap.createBitmap(screenShot, 0, 0, screenShot.getWidth(), screenShot.getHeight(), matrix, true);
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else {
                // -- bitmap圧縮
                screenShot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            fos.flush();
            // Marks the row only once the image is written. It stores the current move and
            // rotation, which onCreate restores.
            dbHelper.updateZumen(db, kifuData.get(0)[ID_NUM], 1, kifuNum, rotationFlg ? 1 : 0);
            Snackbar.make(v, getString(R.string.diagramSetMsg), Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(v, getString(R.string.error), Snackbar.LENGTH_LONG).show();
        } finally {
            // fos is null when the stream never opened; a close error is ignored because the
            // outcome was already reported.
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    // nop.
                }
            }
        }
    }

    /**
     * The image goes to external storage under com.dalvinor.shogiget/zumen/<type>/<url>.png. mkdir
     * creates only one level, so the three directories are made outermost first; on an existing
     * directory mkdir just returns false. Only banKomaLayout is captured, not the hand areas.
     */
    private void setUpWriteExternalStorage() {
        File file = new File(Environment.getExternalStorageDirectory() + "/com.dalvinor.shogiget/zumen/" + kifuData.get(0)[TYPE_NUM] + "/" + kifuData.get(0)[URL_NUM] + ".png");
        file.getParentFile().getParentFile().getParentFile().mkdir();
        file.getParentFile().getParentFile().mkdir();
        file.getParentFile().mkdir();

        saveCapture(banKomaLayout, file);
    }

    /**
     * Returns the File for a directory named fileName under the public Downloads folder; the error
     * Snackbar appears whenever mkdirs returns false.
     */
    public File getFileStorageDir(String fileName) {
        // Get the directory inside the user's public Downloads directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS), fileName);
            if (!file.mkdirs()) {
                Snackbar.make(banKomaLayout, R.string.error, Snackbar.LENGTH_LONG).show();
            }
        return file;
    }

    /**
     * Checked on every save, since the user can revoke the permission later.
     */
    public void checkPermission() {
        // すでに許可されているか確認
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // 許可されている
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // 図面画像を保存する
            setUpWriteExternalStorage();
        }
        // 許可されていない
        else {
            requestStoragePermission();
        }
    }

    /**
     * Both branches send the same request; only when no rationale is suggested is the
     * pleaseApprove Snackbar shown first.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION);

        } else {
            Snackbar.make(banKomaLayout, R.string.pleaseApprove, Snackbar.LENGTH_LONG).show();

            // 許可を求める
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, as for an interrupted request, counts as a denial.
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 図面画像を保存する
                setUpWriteExternalStorage();
            }  else {
                // それでも拒否された時の対応
                Snackbar.make(banKomaLayout, R.string.diagramSetFailed, Snackbar.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Reads the row fresh for the same reason as reset. With the flag "1" but no file at the path,
     * nothing happens.
     */
    public void zumenShareButtonClick(View v) {
        List<String[]> kifuData2 = dbHelper.searcKifuId(db, kifuData.get(0)[ID_NUM]);
        if (kifuData2.get(0)[ZUMEN_FLG_NUM].equals("1")) {
            // Same path as saving.
            String path = Environment.getExternalStorageDirectory() + "/com.dalvinor.shogiget/zumen/" + kifuData2.get(0)[TYPE_NUM] + "/" + kifuData2.get(0)[URL_NUM] + ".png";
            File file = new File(path);
            if (file.isFile()) {
                // The authority must match the FileProvider declared for the app; getUriForFile
                // rejects files outside that provider's configured paths.
                Uri uri = FileProvider.getUriForFile(this, "com.dalvinor.shogiget.fileprovider", file);
                Intent i = new Intent(Intent.ACTION_SEND, uri);
                i.setDataAndType(uri, "image/png");      //画像のMIMEタイプを指定
                // The grant flags let the receiving app open the content URI.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_STREAM, uri);    //有効なパスで設定
                startActivity(i);

            }
        } else {
            Snackbar.make(banKomaLayout, R.string.pleaseSetDiagram, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Self-reposting loop: each run steps once and schedules itself again after REPEAT_INTERVAL
     * ms. Once isContinue is false the next run returns without reposting, ending the loop; at the
     * last entry go does nothing but the loop continues until release.
     */
    Runnable repeatRunnableGo = new Runnable() {
        @Override
        public void run() {
            if (!isContinue) return; // フラグがOFFの場合は繰り返しを止める

            go();
            handler.postDelayed(this, REPEAT_INTERVAL); // 再度0.1秒後に自身を呼び出す(3)
        }
    };

    /**
     * Same loop stepping backward; at kifuNum 1 back does nothing until release.
     */
    Runnable repeatRunnableBack = new Runnable() {
        @Override
        public void run() {
            if (!isContinue) return; // フラグがOFFの場合は繰り返しを止める

            back();
            handler.postDelayed(this, REPEAT_INTERVAL); // 再度0.1秒後に自身を呼び出す(3)
        }
    };

    // The database opened in onCreate is closed with the screen.
    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * The up arrow finishes the activity, returning to the previous screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
