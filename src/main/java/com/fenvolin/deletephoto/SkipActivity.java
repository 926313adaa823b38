/*
 * Shows a screen with the apps from AdsManager's splash list in a three-column grid and a skip
 * control. Tapping skip asks AdsManager to show an interstitial. Only when its callback completes
 * does the screen open TD_Start_Activity and finish. Pressing back skips both the interstitial and
 * the start screen.
 */
package com.fenvolin.deletephoto;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdsManager;
import unnamed.BaseActivity;
import unnamed.MoreApp;
import unnamed.MoreAppAdapter;
import unnamed.MoreAppItem;

public class SkipActivity extends BaseActivity {

    public LinearLayout skipLayout;
    public RecyclerView recyclerView;
    public ArrayList<MoreAppItem> items = new ArrayList<>();

    /**
     * Back finishes this screen at once, with no interstitial, and never opens TD_Start_Activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skip);

        skipLayout = findViewById(R.id.skip);
        recyclerView = findViewById(R.id.recyclerSkip);

        // Uses the splash list, not the exit list. Each entry is mapped to a MoreAppItem with its
        // name, its icon and a store link built from its package name.
        List<MoreApp> get = AdsManager.getInstance(SkipActivity.this).getSplashMoreApps();
        for (int i = 0; i < get.size(); i++) {
            Log.e("splash_more_data", "onCreate: " + get.get(i).getId() + "    " + get.get(i).getIcon() + "    " + get.get(i).getName() + "    " + get.get(i).getPackageName());
            MoreAppItem item = new MoreAppItem();
            item.setName(get.get(i).getName());
            item.setIcon(get.get(i).getIcon());
            item.setLink("https://play.google.com/store/apps/details?id=" + get.get(i).getPackageName());

            items.add(item);

        }


        recyclerView.setLayoutManager(new GridLayoutManager(SkipActivity.this, 3));
        MoreAppAdapter adapter = new MoreAppAdapter(items, SkipActivity.this);
        recyclerView.setAdapter(adapter);

        // The load is requested after the grid is ready and before the skip listener exists, so it
        // has started before any tap can ask to show an ad. Loading uses the load id pair, while
        // showing below uses the separate show id pair.
        AdsManager.getInstance(SkipActivity.this).loadAd(SkipActivity.this, AdsManager.loadPrimaryId, AdsManager.loadSecondaryId);

        skipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AdsManager.getInstance(SkipActivity.this).showInterstitial(SkipActivity.this, new AdsManager.AdCallback() {
                    @Override
                    public void onComplete() {
                        Intent home = new Intent(SkipActivity.this, TD_Start_Activity.class);
                        startActivity(home);
                        finish();
                    }
                }, AdsManager.showPrimaryId, AdsManager.showSecondaryId);
            }
        });

    }
}
