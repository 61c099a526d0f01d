/*
 * Shows saved kifu rows from a local SQLite database one category at a time ("10min", "3min" or
 * "10sec"), PAGE_MAX rows per page. Each row can be opened, replayed, copied, shared, exported to
 * Downloads, given a memo, rated or deleted. onCreate wires the views and opens the database. Then
 * onResume, the search field, the page strip, the dialogs and the settings all call loadClick,
 * which rebuilds the whole list from a fresh count and page query. The fields searchId, pageStart,
 * pageButtonNUm and buttonObj carry the search, paging and category between those calls, so a
 * handler sets them first and then calls loadClick(buttonObj).
 */
package com.dalvinor.shogiget;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One screen owns the database handle, the per-page view arrays and the paging state, and rebuilds
 * its list views on every reload rather than updating them in place.
 */
public class LoadActivity extends AppCompatActivity {

    /**
     * Becomes visible only when the current page query returns no rows; loadClick hides it again
     * at the start of every reload.
     */
    TextView loadNg;
    LinearLayout linearLayout;
    LinearLayout linearLayoutPage;
    ScrollView linearLayoutListScrollview;
    KifuDBHelper dbHelper;
    SQLiteDatabase db;
    /**
     * Rows of the page on screen, each a String array indexed by column. Row i's views get id i,
     * so click handlers find their row with kifuList.get(v.getId()).
     */
    ArrayList<String[]> kifuList = new ArrayList<String[]>();

    SharedPreferences prefData;

    /**
     * These per-row view arrays are allocated anew on each non-empty reload, sized to the page's
     * row count, and indexed the same way as kifuList.
     */
    LinearLayout[] LinearLayoutFavorite;
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION = 1000;
    Button kifuButton[];
    Button copyButton[];
    TextView memoButton[];
    TextView memoText[];
    ImageButton playButton[];
    ImageButton downloadButton[];

    ImageButton shareButton[];
    ImageButton deleteButton[];
    TextView zumenButton[];
    ImageView zumenImg[];
    TextView pageButton[];
    /**
     * Set by a download click before the permission check, so the text and file name are still
     * available when the permission result arrives later.
     */
    String kifuText;
    private String fileName;
    /**
     * Shared editor for pref_data; every put in this class is followed at once by commit().
     */
    SharedPreferences.Editor editor;

    Button button10min;
    Button button3min;
    Button button10sec;
    /**
     * The date part of column 2 is parsed with sdFormat and shown with this display pattern.
     */
    SimpleDateFormat vs_date_string_format;
    SimpleDateFormat  sdFormat;

    /**
     * Row index saved when a memo, favorite or delete dialog opens, and read back by that dialog's
     * positive button; one field serves all three dialogs.
     */
    int kifuNumInt;
    SearchView idSearchView;
    /**
     * Search text passed to both the count query and the page query; it starts as the SearchView's
     * initial query and changes on every keystroke.
     */
    private String searchId;
    /**
     * kifuCount is the total number of matching rows. pageStart is the row offset of the current
     * page, and pageButtonNUm is its zero-based index, so pageStart equals pageButtonNUm *
     * PAGE_MAX; page 3 is index 2 with offset 20.
     */
    int kifuCount = 0;
    int pageStart = 0;
    int PAGE_MAX = 10;
    int pageButtonNUm = 0;
    /**
     * Last category button passed to loadClick. Page buttons, dialogs and the settings dialog
     * reload with it, so they keep the current category.
     */
    View buttonObj;

    private InputMethodManager inputMethodManager;
    private LinearLayout mainLayout;
    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        setTitle(getString(R.string.savedKifu));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // pref_data holds loadType, sort, displayZumenFlg and displayMemoFlg, which this screen
        // reads and writes.
        prefData = getSharedPreferences("pref_data", MODE_PRIVATE);
        editor = prefData.edit();

        this.loadNg = findViewById(R.id.loadNg);
        this.loadNg.setVisibility(View.GONE);
        this.linearLayout = findViewById(R.id.linearlayout_list);
        this.linearLayoutListScrollview = findViewById(R.id.linearlayout_list_scrollview);
        this.linearLayoutPage = findViewById(R.id.linearlayout_page);
        this.button10min = findViewById(R.id.load10min);
        this.button3min = findViewById(R.id.load3min);
        this.button10sec = findViewById(R.id.load10sec);
        this.idSearchView = findViewById(R.id.idSearchButton);
        // Taken before any query runs, so the first reload uses whatever query the SearchView
        // starts with.
        this.searchId = this.idSearchView.getQuery().toString();


        mainLayout = findViewById(R.id.mainLayout);
        this.idSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only hides the keyboard, since onQueryTextChange has already run the
                // search; returning false leaves the default submit handling to the SearchView.
                idSearchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke reruns the query for the stored category from page 1, as
                // loadButtonClick does. An unknown stored value falls back to "10min", as in onResume.
                searchId = s;
                pageButtonNUm = 0;
                pageStart = 0;
                String loadType = prefData.getString("loadType", "10min");
                if (loadType.equals("10min")) {
                    loadClick(button10min);
                } else if (loadType.equals("3min")) {
                    loadClick(button3min);
                } else if (loadType.equals("10sec")) {
                    loadClick(button10sec);
                } else {
                    loadClick(button10min);
                }

                return false;
            }
        });

        // The same listener goes on the background, the list and the three category buttons, so
        // touching any of them closes the soft keyboard opened by the search field.
        this.inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mainLayout.setOnTouchListener(new KeyboardCloseTouchListener());
        linearLayout.setOnTouchListener(new KeyboardCloseTouchListener());
        button10min.setOnTouchListener(new KeyboardCloseTouchListener());
        button3min.setOnTouchListener(new KeyboardCloseTouchListener());
        button10sec.setOnTouchListener(new KeyboardCloseTouchListener());

        AdView mAdView = new AdView(this);
        //このAdViewのサイズを設定します。
        mAdView.setAdSize(AdSize.SMART_BANNER);
        //このAdViewに広告ユニットのIDを設定します。
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        //レイアウトの広告ビューを取得します。
        this.mAdView = findViewById(R.id.adView);
        //Adリクエストで読み込む
        AdRequest adRequest = new AdRequest.Builder().build();
        this.mAdView.loadAd(adRequest);
        // Column 2's date part uses "_" between date and time; the reload swaps it for a space, so
        // "20190102_030405" parses here and displays as "2019/01/02 03:04:05".
        sdFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        vs_date_string_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        dbHelper = new KifuDBHelper(getApplicationContext());
        // One writable handle is kept for the whole life of the screen and passed into every
        // dbHelper call below.
        db = dbHelper.getWritableDatabase();

    }

    /**
     * Starts a category from its first page: it clears both paging fields and scrolls the list to
     * the top, then reloads.
     */
    public void loadButtonClick(View v) {

        pageButtonNUm = 0;
        pageStart = 0;
        linearLayoutListScrollview.fullScroll(View.FOCUS_UP);
        loadClick(v);
    }

    /**
     * Highlights the chosen category button and stores it as loadType. It then counts and fetches
     * the current page and replaces every row card and page button. The category comes only from
     * v's id. pageStart, pageButtonNUm and searchId must already hold the wanted page and search
     * before the call.
     */
    public void loadClick(View v){
        buttonObj = v;
        loadNg.setVisibility(View.GONE);
        // All three buttons are reset first, so afterwards only the matched one shows the pressed
        // background.
        button10min.setBackground(getResources().getDrawable(R.drawable.button_background_default));
        button3min.setBackground(getResources().getDrawable(R.drawable.button_background_default));
        button10sec.setBackground(getResources().getDrawable(R.drawable.button_background_default));
        // If v's id matches none of the three cases, kifuType stays empty, nothing is stored, and
        // the queries run with an empty type.
        String kifuType = "";
        switch (v.getId()) {
            case R.id.load10min:
                button10min.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));
                kifuType = "10min";
                editor.putString("loadType", kifuType).commit();
                break;
            case R.id.load3min:
                button3min.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));
                kifuType = "3min";
                editor.putString("loadType", kifuType).commit();
                break;
            case R.id.load10sec:
                button10sec.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));
                kifuType = "10sec";
                editor.putString("loadType", kifuType).commit();

                break;
        }
        // Sort order 0 or 1 as stored by the settings dialog; 1 is the default when nothing is
        // stored.
        int sortType = prefData.getInt("sort", 1);
        // Both queries get the same type and search text. The count sizes the page strip, and the
        // page query gets pageStart and PAGE_MAX as the offset and size of the page.
        kifuCount = (int) dbHelper.selectKifuCount(db, kifuType, this.searchId);
        kifuList = dbHelper.searcKifu(db, kifuType, this.searchId, sortType, pageStart, PAGE_MAX);


        // Both containers are emptied on every call, so no row card or page button survives a
        // reload, and listeners always see the current kifuList.
        this.linearLayout.removeAllViews();
        this.linearLayoutPage.removeAllViews();
        // An empty page shows loadNg and leaves the page strip empty as well.
        if (kifuList.size() == 0) {
            this.loadNg.setVisibility(View.VISIBLE);
        } else {
            int kif_count = kifuList.size();

            LinearLayoutFavorite = new LinearLayout[kif_count];
            kifuButton = new Button[kif_count];
            copyButton = new Button[kif_count];
            memoButton = new TextView[kif_count];
            memoText = new TextView[kif_count];
            playButton = new ImageButton[kif_count];
            downloadButton = new ImageButton[kif_count];
            shareButton = new ImageButton[kif_count];
            zumenButton = new TextView[kif_count];
            zumenImg = new ImageView[kif_count];
            deleteButton = new ImageButton[kif_count];


            // The page strip appears only when the rows span more than one page.
            if (kifuCount > PAGE_MAX) {

                // Ceiling division: 23 rows give 23 / 10 = 2 plus 1 for the remainder 3, so 3
                // pages; exactly 20 rows give 2 pages.
                int paggingMax =  kifuCount / PAGE_MAX;
                if ((kifuCount % PAGE_MAX) != 0) {
                    paggingMax++;
                }

                pageButton = new TextView[paggingMax];

                for (int i = 0; i < paggingMax; i++) {
                    pageButton[i] = new TextView(getApplicationContext());
                    // The page index doubles as the view id, which the click handler reads back to
                    // compute the offset.
                    pageButton[i].setId(i);
                    pageButton[i].setText(String.valueOf(i+1));
                    pageButton[i].setTextSize(20);
                    // Only the button matching pageButtonNUm gets the selected look.
                    if (this.pageButtonNUm == i) {
                        pageButton[i].setTextColor(Color.parseColor("#ffffff") );
                        pageButton[i].setBackgroundResource(R.drawable.page_select_button_set_layout);
                    } else {
                        pageButton[i].setTextColor(getResources().getColor(R.color.pageButtonText));
                        pageButton[i].setBackgroundResource(R.drawable.page_button_set_layout);
                    }
                    pageButton[i].setPadding(
                            getResources().getDimensionPixelOffset(R.dimen.paddingButtonWidth),
                            getResources().getDimensionPixelOffset(R.dimen.paddingButtonHeight),
                            getResources().getDimensionPixelOffset(R.dimen.paddingButtonWidth),
                            getResources().getDimensionPixelOffset(R.dimen.paddingButtonHeight)
                    );

                    pageButton[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clicking page button 2 sets pageButtonNUm to 2 and pageStart to 20,
                            // then reloads the same category through buttonObj.
                            int pageKey = view.getId();
                            linearLayoutListScrollview.fullScroll(View.FOCUS_UP);
                            pageButtonNUm = pageKey;
                            pageStart = pageKey * PAGE_MAX;
                            loadClick(buttonObj);
                        }
                    });

                    this.linearLayoutPage.addView(pageButton[i]);
                }
            }

            for (int i = 0; i < kif_count; i++) {

                // Column 2 is split on "-" into sente name, gote name and date. With only two
                // parts the date lookup below throws inside the try, and the date shows empty.
                // With fewer than two parts, split[1] throws here.
                String[] split = kifuList.get(i)[2].split("-");
                String sente = split[0];
                String gote = split[1];

                // If parsing fails, vs_date_string stays empty and the row shows just the date
                // label.
                Date d = new Date();
                String vs_date_string = "";
                try {
                    d = sdFormat.parse(split[2].replaceAll("_", " "));
                    vs_date_string = vs_date_string_format.format(d);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String senteShow = getString(R.string.sente) + sente;
                // Columns 9 and 10 are appended after the sente and gote names only when they are
                // not null.
                if (kifuList.get(i)[9] != null) {
                    senteShow += " " + kifuList.get(i)[9];
                }
                String goteShow = getString(R.string.gote) + gote;
                if (kifuList.get(i)[10] != null) {
                    goteShow += " " + kifuList.get(i)[10];
                }
                String vs_dateShow = getString(R.string.date) + vs_date_string;

                final TextView vs_name_sente = new TextView(getApplicationContext());
                vs_name_sente.setText(senteShow);
                vs_name_sente.setTextColor(Color.BLACK);
                final TextView vs_name_gote = new TextView(getApplicationContext());
                vs_name_gote.setText(goteShow);
                vs_name_gote.setTextColor(Color.BLACK);
                final TextView vs_date = new TextView(getApplicationContext());
                vs_date.setText(vs_dateShow);
                vs_date.setTextColor(Color.BLACK);

                // Five stars per row, with the first N coloured "on", where N is column 4 parsed
                // as an integer. "3" gives three on and two off, and any value of 5 or more lights
                // all five.
                ImageView[] star = new ImageView[5];
                LinearLayoutFavorite[i] = new LinearLayout(getApplicationContext());
                LinearLayoutFavorite[i].setOrientation(LinearLayout.HORIZONTAL);
                // The row index as id lets the favorite dialog find this row when the star strip
                // is tapped.
                LinearLayoutFavorite[i].setId(i);
                for (int n = 0; n < 5; n++) {
                    star[n] = new ImageView(getApplicationContext());
                    star[n].setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_star));
                    if (n < Integer.valueOf(kifuList.get(i)[4])) {
                        star[n].setColorFilter(getResources().getColor(R.color.favoriteColorOn));
                    } else {
                        star[n].setColorFilter(getResources().getColor(R.color.favoriteColorOff));
                    }
                    LinearLayoutFavorite[i].addView(star[n]);
                }


                kifuButton[i] = new Button(getApplicationContext());
                kifuButton[i].setId(i);
                kifuButton[i].setText(getString(R.string.kifu));
                kifuButton[i].setTextColor(getResources().getColor(R.color.saveButtonText));
                kifuButton[i].setBackgroundResource(R.drawable.play_button_set_layout);
                kifuButton[i].setTypeface(Typeface.DEFAULT_BOLD);

                copyButton[i] = new Button(getApplicationContext());
                copyButton[i].setId(i);
                copyButton[i].setText(getString(R.string.copy));
                copyButton[i].setTextColor(getResources().getColor(R.color.saveButtonText));
                copyButton[i].setBackgroundResource(R.drawable.play_button_set_layout);
                copyButton[i].setTypeface(Typeface.DEFAULT_BOLD);
                // Read for every row. Only 0 builds the memo button and text; any other value
                // leaves memoButton[i] and memoText[i] null, and the memo row later stays empty.
                int displayMemo = prefData.getInt("displayMemoFlg", 0);
                if (displayMemo == 0) {
                    memoButton[i] = new TextView(getApplicationContext());
                    memoButton[i].setId(i);
                    memoButton[i].setText(getString(R.string.memo));
                    memoButton[i].setTextColor(getResources().getColor(R.color.memoButtonText));
                    memoButton[i].setBackgroundResource(R.drawable.memo_button_set_layout);
                    memoButton[i].setPadding(
                            getResources().getDimensionPixelOffset(R.dimen.paddingWidth),
                            getResources().getDimensionPixelOffset(R.dimen.paddingHeight),
                            getResources().getDimensionPixelOffset(R.dimen.paddingWidth),
                            getResources().getDimensionPixelOffset(R.dimen.paddingHeight));

                    memoText[i] = new TextView(getApplicationContext());
                    memoText[i].setId(i);
                    memoText[i].setText(kifuList.get(i)[5]);
                    memoText[i].setTextColor(getResources().getColor(R.color.memoButtonText));
                    memoText[i].setPadding(
                            getResources().getDimensionPixelOffset(R.dimen.paddingMemoTextLeft),
                            0,
                            0,
                            0);
                    // Opens an edit dialog filled with the current memo from column 5; saving
                    // writes it back and reloads the same page.
                    memoButton[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            kifuNumInt = v.getId();
                            final EditText editText = new EditText(LoadActivity.this);
                            editText.setText(kifuList.get(kifuNumInt)[5]);
                            // Puts the cursor after the existing memo text so typing appends to
                            // it.
                            editText.setSelection(editText.getText().length());
                            AlertDialog dialog = new AlertDialog.Builder(LoadActivity.this)
                                    .setTitle(getString(R.string.memo))
                                    .setView(editText)
                                    .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Rows are updated by their column 0 value, not by
                                                // their position in the list.
                                                dbHelper.updateMemo(db, kifuList.get(kifuNumInt)[0], editText.getText().toString());
                                                // Reloading with unchanged buttonObj and pageStart
                                                // redraws the same page, so the new memo appears in
                                                // place.
                                                loadClick(buttonObj);
                                                Snackbar.make(linearLayout, getString(R.string.savedMsg), Snackbar.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                Snackbar.make(linearLayout, getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                                                throw e;

                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .create();
                            // The keyboard is requested only once the dialog is showing, when the
                            // EditText is attached to a visible window.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(editText, 0);
                                }
                            });
                            dialog.show();
                        }
                    });
                }


                playButton[i] = new ImageButton(getApplicationContext());
                playButton[i].setId(i);
                playButton[i].setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                playButton[i].setBackgroundResource(R.drawable.play_button_set_layout);
                downloadButton[i] = new ImageButton(getApplicationContext());
                downloadButton[i].setId(i);
                downloadButton[i].setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
                downloadButton[i].setBackgroundResource(R.drawable.play_button_set_layout);

                shareButton[i] = new ImageButton(getApplicationContext());
                shareButton[i].setId(i);
                shareButton[i].setImageDrawable(getResources().getDrawable(R.drawable.ic_share));
                shareButton[i].setBackgroundResource(R.drawable.play_button_set_layout);

                deleteButton[i] = new ImageButton(getApplicationContext());
                deleteButton[i].setId(i);
                deleteButton[i].setImageDrawable(getResources().getDrawable(R.drawable.ic_delete));
                deleteButton[i].setBackgroundResource(R.drawable.play_button_set_layout);
                // Same rule as the memo flag: 0 shows the diagram element, any other value leaves
                // the row without one.
                int displayZumen = prefData.getInt("displayZumenFlg", 0);

                if (displayZumen == 0) {
                    zumenButton[i] = new TextView(getApplicationContext());
                    zumenButton[i].setId(i);
                    zumenButton[i].setText(getString(R.string.diagram));
                    zumenButton[i].setBackgroundResource(R.drawable.zumen_button_set_layout);
                    zumenButton[i].setTextColor(getResources().getColor(R.color.zumenButtonText));
                    zumenButton[i].setPadding(
                            getResources().getDimensionPixelOffset(R.dimen.paddingWidth),
                            getResources().getDimensionPixelOffset(R.dimen.paddingHeight),
                            getResources().getDimensionPixelOffset(R.dimen.paddingWidth),
                            getResources().getDimensionPixelOffset(R.dimen.paddingHeight));
                    zumenButton[i].setGravity(Gravity.CENTER);

                    // A diagram image is used only when column 6 is "1" and the PNG exists under
                    // <external storage>/com.dalvinor.shogiget/zumen/<column 1>/<column 2>.png.
                    // Otherwise zumenImg[i] stays null and the text button is shown instead.
                    if(kifuList.get(i)[6].equals(String.valueOf(1))) {
                        File file = new File(Environment.getExternalStorageDirectory()  + "/com.dalvinor.shogiget/zumen/"
                                + kifuList.get(i)[1] + "/" + kifuList.get(i)[2] + ".png");
                        if (file.isFile()) {
                            zumenImg[i] = new ImageView(getApplicationContext());
                            zumenImg[i].setId(i);
                            // The decoded bitmap replaces the text button in this row's layout;
                            // both open the same diagram screen.
                            zumenImg[i].setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                            zumenImg[i].setRotation(0);
                            zumenImg[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getApplicationContext(), KyokumenzuActivity.class);
                                    intent.putExtra("id", kifuList.get(v.getId())[0]);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    // The text button always gets a listener, even when the image is shown in its
                    // place; both pass column 0 as "id" to KyokumenzuActivity.
                    zumenButton[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), KyokumenzuActivity.class);
                            intent.putExtra("id", kifuList.get(v.getId())[0]);
                            startActivity(intent);
                        }
                    });

                }



                // Opens a dialog to pick a rating from 0 to 5. The chosen button's id is saved as
                // the favorite value, and the page is reloaded.
                LinearLayoutFavorite[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        kifuNumInt = v.getId();
                        RadioButton favoriteRadioButton[] = new RadioButton[6];
                        final RadioGroup radioGroup = new RadioGroup(getApplicationContext());
                        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
                        // Each radio button's id equals the rating it stands for. If none is
                        // checked, getCheckedRadioButtonId returns -1, and that value is what gets
                        // saved.
                        for (int r = 0; r < 6; r++) {
                            favoriteRadioButton[r] = new RadioButton(getApplicationContext());
                            favoriteRadioButton[r].setId(r);
                            favoriteRadioButton[r].setText(String.valueOf(r));
                            radioGroup.addView(favoriteRadioButton[r]);
                        }

                        new AlertDialog.Builder(LoadActivity.this)
                                .setTitle(getString(R.string.favorite))
                                .setView(radioGroup)
                                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {
                                            dbHelper.updateFavorite(db, kifuList.get(kifuNumInt)[0], radioGroup.getCheckedRadioButtonId());
                                            loadClick(buttonObj);
                                            Snackbar.make(linearLayout, getString(R.string.savedFavorite), Snackbar.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Snackbar.make(linearLayout, getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                                            throw e;

                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                    }
                });

                kifuButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // KifuActivity receives column 3 as "kifu_text" and column 2 as "vs_url".
                        Intent intent = new Intent(getApplicationContext(), KifuActivity.class);
                        intent.putExtra("kifu_text", kifuList.get(v.getId())[3]);
                        intent.putExtra("vs_url", kifuList.get(v.getId())[2]);
                        startActivity(intent);
                    }
                });
                copyButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies column 3, with the label "Kifu", and shows the confirmation
                        // Snackbar anchored to the tapped button.
                        copyToClipboard(v, LoadActivity.this,"Kifu",kifuList.get(v.getId())[3]);
                    }
                });
                playButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // PlayActivity receives only column 2, under "vs_url".
                        Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
                        intent.putExtra("vs_url", kifuList.get(v.getId())[2]);
                        startActivity(intent);
                    }
                });
                downloadButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file is named after column 2 plus ".kif". Both values are stored in
                        // fields because on API 23 and above the write may happen later, in
                        // onRequestPermissionsResult.
                        fileName = kifuList.get(v.getId())[2] + ".kif";
                        kifuText = kifuList.get(v.getId())[3];
                        // Below API 23 storage permission is granted at install, so the file is
                        // written at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkPermission();
                        } else {
                            setUpWriteExternalStorage();
                        }

                    }
                });

                shareButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends column 3 as plain text with column 2 as the subject, straight to
                        // startActivity without a chooser.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT,kifuList.get(v.getId())[3]);
                        intent.putExtra(Intent.EXTRA_SUBJECT,kifuList.get(v.getId())[2]);

                        startActivity(intent);
                    }
                });
                deleteButton[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation first; the row index is kept in kifuNumInt until
                        // the Delete button is pressed.
                        kifuNumInt = v.getId();
                        new AlertDialog.Builder(LoadActivity.this)
                                .setTitle(getString(R.string.confirmDelete))
                                .setMessage(getString(R.string.deleteAreYou))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Deletes by column 0, then reloads the current page,
                                            // or the page before when its only row was deleted.
                                            dbHelper.deleteKifu(db,kifuList.get(kifuNumInt)[0]);
                                            // With pageStart 20 and one row left on page 3,
                                            // deleting it sets pageButtonNUm to 1 and pageStart to
                                            // 10 before the reload. The check pageStart > 0 stops
                                            // the first page from stepping below offset 0.
                                            if (kifuList.size() == 1 && pageStart > 0) {
                                                pageButtonNUm--;
                                                pageStart -= PAGE_MAX;
                                            }
                                            loadClick(buttonObj);
                                            Snackbar.make(linearLayout, getString(R.string.deleteMsg), Snackbar.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Snackbar.make(linearLayout, getString(R.string.error), Snackbar.LENGTH_SHORT).show();
                                            throw e;

                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                    }
                });

                // Action row, left to right: play, download, share, delete, then the two text
                // buttons for kifu and copy.
                LinearLayout buttonLayout = new LinearLayout(getApplicationContext());
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
                buttonLayout.addView(playButton[i]);
                buttonLayout.addView(downloadButton[i]);
                buttonLayout.addView(shareButton[i]);
                buttonLayout.addView(deleteButton[i]);
                buttonLayout.addView(kifuButton[i]);
                buttonLayout.addView(copyButton[i]);

                // memoLayout is added to the card even when the memo is hidden; it then has no
                // children.
                LinearLayout memoLayout = new LinearLayout(getApplicationContext());
                memoLayout.setOrientation(LinearLayout.HORIZONTAL);
                if (displayMemo == 0) {
                    memoLayout.addView(memoButton[i]);
                    memoLayout.addView(memoText[i]);
                }
                // Left block: stars, sente line, gote line and date, stacked vertically.
                LinearLayout middleLayoutL = new LinearLayout(getApplicationContext());
                middleLayoutL.setOrientation(LinearLayout.VERTICAL);
                middleLayoutL.addView(LinearLayoutFavorite[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                middleLayoutL.addView(vs_name_sente);
                middleLayoutL.addView(vs_name_gote);
                middleLayoutL.addView(vs_date);

                LinearLayout middleLayout = new LinearLayout(getApplicationContext());
                middleLayout.setOrientation(LinearLayout.VERTICAL);
                middleLayout.addView(middleLayoutL);
                if (displayZumen == 0) {
                    // The decoded image is preferred; the text button is shown only when no image
                    // file was found or column 6 is not "1".
                    if (zumenImg[i] != null) {
                        middleLayout.addView(zumenImg[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        middleLayout.addView(zumenButton[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }

                // Each card stacks, top to bottom, the info block with its diagram, the memo row
                // and the action row.
                LinearLayout linearLayoutAll = new LinearLayout(getApplicationContext());
                linearLayoutAll.setOrientation(LinearLayout.VERTICAL);

                linearLayoutAll.addView(middleLayout);
                linearLayoutAll.addView(memoLayout);
                linearLayoutAll.addView(buttonLayout);


                // The same params object, with dimension-based margins, is set on both the inner
                // layout and the CardView.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(
                        getResources().getDimensionPixelOffset(R.dimen.heightLeft),
                        getResources().getDimensionPixelOffset(R.dimen.heightTop),
                        getResources().getDimensionPixelOffset(R.dimen.heightRight),
                        getResources().getDimensionPixelOffset(R.dimen.heightButton)
                );
                linearLayoutAll.setLayoutParams(params);
                CardView cv = new CardView(getApplicationContext());
                cv.addView(linearLayoutAll);
                cv.setLayoutParams(params);
                cv.setBackgroundColor(Color.parseColor("#ffffff"));
                linearLayout.addView(cv);

            }
        }
    }

    /**
     * Static, so it uses the passed context for the clipboard service. It returns without any
     * message when that service is null; otherwise it sets a plain-text clip and confirms with a
     * Snackbar on view.
     */
    public static void copyToClipboard(View view,Context context,String label,String string) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        if (manager == null) {
            return;
        }
        ClipData copyData = ClipData.newPlainText(label, string);

        manager.setPrimaryClip(copyData);
        Snackbar.make(view, R.string.copyMsg,Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Writes kifuText to fileName in the public Downloads directory. It relies on both fields
     * having been set by a download click, and replaces any file of the same name. Any failure is
     * caught and shown as an error Snackbar.
     */
    private void setUpWriteExternalStorage() {

        String sdPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"+ fileName;

        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream fos = new FileOutputStream(sdPath)) {

            // getBytes() uses the platform default charset.
            fos.write(kifuText.getBytes());
            fos.flush();
            Snackbar.make(linearLayout, R.string.downloaded, Snackbar.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds a path for fileName under Downloads and calls mkdirs on it. mkdirs returns false when
     * the directory already exists as well as on failure, and both show the error Snackbar; the
     * File is returned either way.
     */
    public File getFileStorageDir(String fileName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), fileName);

        if (!file.mkdirs()) {
            Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_SHORT).show();
        }

        return file;
    }

    /**
     * Writes at once if permission is held; otherwise it asks, and the write happens only in
     * onRequestPermissionsResult after a grant.
     */
    public void checkPermission() {
        // 既に許可している
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setUpWriteExternalStorage();
        }
        // 拒否していた場合
        else {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {

        // Both branches send the same request; only when no rationale is due does the
        // pleaseApprove Snackbar appear first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        } else {
            Snackbar.make(linearLayout, R.string.pleaseApprove,
                    Snackbar.LENGTH_SHORT).show();
            // 許可ダイアログを出す
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so the length check comes
        // before reading the first result.
        if (requestCode == REQUEST_PERMISSION) {
            // 使用が許可された
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpWriteExternalStorage();
            } else {
                // それでも拒否された時の対応
                Snackbar.make(linearLayout, R.string.downloadFailed,
                        Snackbar.LENGTH_SHORT).show();
            }
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        String loadType = prefData.getString("loadType", "10min");
        if (loadType.equals("10min")) {
            loadClick(button10min);
        } else if (loadType.equals("3min")) {
            loadClick(button3min);
        } else if (loadType.equals("10sec")) {
            loadClick(button10sec);
        } else {
            loadClick(button10min);
        }
    }

    // The database opened in onCreate is closed with the screen.
    @Override
    protected void onDestroy() {
        // Closing the helper here ends the db handle taken in onCreate; nothing below may touch db
        // after this point.
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * Builds the sort and display settings dialog. The stored values are the radio button ids: 0
     * means favorite sort and 1 newest for "sort"; for both display flags 0 means show and 1 means
     * hide, matching the checks in loadClick. Confirming saves all three and reloads.
     */
    public void settingsButtonClick () {

        TextView textViewSort = new TextView(getApplicationContext());
        textViewSort.setText(getString(R.string.sort));
        textViewSort.setTextSize(18);
        textViewSort.setTextColor(Color.parseColor("#0000ff"));
        textViewSort.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingWidth),
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));

        RadioButton radioButton[] = new RadioButton[4];
        final RadioGroup radioGroup = new RadioGroup(getApplicationContext());
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        radioGroup.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingWidth),
                0,
                0,
                0);

        radioButton[0] = new RadioButton(getApplicationContext());
        radioButton[0].setId(0);
        radioButton[0].setPadding(
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radioButton[0].setText(getString(R.string.favoriteSort));
        radioButton[0].setTextSize(18);
        radioButton[1] = new RadioButton(getApplicationContext());
        radioButton[1].setId(1);
        radioButton[1].setPadding(
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radioButton[1].setText(getString(R.string.newSort));
        radioButton[1].setTextSize(18);

        // Defaults to 1 as loadClick does. A stored value other than 0 or 1 leaves neither button
        // checked.
        int sort = prefData.getInt("sort", 1);
        if (sort == 0) {
            radioButton[0].setChecked(true);
        } else if (sort == 1) {
            radioButton[1].setChecked(true);
        }
        radioGroup.addView(radioButton[0]);

        radioGroup.addView(radioButton[1]);

        TextView textViewDisplay= new TextView(getApplicationContext());
        textViewDisplay.setText(getString(R.string.display));
        textViewDisplay.setTextSize(18);
        textViewDisplay.setTextColor(Color.parseColor("#0000ff"));
        textViewDisplay.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingWidth),
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));


        TextView textViewDisplayZumen= new TextView(getApplicationContext());
        textViewDisplayZumen.setText(getString(R.string.diagram));
        textViewDisplayZumen.setTextSize(18);
        textViewDisplayZumen.setTextColor(Color.parseColor("#000000"));
        textViewDisplayZumen.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingWidth),
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingWidth),
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));

        RadioButton radioButtonSaveZumenOrder[] = new RadioButton[4];
        final RadioGroup displayZumenGroup = new RadioGroup(getApplicationContext());
        displayZumenGroup.setOrientation(RadioGroup.HORIZONTAL);

        radioButtonSaveZumenOrder[0] = new RadioButton(getApplicationContext());
        radioButtonSaveZumenOrder[0].setId(0);
        radioButtonSaveZumenOrder[0].setPadding(
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radioButtonSaveZumenOrder[0].setText(getString(R.string.display));
        radioButtonSaveZumenOrder[0].setTextSize(18);
        radioButtonSaveZumenOrder[1] = new RadioButton(getApplicationContext());
        radioButtonSaveZumenOrder[1].setId(1);
        radioButtonSaveZumenOrder[1].setPadding(
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radioButtonSaveZumenOrder[1].setText(getString(R.string.hide));
        radioButtonSaveZumenOrder[1].setTextSize(18);

        // A stored -1, saved when no choice was checked, leaves both buttons unchecked here, and
        // loadClick treats it as hidden.
        int display = prefData.getInt("displayZumenFlg", 0);
        if (display == 0) {
            radioButtonSaveZumenOrder[0].setChecked(true);
        } else if (display == 1) {
            radioButtonSaveZumenOrder[1].setChecked(true);
        }

        displayZumenGroup.addView(radioButtonSaveZumenOrder[0]);
        displayZumenGroup.addView(radioButtonSaveZumenOrder[1]);
 

        TextView textViewDisplayMemo= new TextView(getApplicationContext());
        textViewDisplayMemo.setText(getString(R.string.memo));
        textViewDisplayMemo.setTextSize(18);
        textViewDisplayMemo.setTextColor(Color.parseColor("#000000"));
        textViewDisplayMemo.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingWidth),
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingWidth),
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));

        RadioButton radioButtonSaveMemoOrder[] = new RadioButton[4];
        final RadioGroup displayMemoGroup = new RadioGroup(getApplicationContext());
        displayMemoGroup.setOrientation(RadioGroup.HORIZONTAL);

        radioButtonSaveMemoOrder[0] = new RadioButton(getApplicationContext());
        radioButtonSaveMemoOrder[0].setId(0);
        radioButtonSaveMemoOrder[0].setPadding(
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radioButtonSaveMemoOrder[0].setText(getString(R.string.display));
        radioButtonSaveMemoOrder[0].setTextSize(18);
        radioButtonSaveMemoOrder[1] = new RadioButton(getApplicationContext());
        radioButtonSaveMemoOrder[1].setId(1);
        radioButtonSaveMemoOrder[1].setPadding(
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),
                0,
                getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radioButtonSaveMemoOrder[1].setText(getString(R.string.hide));
        radioButtonSaveMemoOrder[1].setTextSize(18);

        int displayMemo = prefData.getInt("displayMemoFlg", 0);
        if (displayMemo == 0) {
            radioButtonSaveMemoOrder[0].setChecked(true);
        } else if (displayMemo == 1) {
            radioButtonSaveMemoOrder[1].setChecked(true);
        }

        displayMemoGroup.addView(radioButtonSaveMemoOrder[0]);
        displayMemoGroup.addView(radioButtonSaveMemoOrder[1]);


        // Labels and radio groups sit in two parallel vertical columns, so the diagram and memo
        // rows line up side by side.
        LinearLayout labelLayout = new LinearLayout(getApplicationContext());
        labelLayout.setOrientation(LinearLayout.VERTICAL);
        labelLayout.addView(textViewDisplayZumen);
        labelLayout.addView(textViewDisplayMemo);
        LinearLayout elementLayout = new LinearLayout(getApplicationContext());
        elementLayout.setOrientation(LinearLayout.VERTICAL);
        elementLayout.addView(displayZumenGroup);
        elementLayout.addView(displayMemoGroup);
        LinearLayout settingDetailLayout = new LinearLayout(getApplicationContext());
        settingDetailLayout.setOrientation(LinearLayout.HORIZONTAL);
        settingDetailLayout.addView(labelLayout);
        settingDetailLayout.addView(elementLayout);
        LinearLayout settingLayout = new LinearLayout(getApplicationContext());
        settingLayout.setOrientation(LinearLayout.VERTICAL);
        settingLayout.addView(textViewSort);
        settingLayout.addView(radioGroup);
        settingLayout.addView(textViewDisplay);
        settingLayout.addView(settingDetailLayout);

        new AlertDialog.Builder(LoadActivity.this)
                .setTitle(getString(R.string.sortAndDisplaySettings))
                .setView(settingLayout)
                .setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An unchecked group yields -1 from getCheckedRadioButtonId, and that
                        // value is committed as is.
                        editor.putInt("sort", radioGroup.getCheckedRadioButtonId()).commit();
                        editor.putInt("displayZumenFlg", displayZumenGroup.getCheckedRadioButtonId()).commit();
                        editor.putInt("displayMemoFlg", displayMemoGroup.getCheckedRadioButtonId()).commit();
                        // buttonObj was set by onResume before the menu could be used, so the
                        // reload keeps the current category and page.
                        loadClick(buttonObj);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // ボタンが押された時に、このメソッドが呼ばれる

        // 引数のitemから、押されたボタンのIDを取得できるので、switch文で分岐
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_tv:
                settingsButtonClick();
                return true;

            // その他のボタン
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Supplies the menu that holds menu_tv, the item onOptionsItemSelected routes to
        // settingsButtonClick.
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }


    /**
     * Hides the soft keyboard and moves focus to mainLayout on every touch event it sees.
     * Returning false leaves the event to the touched view's own handling, so buttons still
     * respond.
     */
    private class KeyboardCloseTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            view.performClick();
            inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mainLayout.requestFocus();
            return false;
        }
    }


}
