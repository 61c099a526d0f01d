/*
 * Lets a user look up a player ID's game history on a remote site, list the games found, and save
 * a chosen game's moves as kifu text in a local database. A search button or the Enter key stores
 * the ID and search type in preferences. vsHistoryHttp then fetches a history page on a worker
 * thread and posts 0x123 to handler, which runs vsKifuData on the main thread to parse game links
 * out of the shared response field and build one row per game. A row's save button starts
 * vsKifuHttp, whose result reaches replaceKifu through handlerVsKifuHtml. replaceKifu turns the
 * page's move list into numbered lines, inserts or updates the record, then copies, shares or
 * writes it as the saveAndCopy preference says.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Preferences file pref_data holds the keys shogiwarsid (last ID searched), searchType (10min,
     * 3min or 10sec) and saveAndCopy (0 to 3, the action after a save). editor writes with commit,
     * so each change is stored at once.
     */
    SharedPreferences prefData;
    SharedPreferences.Editor editor;
    /**
     * Per-row button lists: the element at index i belongs to row i, whose view id is also i, and
     * the click listeners use that id to look up vsUrlList. Both lists are replaced with new ones
     * whenever a fresh search starts.
     */
    List<Button> saveButton =new ArrayList<Button>();
    List<ImageButton> playButton =new ArrayList<ImageButton>();
    Button button10min,button3min,button10sec,nextButton;
    EditText shogiWarsIdEditText,editTextUrl;
    /**
     * Game page text, its game id and its row index, copied from the download message by
     * handlerVsKifuHtml just before replaceKifu reads them.
     */
    String responseVsKifuHtml;
    /**
     * type is the label of the current search (10min, 3min or 10sec), used for the database query
     * and the button highlight. vsType is the matching gtype value sent to the history page:
     * empty, sb or s1.
     */
    String type,shogiWarsId;
    /**
     * response holds the last history page text written by the worker thread, or text handed to
     * searchUrl; vsKifuData parses whatever it holds.
     */
    String response,vsType;
    String vsUrlHttp,getVsUrlHttp;
    /**
     * Game id of the last link matched by vsKifuData, with the host prefix and query string
     * removed.
     */
    String vsUrl;
    /**
     * kifuText and fileName hold the text and name of a pending download, so the write can still
     * happen after the permission dialog returns.
     */
    String kifuText;
    /**
     * pageNum is the zero-based history page, and the request asks for pageNum+1. pushButtonNum is
     * the row whose save button was last tapped.
     */
    int pageNum,pushButtonNum,getPushButtonNum;
    /**
     * Parallel lists: index i holds row i's game id and its display text.
     */
    List<String> vsUrlList= new ArrayList<String>();
    List<String> vsTextList= new ArrayList<String>();
    /**
     * Number of rows already shown, so a further page appends its rows from this index on.
     */
    int vsNumAll=0;
    TextView saveCountText,setVsText,searchNg,shogiWarsIdNone;
    /**
     * Stored records as string arrays: element 2 is compared with a game id and element 3 holds
     * the saved kifu text.
     */
    ArrayList<String[]> kifuList = new ArrayList<String[]>();
    /**
     * sdf parses the yyyyMMdd HHmmss part of a game id; vs_date_string_format renders it as
     * yyyy/MM/dd HH:mm:ss for the list and the kifu header.
     */
    SimpleDateFormat sdf,vs_date_string_format;
    private InputMethodManager inputMethodManager;
    private LinearLayout mainLayout;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION = 1000;  //定数の宣言
    private String fileName;
    LinearLayout linearLayout;
    private AdView mAdView;
    private RewardedVideoAd mRewardedVideoAd;

    // 定数
    final String NEW_LINE = "\n";  // 改行文字

    // 半角英数→全角に変換する用のMap
    HashMap<String, String> NUM_NUM = new HashMap<String, String>();
    /**
     * NUM_NAME gives the kanji numeral for a digit; together with NUM_NUM it turns a square such
     * as 76 into ７六.
     */
    HashMap<String, String> NUM_NAME = new HashMap<String, String>();
    /**
     * Maps a promoted piece code to the kanji of the piece before promotion; replaceKifu appends 成
     * to it when a move promotes.
     */
    HashMap<String, String> REVERSE_NAME = new HashMap<String, String>();
    /**
     * Maps every two-letter piece code in a move to the name printed in the kifu line, promoted
     * codes included.
     */
    HashMap<String, String> KOMA_NAME = new HashMap<String, String>();

    /**
     * Writable database opened once in onCreate and passed to every KifuDBHelper call.
     */
    SQLiteDatabase db;
    KifuDBHelper dbHelper;

    /**
     * Bound to the thread that creates the activity, the main thread, so vsKifuData can touch
     * views. It fires on the 0x123 message that vsHistoryHttp sends after it has written response.
     */
    Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg){
            // 　通信終了時の処理
            if ( msg.what == 0x123 ){
                vsKifuData();
            }
            return true;
        }
    });
    /**
     * Same as handler: bound to the main looper and triggered by 0x123 from the kifu download
     * thread. The message carries that thread's own result, so two downloads that finish
     * together each save their own game.
     */
    Handler handlerVsKifuHtml = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg){
            // 　通信終了時の処理
            if ( msg.what == 0x123 ){
                String responseAll[] = (String[]) msg.obj;
                responseVsKifuHtml=responseAll[0];
                getVsUrlHttp=responseAll[1];
                // Element 2 is the row index as text; it picks which save button replaceKifu marks
                // as saved.
                getPushButtonNum=Integer.valueOf(responseAll[2]);
                replaceKifu();
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.ShogiWarsKifuSave));

        // 半角英数→全角変換Mapを初期化しつつ、値をセットする（ループブロックでもよい）
        NUM_NUM.put("1", "１");
        NUM_NUM.put("2", "２");
        NUM_NUM.put("3", "３");
        NUM_NUM.put("4", "４");
        NUM_NUM.put("5", "５");
        NUM_NUM.put("6", "６");
        NUM_NUM.put("7", "７");
        NUM_NUM.put("8", "８");
        NUM_NUM.put("9", "９");

        NUM_NAME.put("1", "一");
        NUM_NAME.put("2", "二");
        NUM_NAME.put("3", "三");
        NUM_NAME.put("4", "四");
        NUM_NAME.put("5", "五");
        NUM_NAME.put("6", "六");
        NUM_NAME.put("7", "七");
        NUM_NAME.put("8", "八");
        NUM_NAME.put("9", "九");


        // Only promoted codes are keys here, the same codes that KOMA_NAME gives promoted names
        // for.
        REVERSE_NAME.put("TO", "歩");
        REVERSE_NAME.put("NY", "香");
        REVERSE_NAME.put("NK", "桂");
        REVERSE_NAME.put("NG", "銀");
        REVERSE_NAME.put("UM", "角");
        REVERSE_NAME.put("RY", "飛");

        KOMA_NAME.put("OU", "玉");
        KOMA_NAME.put("HI", "飛");
        KOMA_NAME.put("KA", "角");
        KOMA_NAME.put("KI", "金");
        KOMA_NAME.put("GI", "銀");
        KOMA_NAME.put("KE", "桂");
        KOMA_NAME.put("KY", "香");
        KOMA_NAME.put("FU", "歩");
        KOMA_NAME.put("TO", "と");
        KOMA_NAME.put("NY", "成香");
        KOMA_NAME.put("NK", "成桂");
        KOMA_NAME.put("NG", "成銀");
        KOMA_NAME.put("UM", "馬");
        KOMA_NAME.put("RY", "龍");


        // Both message views start hidden: searchNg is shown when a result holds no games, and
        // shogiWarsIdNone when the ID field is empty.
        searchNg = findViewById(R.id.searchNg);
        searchNg.setVisibility(View.GONE);
        shogiWarsIdNone = findViewById(R.id.shogiwarsidNone);
        shogiWarsIdNone.setVisibility(View.GONE);
        shogiWarsIdEditText = findViewById(R.id.shogiwarsIdEditText);
        editTextUrl = findViewById(R.id.shogiwarsUrlEditText);
        linearLayout = findViewById(R.id.linearlayout_list);
        button10min = findViewById(R.id.search10min);
        button3min = findViewById(R.id.search3min);
        button10sec = findViewById(R.id.search10sec);

        sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
        vs_date_string_format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");


        mainLayout = findViewById(R.id.mainLayout);

        inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Touching the background, the list or a search button hides the soft keyboard and takes
        // focus away from the text fields.
        mainLayout.setOnTouchListener(new KeyboardCloseTouchListener());
        linearLayout.setOnTouchListener(new KeyboardCloseTouchListener());
        button10min.setOnTouchListener(new KeyboardCloseTouchListener());
        button3min.setOnTouchListener(new KeyboardCloseTouchListener());
        button10sec.setOnTouchListener(new KeyboardCloseTouchListener());
        editTextUrl = findViewById(R.id.shogiwarsUrlEditText);

        // 設置EditText设置键盘点击的监听器
        shogiWarsIdEditText.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        // 当点击回车键的时候执行该方法
                        //隐藏软键盘
                        inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                        //取消EditText的焦点
                        mainLayout.requestFocus();

                        // Enter repeats the last search type from preferences, and falls back to
                        // the 10-minute button for a missing or unknown value.
                        String btn = prefData.getString("searchType", "10min");
                        if(btn.equals("10min"))shogiwarsIdSetClick(button10min);
                        else if(btn.equals("3min"))shogiwarsIdSetClick(button3min);
                        else if(btn.equals("10sec"))shogiwarsIdSetClick(button10sec);
                        else shogiwarsIdSetClick(button10min);


                    }
                }
                // Returning false lets the key event go on to the EditText's own handling.
                return false;
            }

        });

        // The ads library is initialised before the banner from the layout loads its request.
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        //アドモブバナーのインスタンスを取得し、リクエストを行う。
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        prefData = getSharedPreferences("pref_data", Context.MODE_PRIVATE);
        editor = prefData.edit();


        // The last searched ID is put back into the field, or an empty string when none was saved.
        shogiWarsId = prefData.getString("shogiwarsid","");
        shogiWarsIdEditText.setText(shogiWarsId);

        // The helper gets the application context, and the same database handle serves both the
        // search queries and the saves.
        dbHelper = new KifuDBHelper(getApplicationContext());
        db = dbHelper.getWritableDatabase();

    }

    /**
     * Starts a search for the ID in the field. A tap on one of the three type buttons resets
     * paging, row counters and lists and highlights that button. Any other view, such as the
     * read-more button, keeps type and pageNum, so the next page is appended. An empty ID shows
     * shogiWarsIdNone and clears the list instead of searching.
     */
    public void shogiwarsIdSetClick(View view) {
        // All three buttons go back to the default background first; the block after the switch
        // highlights the one matching type again.
        button10min.setBackground(getResources().getDrawable(R.drawable.button_background_default));
        button3min.setBackground(getResources().getDrawable(R.drawable.button_background_default));
        button10sec.setBackground(getResources().getDrawable(R.drawable.button_background_default));
        searchNg.setVisibility(View.GONE);
        shogiWarsIdNone.setVisibility(View.GONE);

        //Enterキーを押したらEditTextの文字列を取得
        shogiWarsId = shogiWarsIdEditText.getText().toString().trim();

        // 値を保存
        editor.putString("shogiwarsid", shogiWarsId).commit();

        if(shogiWarsId.equals(""))
        {
            shogiWarsIdNone.setVisibility(View.VISIBLE);
            linearLayout.removeAllViews();
        }
        else
        {
            // 通信
            switch (view.getId())
            {
                // For a type button, starting again at page 0 makes vsKifuData clear the old rows.
                case R.id.search10min:
                    vsType="";
                    type="10min";
                    pageNum=0;
                    vsNumAll=0;
                    vsUrlList= new ArrayList<String>();
                    vsTextList= new ArrayList<String>();
                    saveButton = new ArrayList<Button>();
                    playButton = new ArrayList<ImageButton>();
                    button10min.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));
                    // 値を保存
                    editor.putString("searchType", "10min").commit();
                    break;
                case R.id.search3min:
                    vsType="sb";
                    type="3min";
                    pageNum=0;
                    vsNumAll=0;
                    vsUrlList= new ArrayList<String>();
                    vsTextList= new ArrayList<String>();
                    saveButton = new ArrayList<Button>();
                    playButton = new ArrayList<ImageButton>();
                    button3min.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));
                    // 値を保存
                    editor.putString("searchType", "3min").commit();
                    break;
                case R.id.search10sec:
                    vsType="s1";
                    type="10sec";
                    pageNum=0;
                    vsNumAll=0;
                    vsUrlList= new ArrayList<String>();
                    vsTextList= new ArrayList<String>();
                    saveButton = new ArrayList<Button>();
                    playButton = new ArrayList<ImageButton>();
                    button10sec.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));
                    // 値を保存
                    editor.putString("searchType", "10sec").commit();
                    break;
            }

            // Highlights by type, so a read-more tap, whose view id matches no case, still leaves
            // the current type's button marked.
            if(type.equals("10min"))button10min.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));
            else if(type.equals("3min"))button3min.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));
            else if(type.equals("10sec"))button10sec.setBackground(getResources().getDrawable(R.drawable.button_background_pressed));


            // Loads the stored records for this type and ID, so vsKifuData can mark rows that are
            // already saved when the fetch result arrives.
            kifuList = dbHelper.searcKifu(db,type,shogiWarsId,1,0,100);

            vsHistoryHttp();

        }

    }


    // 指定したURLの内容からデータを作成して結果を表示
    private void vsHistoryHttp(){
        // Fetches one history page on a new thread, stores the body in response and then signals
        // handler; the rows are built later on the main thread.
        new Thread(){
            @Override
            public void run(){
                // The page number sent is one-based, so pageNum 0 requests page 1; vsType selects
                // the game type and is empty for 10 minutes.
                String url = "https://shogiwars.heroz.jp/users/history/" + shogiWarsId + "?gtype=" + vsType + "&page=" + String.valueOf(pageNum+1);
                // The last two arguments are null and 0 here, as nothing is read back from this
                // result except element 0, the page body.
                String responseAll[] = HttpPostTask.sendGet(url,"",null,0);
                response=responseAll[0];
                Log.d("test", url);
                // The empty message only signals completion; handler reads the page from the
                // response field.
                handler.sendEmptyMessage( 0x123 );
            }
        }.start();
    }
    // 指定したURLの内容からデータを作成して結果を表示
    private void vsKifuHttp(){
        final String vsUrlHttp = this.vsUrlHttp;
        final int pushButtonNum = this.pushButtonNum;
        new Thread(){
            @Override
            public void run(){
                String url = "https://kif-pona.heroz.jp/games/"+vsUrlHttp;
                // The URL and button index of this tap are passed in and read back from
                // responseAll[1] and [2]. The message hands responseAll to the UI thread, so
                // replaceKifu uses those values, not those of a later tap.
                String responseAll[] = HttpPostTask.sendGet(url,"",vsUrlHttp,pushButtonNum);
                handlerVsKifuHtml.sendMessage(handlerVsKifuHtml.obtainMessage(0x123, responseAll));
            }
        }.start();
    }

    /**
     * Parses game links out of response and appends a row to the list for each. Each match of the
     * link pattern is cut down to a game id, recorded in vsUrlList, and formatted as players and
     * date into vsTextList. A second loop then builds a TextView, a play button and a save button
     * for each new index, and disables the save button when a stored record has that id.
     */
    private void vsKifuData() {

        // 対局URLを抽出
        Pattern pattern =Pattern.compile("kif-pona.heroz.jp/games/.*");
        Matcher matcher = pattern.matcher(response);

        // Any occurrence of next in the page text is taken as a further page, which gets a
        // read-more button.
        boolean Next = response.contains("next");

        int vsNum=0;
        // Page 0 is a new search, so the earlier rows, counters and lists are dropped; later pages
        // append.
        if(pageNum==0)
        {
            linearLayout.removeAllViews();
            vsNumAll=0;
            vsUrlList= new ArrayList<String>();
            vsTextList= new ArrayList<String>();
            saveButton = new ArrayList<Button>();
            playButton = new ArrayList<ImageButton>();
        }

        while (matcher.find()) {
            vsNum++;
            String datetimeText ="";
            // Removes the host prefix and everything from ? on, leaving an id whose
            // hyphen-separated parts are sente, gote and a yyyyMMdd_HHmmss time, as split below.
            vsUrl = matcher.group().replace("kif-pona.heroz.jp/games/","").replaceAll("\\?.*","");
            vsUrlList.add(vsUrl);
            // The URL field ends up holding the last game found, ready for searchUrlButtonClick.
            editTextUrl.setText("https://kif-pona.heroz.jp/games/"+vsUrl);

            // Adds any record with this id, so a game saved under another type or ID also shows as
            // saved.
            kifuList.addAll(dbHelper.searcKifuUrl(db,vsUrl));



            String[] vsInfoList=vsUrl.split("-");
            Date datetime = new Date();
            // A missing or unparsable third part leaves datetimeText empty; the row is still
            // shown.
            try {
                datetime = sdf.parse(vsInfoList[2].replaceAll("_"," "));
                datetimeText = vs_date_string_format.format(datetime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A name with no "-" has no gote part, which then shows empty.
            String vsText = getString(R.string.sente)+vsInfoList[0]+"\n"+getString(R.string.gote)+(vsInfoList.length>1?vsInfoList[1]:"")+"\n"+getString(R.string.date)+datetimeText;
            vsTextList.add(vsText);
        }



        // Only the indices added by this call are built: with 10 rows shown and 10 new matches, i
        // runs from 10 to 19.
        for(int i=vsNumAll;i<vsNumAll+vsNum;i++)
        {
            Log.d("test", "vsNumAll"+String.valueOf(vsNumAll));
            Log.d("test", "vsNum"+String.valueOf(vsNum));
            setVsText = new TextView(getApplicationContext());
            setVsText.setText(vsTextList.get(i));
            setVsText.setTextColor(Color.BLACK);
            setVsText.setHeight(getResources().getDimensionPixelOffset(R.dimen.height));

            // The add-then-get at index i needs saveButton to hold exactly i elements before the
            // add. The lists and vsNumAll are reset together to keep that true.
            saveButton.add(new Button(getApplicationContext()));
            // The view id is the row index, which both click listeners use to find the game.
            saveButton.get(i).setId(i);
            // The label follows the saveAndCopy preference: 0 save, 1 save and copy, 2 save and
            // share, 3 save and download. Any other value leaves the button without a label from
            // this block.
            int saveAndCopy = prefData.getInt("saveAndCopy", 0);
            if(saveAndCopy==0){
                saveButton.get(i).setText(getString(R.string.save));
            }
            else if(saveAndCopy==1){
                saveButton.get(i).setText(getString(R.string.saveAndCopy));
            }
            else if(saveAndCopy==2){
                saveButton.get(i).setText(getString(R.string.saveAndShare));
            }
            else if(saveAndCopy==3){
                saveButton.get(i).setText(getString(R.string.saveAndDownload));
            }

            saveButton.get(i).setTypeface(Typeface.DEFAULT_BOLD);
            saveButton.get(i).setTextColor(getResources().getColor(R.color.saveButtonText));
            saveButton.get(i).setBackgroundResource(R.drawable.save_button_set_layout);

            // Any stored record whose element 2 equals this row's game id turns the button into a
            // disabled saved button.
            for(int f=0;f<kifuList.size();f++)
            {
                if(kifuList.get(f)[2].equals(vsUrlList.get(i)))
                {
                    saveButton.get(i).setEnabled(false);
                    saveButton.get(i).setTextColor(getResources().getColor(R.color.savedButtonText));
                    saveButton.get(i).setBackgroundResource(R.drawable.saved_button_set_layout);
                    saveButton.get(i).setText(getString(R.string.saved));
                    saveButton.get(i).setTypeface(Typeface.DEFAULT_BOLD);
                }
            }

            playButton.add(new ImageButton(getApplicationContext()));
            playButton.get(i).setId(i);
            playButton.get(i).setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
            playButton.get(i).setBackgroundResource(R.drawable.play_button_set_layout);
            // A tap records the row and the game id in fields, then vsKifuHttp downloads that
            // game.
            saveButton.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushButtonNum = v.getId();
                    vsUrlHttp= vsUrlList.get(v.getId());
                    vsKifuHttp();
                }
            });

            playButton.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The play button opens PlayActivity with only the game id; nothing is fetched
                    // here.
                    Intent    intent = new Intent(getApplicationContext(),PlayActivity.class);
                    intent.putExtra("vs_url" , vsUrlList.get(v.getId()));
                    startActivity(intent);
                }
            });


            // Each row is a horizontal layout of text, play button and save button, appended under
            // any earlier rows.
            LinearLayout childLinearLayout = new LinearLayout(getApplicationContext());
            //LinearLayoutの向きを指定
            childLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            //LinearLayoutの中央寄せを指定
            childLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
            //LinearLayoutの中にTextViewを追加
            childLinearLayout.addView(setVsText);
            childLinearLayout.addView(playButton.get(i));
            childLinearLayout.addView(saveButton.get(i));
            //RootのLinearLayoutの中にさらにLinearLayoutを追加
            linearLayout.addView(childLinearLayout);
        }

        // The read-more button is added only when this page had games and its text contains next.
        if(vsNum!=0) {
            if (Next) {
                nextButton = new Button(getApplicationContext());
                nextButton.setText(getString(R.string.readMore));
                nextButton.setTextColor(getResources().getColor(R.color.nextButtonText));
                nextButton.setBackgroundResource(R.drawable.next_button_set_layout);
                nextButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Advancing pageNum and calling shogiwarsIdSetClick with this button
                        // fetches the next page. Its view id matches no type case, so type and the
                        // shown rows are kept and the new rows are appended; the button hides
                        // itself first, so only the newest one stays visible.
                        pageNum++;
                        nextButton.setVisibility(View.GONE);
                        shogiwarsIdSetClick(v);
                    }
                });
                linearLayout.addView(nextButton);

            }
        }
        // A page with no games shows searchNg; rows from earlier pages stay.
        if(vsNum==0)
        {
            searchNg.setVisibility(View.VISIBLE);
        }
        // Updated last, because the loop above needs the count from before this page.
        vsNumAll=vsNumAll+vsNum;
    }

    /**
     * Turns a downloaded game page into kifu text and stores it. This happens when there is no
     * stored record for the game id, or the record's text (element 3) is empty. It parses the
     * embedded gamedata object and the receiveMove argument, replays the moves on two piece maps
     * to name pieces and spot promotions and drops, and formats one numbered line per move. A
     * parse failure shows the error snackbar and stores nothing; otherwise the record is inserted
     * or updated, the row's button is marked and the chosen follow-up action runs.
     */
    private String  replaceKifu() {
        // The fields are copied into locals first; the handler sets them just before this call.
        String vsUrl = getVsUrlHttp;
        int pushButtonNum = getPushButtonNum;
        String response = responseVsKifuHtml;
        boolean saved=false;


        ArrayList<String[]> kifuList = dbHelper.searcKifuUrl(db,vsUrl);

        Log.d("test", " "+kifuList.toString());
        // A record with empty text is treated as unsaved and is updated later, not inserted.
        if(kifuList.isEmpty()||kifuList.get(0)[3].equals(""))
        {
            String vsType = "";
            boolean update=false;

            if(!kifuList.isEmpty()&&kifuList.get(0)[3].equals("")) {
                update = true;
                Log.d("test", "update"+kifuList.get(0)[3]);
            }

            Date datetime = new Date();
            String datetimeText = "";
            String senName = "";
            String goteName = "";
            String vsTime = "";

            // Parts 0 and 1 of the id give the player names and part 2 the start time; an id with
            // fewer parts throws into the catch, and nothing is saved.
            String[] vsInfoList=vsUrl.split("-");
            String kihu = "";
            try {
                senName = vsInfoList[0];
                goteName = vsInfoList[1];

                datetime = sdf.parse(vsInfoList[2].replaceAll("_", " "));
                datetimeText = vs_date_string_format.format(datetime);

                // Newlines are removed first, so the lazy match can cover the whole object up to
                // its first closing brace.
                Pattern pattern = Pattern.compile("var gamedata.*?\\}");
                Matcher matcher = pattern.matcher(response.replaceAll("\n", ""));

                matcher.find();
                String match = matcher.group();
                // The object's keys are not quoted in the page, so each listed key is wrapped in
                // quotes and all spaces, tabs and newlines are removed before JSONObject parses
                // it.
                String result = match.replaceAll("var gamedata =", "").replaceAll("\t", "")
                        .replaceAll("\n", "").replaceAll(" ", "").replaceAll("name","\"name\"")
                        .replaceAll("avatar0","\"avatar0\"").replaceAll("avatar1","\"avatar1\"")
                        .replaceAll("dan0","\"dan0\"").replaceAll("dan1","\"dan1\"")
                        .replaceAll("gtype","\"gtype\"");
                JSONObject gamedata = new JSONObject(result);
                // The argument of the receiveMove call, with quotes and parentheses removed, is
                // the tab-separated move list split below.
                pattern = Pattern.compile("receiveMove.*?\\)");
                matcher = pattern.matcher(response.replaceAll("\n", ""));

                matcher.find();
                match = matcher.group();
                String kihuata = match.replaceAll("receiveMove|\\(|\\)", "")
                        .replaceAll("\\(|\\)", "").replaceAll("\"", "");

                // gtype picks the stored type, the header label and the starting clock in seconds:
                // sb gives 180, s1 gives 3600, and anything else gives 600.
                int times = 0;
                if (gamedata.getString("gtype").equals("sb")) {
                    vsType = "3min";
                    vsTime = "3分";
                    times = 180;
                } else if (gamedata.getString("gtype").equals("s1")) {
                    vsType = "10sec";
                    vsTime = "10秒";
                    times = 3600;
                } else {
                    vsType = "10min";
                    vsTime = "10分";
                    times = 600;
                }
                // From here senName and goteName hold dan0 and dan1, and these values, not the id
                // parts, go to the database; the header prints the id name followed by this value.
                senName = gamedata.getString("dan0");
                goteName = gamedata.getString("dan1");

                // The header lines come first; the loop below appends the move lines.
                kihu += "開始日時：" + datetimeText + NEW_LINE
                        + "棋戦：将棋ウォーズ["+vsTime+"]" +NEW_LINE
                        + "手合割：平手"+ "\n"+"先手："+vsInfoList[0] + " "+senName+NEW_LINE
                        + "後手："+vsInfoList[1] + " "+goteName+NEW_LINE
                        + "手数----指手---------消費時間--"+ NEW_LINE;

                String kifu[] = kihuata.split("\t");
                String koma = "";
                String beforePoint = "";

                // Starting squares of sente's pieces, keyed by two digits. Each move updates the
                // map, so the code on a from-square can be compared with the code of the moved
                // piece.
                HashMap<String, String> komaMapSen = new HashMap<String, String>();
                komaMapSen.put("17", "FU");
                komaMapSen.put("27", "FU");
                komaMapSen.put("37", "FU");
                komaMapSen.put("47", "FU");
                komaMapSen.put("57", "FU");
                komaMapSen.put("67", "FU");
                komaMapSen.put("77", "FU");
                komaMapSen.put("87", "FU");
                komaMapSen.put("97", "FU");

                komaMapSen.put("28", "HI");
                komaMapSen.put("88", "KA");
                komaMapSen.put("19", "KY");
                komaMapSen.put("29", "KE");
                komaMapSen.put("39", "GI");
                komaMapSen.put("49", "KI");
                komaMapSen.put("59", "OU");
                komaMapSen.put("69", "KI");
                komaMapSen.put("79", "GI");
                komaMapSen.put("89", "KE");
                komaMapSen.put("99", "KY");

                // The same for gote, on the mirrored squares.
                HashMap<String, String> komaMapGote = new HashMap<String, String>();
                komaMapGote.put("13", "FU");
                komaMapGote.put("23", "FU");
                komaMapGote.put("33", "FU");
                komaMapGote.put("43", "FU");
                komaMapGote.put("53", "FU");
                komaMapGote.put("63", "FU");
                komaMapGote.put("73", "FU");
                komaMapGote.put("83", "FU");
                komaMapGote.put("93", "FU");

                komaMapGote.put("22", "KA");
                komaMapGote.put("82", "HI");
                komaMapGote.put("11", "KY");
                komaMapGote.put("21", "KE");
                komaMapGote.put("31", "GI");
                komaMapGote.put("41", "KI");
                komaMapGote.put("51", "OU");
                komaMapGote.put("61", "KI");
                komaMapGote.put("71", "GI");
                komaMapGote.put("81", "KE");
                komaMapGote.put("91", "KY");

                // 先手・後手それぞれの直前の残り時間
                int senminTime = times;
                int gotemTime = times;
                for (int i = 0; i < kifu.length; i++) {

                    // The part before the first comma holds sign, from-square, to-square and piece
                    // code; after the comma comes a number read as the mover's remaining seconds.
                    String fromToKoma[] = kifu[i].split(",");

                    List list = new ArrayList();

                    // Cuts the unsigned move into two-character pieces: +7776FU becomes 77, 76 and
                    // FU, which are from, to and piece code.
                    pattern =Pattern.compile("[\\s\\S]{2}");
                    matcher = pattern.matcher(fromToKoma[0].replace("+","").replace("-",""));
                    while (matcher.find()) {
                        list.add(matcher.group());
                    }

                    String[] fromTo = new String[list.size()];
                    Iterator iter = list.iterator();
                    int count=0;
                    while(iter.hasNext()){
                        fromTo[count] = (String)iter.next();
                        count++;
                    }

                    // Only entries starting with + (sente) or - (gote) are moves; any other entry
                    // ends the game.
                    if(kifu[i].matches("\\+.*")||kifu[i].matches("\\-.*"))
                    {
                        pattern = Pattern.compile("[0-9]{1,}");
                        matcher = pattern.matcher(fromToKoma[1].replaceAll("\n",""));
                        matcher.find();
                        match = matcher.group();
                        // Elapsed game time as hh:mm:ss, the starting clock minus the remaining
                        // seconds: with a start of 600 and 540 remaining this gives 00:01:00.
                        String time = String.format("%02d", (times - Integer.valueOf(match)) / 3600) + ":" + String.format("%02d", (times - Integer.valueOf(match)) % 3600 / 60) + ":" + String.format("%02d", (times - Integer.valueOf(match)) % 60);
                        int saki = 1;
                        String senTime = "";
                        if (kifu[i].matches("\\+.*")) {
                            // Time spent on this move is the mover's previous remaining time minus
                            // the new one, shown as mm:ss: 600 before and 590 after prints 00:10.
                            int spentTime = senminTime - Integer.valueOf(match);
                            senTime = String.format("%02d", (spentTime % 3600) / 60) + ":" + String.format("%02d", spentTime % 60);
                            senminTime = Integer.valueOf(match);
                            // A drop (from 00) skips the check. Otherwise a piece code that
                            // differs from the one stored on the from-square means the piece
                            // promoted, so saki becomes 0; KA on 88 moving as UM sets it.
                            if (!fromTo[0].equals("00")) {
                                if (!komaMapSen.get(fromTo[0]).equals(fromTo[2])) saki = 0;
                            }
                            // The piece leaves its square and stands on the destination under its
                            // new code, and a gote piece on that square is removed as captured.
                            komaMapSen.remove(fromTo[0]);
                            komaMapSen.put(fromTo[1], fromTo[2]);
                            if (komaMapGote.containsKey(fromTo[1])) {
                                komaMapGote.remove(fromTo[1]);
                            }
                        } else {
                            // The same for gote, with the two maps swapped.
                            int spentTime = gotemTime - Integer.valueOf(match);
                            senTime = String.format("%02d", (spentTime % 3600) / 60) + ":" + String.format("%02d", spentTime % 60);
                            gotemTime = Integer.valueOf(match);
                            if (!fromTo[0].equals("00")) {
                                if (!komaMapGote.get(fromTo[0]).equals(fromTo[2])) saki = 0;
                            }
                            komaMapGote.remove(fromTo[0]);
                            komaMapGote.put(fromTo[1], fromTo[2]);
                            if (komaMapSen.containsKey(fromTo[1])) {
                                komaMapSen.remove(fromTo[1]);
                            }

                        }

                        List list2 = new ArrayList();

                        // Splits the destination square into its two digits for the printed
                        // coordinate.
                        pattern =Pattern.compile("[\\s\\S]{1}");
                        matcher = pattern.matcher(fromTo[1]);
                        while (matcher.find()) {
                            list2.add(matcher.group());
                        }

                        String[] fromTo2 = new String[list.size()];
                        Iterator iter2 = list2.iterator();
                        count=0;
                        while(iter2.hasNext()){
                            fromTo2[count] = (String)iter2.next();
                            count++;
                        }

                        // 76 becomes ７六: the first digit in full width, the second as a kanji
                        // numeral.
                        String toKohtml = NUM_NUM.get(fromTo2[0]) + NUM_NAME.get(fromTo2[1]);

                        // A move to the same square as the previous move prints 同 instead of the
                        // coordinate; each branch below sets beforePoint to this move's
                        // destination.
                        if (beforePoint.equals(fromTo[1])) {
                            toKohtml = "同　";
                            beforePoint = "";
                        }

                        String nari = "";
                        // A promotion prints the name before promotion plus 成, so KA to UM prints
                        // 角成; otherwise KOMA_NAME gives the name for the code as it stands.
                        if (saki == 0) {
                            nari = "成";
                            beforePoint = fromTo[1];
                            koma = REVERSE_NAME.get(fromTo[2]) + nari;
                        } else {
                            beforePoint = fromTo[1];
                            koma = KOMA_NAME.get(fromTo[2]);
                        }

                        String fromPoint = "(" + fromTo[0] + ")";
                        // A drop has no origin in brackets and gets 打 after the piece name.
                        if (fromTo[0].equals("00")) {
                            beforePoint = fromTo[1];
                            koma += "打";
                            fromPoint = "";
                        }
                        // Example: move 1 given as +7776FU with 599 of 600 seconds left prints 1
                        // ７六歩(77) (00:01/00:00:01).
                        kihu += String.valueOf(i + 1) + " " + toKohtml + koma + fromPoint + " (" + senTime + "/" + time + ")" + NEW_LINE;
                    }
                    else
                    {
                        // DRAW_SENNICHI prints 千日手 and any other final entry prints 投了; the loop
                        // stops here, so any later entries are ignored.
                        saved = true;
                        String hand = "";
                        if(kifu[i].matches("DRAW_SENNICHI")) hand = "千日手";
                        else hand = "投了";
                        kihu += String.valueOf(i + 1) + " " + hand;
                        break;
                    }
                    // Each handled entry sets saved; only the catch below clears it again.
                    saved =true;
                }
            }
            catch (Exception e) {
                // Any failure while parsing, such as a pattern with no match or a code not found
                // in a map, clears saved, so nothing is written.
                e.printStackTrace();
                Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                saved =false;
            }
            if(saved) {
                try {
                    // update was chosen above, from whether a record with empty text already
                    // existed.
                    if (update) {
                        Log.d("test", "update　アップデート");
                        dbHelper.updateKifu(db, vsType, vsUrl, kihu, senName, goteName, datetimeText);
                    } else {
                        Log.d("test", "insert　インサート");
                        dbHelper.insertKifu(db, vsType, vsUrl, kihu, senName, goteName, datetimeText);
                    }
                    // pushButtonNum is the row whose button started this download, as read from
                    // the message.
                    saveButton.get(pushButtonNum).setEnabled(false);
                    saveButton.get(pushButtonNum).setTextColor(getResources().getColor(R.color.savedButtonText));
                    saveButton.get(pushButtonNum).setBackgroundResource(R.drawable.saved_button_set_layout);
                    saveButton.get(pushButtonNum).setText(getString(R.string.saved));
                    saveButton.get(pushButtonNum).setTypeface(Typeface.DEFAULT_BOLD);
                    // Follow-up action: 0 only confirms, 1 copies the text, 2 starts a send intent
                    // with the game id as subject, 3 writes a .kif file to Downloads.
                    int saveAndCopy = prefData.getInt("saveAndCopy", 0);
                    if (saveAndCopy == 0) {
                        Snackbar.make(linearLayout, R.string.savedMsg, Snackbar.LENGTH_LONG).show();
                    } else if (saveAndCopy == 1) {
                        copyToClipboard(linearLayout, this, "Kifu", kihu);
                        Snackbar.make(linearLayout, R.string.saveAndCopyMsg, Snackbar.LENGTH_LONG).show();
                    } else if (saveAndCopy == 2) {

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, kihu);
                        intent.putExtra(Intent.EXTRA_SUBJECT, vsUrl);
                        startActivity(intent);
                        Snackbar.make(linearLayout, R.string.savedMsg, Snackbar.LENGTH_LONG).show();

                    } else if (saveAndCopy == 3) {
                        // The name and text are kept in fields because the write may wait for the
                        // permission result.
                        fileName = vsUrl + ".kif";
                        kifuText = kihu;


                        // From Android M on, write access is checked at run time; older versions
                        // write at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkPermission();
                        } else {
                            setUpWriteExternalStorage();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Log.d("test", "既に保存済み"+kifuList.get(0)[2]);
            Log.d("test", "棋譜"+kifuList.get(0)[3]);
            // The game is already stored with text, so the row is only marked as saved and the
            // downloaded page is not parsed.
            saveButton.get(pushButtonNum).setEnabled(false);
            saveButton.get(pushButtonNum).setTextColor(getResources().getColor(R.color.savedButtonText));
            saveButton.get(pushButtonNum).setBackgroundResource(R.drawable.saved_button_set_layout);
            saveButton.get(pushButtonNum).setText(getString(R.string.saved));
            saveButton.get(pushButtonNum).setTypeface(Typeface.DEFAULT_BOLD);
        }
        return "";
    }


    public void saveSceneClick(View view) {
        // Opens LoadActivity.
        Intent intent = new Intent(this, LoadActivity.class);
        startActivity(intent);
    }




    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // A shared intent whose type contains "image" has its EXTRA_TEXT, when it has one, scanned
        // like a history page for game URLs.
        if(intent!=null&&intent.getType()!=null)
        {
            if(intent.getType().contains("image"))
            {
                String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if(shareText!=null) searchUrl(shareText);
            }
        }
    }

    /**
     * Shows a dialog with four radio buttons whose ids 0 to 3 equal the saveAndCopy values and
     * checks the stored one. On confirm it stores the checked id and reruns the last search, so
     * the save button labels follow the new setting.
     */
    public void settingsButtonClick()
    {
        RadioButton radios[] = new RadioButton[4];

        RadioGroup radioGroup = new RadioGroup(getApplicationContext());
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        radioGroup.setPadding(getResources().getDimensionPixelOffset(R.dimen.settingPaddingWidth),0,0,0);

        radios[0] = new RadioButton(getApplicationContext());
        radios[0].setId(0);
        radios[0].setPadding(0,getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),0,getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radios[0].setTextSize(18);
        radios[0].setText(getString(R.string.saveOnly));

        radios[1] = new RadioButton(getApplicationContext());
        radios[1].setId(1);
        radios[1].setPadding(0,getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),0,getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radios[1].setTextSize(18);
        radios[1].setText(getString(R.string.saveAndCopy));

        radios[2] = new RadioButton(getApplicationContext());
        radios[2].setId(2);
        radios[2].setPadding(0,getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),0,getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radios[2].setTextSize(18);
        radios[2].setText(getString(R.string.saveAndShare));

        radios[3] = new RadioButton(getApplicationContext());
        radios[3].setId(3);
        radios[3].setPadding(0,getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight),0,getResources().getDimensionPixelOffset(R.dimen.settingPaddingHeight));
        radios[3].setTextSize(18);
        radios[3].setText(getString(R.string.saveAndDownload));

        int saveAndCopy = prefData.getInt("saveAndCopy", 0);
        if(saveAndCopy==0){
            radios[0].setChecked(true);
        }
        else if(saveAndCopy==1){
            radios[1].setChecked(true);
        }
        else if(saveAndCopy==2){
            radios[2].setChecked(true);
        }
        else if(saveAndCopy==3){
            radios[3].setChecked(true);
        }

        radioGroup.addView(radios[0]);
        radioGroup.addView(radios[1]);
        radioGroup.addView(radios[2]);
        radioGroup.addView(radios[3]);


        new AlertDialog.Builder(MainActivity.this)
        .setTitle(getString(R.string.saveAndCopyText))
        .setView(radioGroup)
        .setPositiveButton(getString(R.string.setting),new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which) {
                   // getCheckedRadioButtonId returns -1 when nothing is checked, and that value is
                   // stored as it is.
                   editor.putInt("saveAndCopy", radioGroup.getCheckedRadioButtonId()).commit();
                   // shogiWarsId is empty when no ID is stored or entered, and then no search
                   // runs.
                   if(!shogiWarsId.equals("")) {
                       String btn = prefData.getString("searchType", "10min");
                       if (btn.equals("10min")) shogiwarsIdSetClick(button10min);
                       else if (btn.equals("3min")) shogiwarsIdSetClick(button3min);
                       else if (btn.equals("10sec")) shogiwarsIdSetClick(button10sec);
                       else shogiwarsIdSetClick(button10min);
                   }
               }
           })
        .setNegativeButton(getString(R.string.cancel),null)
        .show();

    }
    /**
     * Puts the text on the clipboard as plain text under label, and returns without doing anything
     * when the clipboard service is unavailable.
     */
    public static void copyToClipboard(View view,Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Touch handler for the layouts and search buttons: it passes the touch on as a click, hides
     * the soft keyboard and moves focus to mainLayout. Returning false lets the view go on
     * handling the touch.
     */
    private class KeyboardCloseTouchListener implements View.OnTouchListener {

        // 点击事件
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //执行点击事件
            v.performClick();
            //隐藏软键盘
            inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            //取消EditText的焦点
            mainLayout.requestFocus();
            return false;
        }
    }
    /**
     * Writes kifuText to fileName in the public Downloads folder, and shows saveAndDownloadMsg on
     * success or the error snackbar on any failure.
     */
    private void setUpWriteExternalStorage() {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            File downloadFile = new File(downloadDir, fileName);
            String basePath = downloadDir.getCanonicalPath() + File.separator;
            // The file's canonical path must lie inside Downloads; a name that resolves elsewhere,
            // such as one containing ../, is refused by throwing into the catch below.
            if (!downloadFile.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // try-with-resources closes the stream even when the write fails; getBytes uses the
            // platform default charset.
            try (FileOutputStream outputStream = new FileOutputStream(downloadFile)) {
                outputStream.write(kifuText.getBytes());
                outputStream.flush();
            }
            Snackbar.make(linearLayout, R.string.saveAndDownloadMsg, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_LONG).show();
        }


    }

    /**
     * Builds a File for fileName in Downloads and calls mkdirs on it, which makes that path a
     * directory. When mkdirs returns false the error snackbar is shown, and the File is returned
     * either way.
     */
    public File getFileStorageDir(String fileName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), fileName);
        if (!file.mkdirs()) {
            Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_LONG).show();
        }
        return file;
    }

    /**
     * Writes at once when write permission is already granted; otherwise it asks for permission,
     * and the write then happens in onRequestPermissionsResult.
     */
    public void checkPermission() {
        // 既に許可している
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            setUpWriteExternalStorage();
        }
        // 拒否していた場合

        else {
            requestStoragePermission();
        }
    }

    // 許可を求める
    private void requestStoragePermission() {
        // Both branches make the same request; when no rationale is to be shown, a snackbar asking
        // for approval appears first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);

        } else {

            Snackbar.make(linearLayout, R.string.pleaseApprove, Snackbar.LENGTH_LONG).show();

            // 許可を求める
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // requestPermissions()の結果を受け取る
        if (requestCode == REQUEST_PERMISSION) {
            // An empty result array, as for an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 許可された
                // そのままパーミッション取得時のメソッドを実行
                setUpWriteExternalStorage();
            } else{
                Snackbar.make(linearLayout, R.string.downloadFailed, Snackbar.LENGTH_LONG).show();
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens the settings dialog, and false is returned after it.
        settingsButtonClick();
        return false;
    }

    public void searchUrlButtonClick(View view){
        // Searches whatever text is in the URL field, which vsKifuData fills with the last game
        // found.
        String url = editTextUrl.getText().toString();
        searchUrl(url);
    }

    /**
     * Treats the given text as a fetched history page: it goes into response and is parsed by
     * vsKifuData on the calling thread, so any game links in it become rows.
     */
    private void searchUrl(String url){
        response = url;
        searchNg.setVisibility(View.GONE);
        shogiWarsIdNone.setVisibility(View.GONE);
        vsKifuData();
    }

}
