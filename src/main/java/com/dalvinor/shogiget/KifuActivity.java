/*
 * Shows a game record passed in through the launching intent, lets the user select and copy it,
 * saves it as a .kif file in the public Downloads folder, and shows a banner ad. onCreate reads
 * the extras "kifu_text" and "vs_url" into kifuText and fileName, and the copy and save paths
 * later use both. On API 23 and up, a save first goes through checkPermission. That either writes
 * at once or asks for storage permission, in which case the write happens in
 * onRequestPermissionsResult once the system answers.
 */
package com.dalvinor.shogiget;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;

public class KifuActivity extends AppCompatActivity {

    String kifuText;
    private AdView mAdView;
    LinearLayout linearLayout;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores answers that
     * carry any other code.
     */
    private final int REQUEST_PERMISSION = 1000;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウトを設定
        setContentView(R.layout.activity_kifu);

        setTitle(getString(R.string.kifu));

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        mAdView =  findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        linearLayout = findViewById(R.id.kifuLayoutId);

        TextView kifuTextView = findViewById(R.id.kifu_text);

        // The launching intent must carry both "kifu_text" and "vs_url" extras, since each is read
        // and turned into a string without a check.
        kifuText = getIntent().getExtras().get("kifu_text").toString();

        kifuTextView.setText(kifuText);

        kifuTextView.setTextIsSelectable(true);
        // The file name is the vs_url value plus ".kif": for vs_url "abc" the record is saved as
        // Downloads/abc.kif.
        fileName = getIntent().getExtras().get("vs_url").toString()+".kif";
    }

    //コピーボタン
    public void copyButtonClick(View view){
        copyToClipboard(view,this,"Kifu",kifuText);
    }

    //クリップボードにコピー
    public static void copyToClipboard(View view, Context context, String label, String text) {
        // Static and given its own Context, so it needs no KifuActivity instance; when no
        // clipboard service is available it returns without copying or showing the message.
        ClipboardManager clipboardManager
                = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }
        ClipData clipData = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(clipData);

        Snackbar snackbar = Snackbar.make(view, R.string.copyMsg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    //ダウンロードボタン
    public void downloadButtonClick(View view){
        // From API 23 storage writes need a runtime grant, so the save goes through
        // checkPermission; older versions hold the permission from install and write at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkPermission();
        }else{
            setUpWriteExternalStorage();
        }
    }

    private void setUpWriteExternalStorage() {

        // An existing file of the same name is truncated and overwritten, because the stream is
        // opened without append.
        String dirStr = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) +"/"+fileName;

        try (FileOutputStream fos = new FileOutputStream(dirStr)) {
            fos.write(kifuText.getBytes());

            fos.flush();

            Snackbar snackbar = Snackbar.make(linearLayout, R.string.downloaded, Snackbar.LENGTH_LONG);
            snackbar.show();

        } catch (Exception e) {
            // Any failure, such as a missing folder or refused access, is reported with the error
            // Snackbar instead of being thrown.
            e.printStackTrace();
            Snackbar snackbar = Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    public File getFileStorageDir(String dirName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), dirName);
        // The error Snackbar appears whenever mkdirs reports that it created nothing; the File is
        // returned either way.
        if (!file.mkdirs()) {
            Snackbar snackbar = Snackbar.make(linearLayout, R.string.error, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        return file;
    }

    public void checkPermission(){
        //認証済みか確認
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED){
            setUpWriteExternalStorage();
        }else{
            requestStoragePermission();
        }
    }

    private void requestStoragePermission(){
        // Both branches send the same request; when no rationale is called for, the pleaseApprove
        // message is shown first. The answer arrives in onRequestPermissionsResult.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }else{
            Snackbar snackbar = Snackbar.make(linearLayout, R.string.pleaseApprove, Snackbar.LENGTH_LONG);
            snackbar.show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        if(requestCode == REQUEST_PERMISSION) {
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as a denial and shows downloadFailed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //要求成功
                setUpWriteExternalStorage();
            }else{
                //要求失敗
                Snackbar snackbar = Snackbar.make(linearLayout, R.string.downloadFailed, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
