package com.dalvinor.shogiget;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the game named by the "vs_url" extra ("sente-gote-yyyyMMdd_HHmmss") on its own page on
 * the web, where it is replayed. Started from the play buttons of both lists, for saved and
 * unsaved games alike.
 */
public class PlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        setTitle(getIntent().getStringExtra("vs_url"));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        WebView webView = findViewById(R.id.playWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://kif-pona.heroz.jp/games/" + getIntent().getStringExtra("vs_url"));
    }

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
