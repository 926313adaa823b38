/*
 * Shows an exit screen that loads an ad, fills a three-column grid with the apps from AdsManager's
 * exit list and offers two choices. "Yes" ends the app's activities through finishAffinity. "No"
 * opens TD_Start_Activity and closes this screen.
 */
package com.fenvolin.deletephoto;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdsManager;
import unnamed.BaseActivity;
import unnamed.MoreApp;
import unnamed.MoreAppAdapter;
import unnamed.MoreAppItem;

public class ExitActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public TextView yesView, noView;
    /**
     * Filled once in onCreate and handed to the adapter. It starts empty for each new activity
     * instance, so a recreated screen rebuilds it from AdsManager.
     */
    public ArrayList<MoreAppItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        AdsManager.getInstance(this).loadAd(ExitActivity.this, AdsManager.loadPrimaryId, AdsManager.loadSecondaryId);

        recyclerView = findViewById(R.id.recyclerExit);
        yesView = findViewById(R.id.yes);

        // Each MoreApp becomes a MoreAppItem with its name, its icon and a store link that ends in
        // its package name. An empty list leaves the grid blank.
        List<MoreApp> get = AdsManager.getInstance(ExitActivity.this).getExitMoreApps();
        for (int i = 0; i < get.size(); i++) {
            Log.e("exit_more_data", "onCreate: " + get.get(i).getId() + "    " + get.get(i).getIcon() + "    " + get.get(i).getName() + "    " + get.get(i).getPackageName());
            MoreAppItem item = new MoreAppItem();
            item.setName(get.get(i).getName());
            item.setIcon(get.get(i).getIcon());
            item.setLink("https://play.google.com/store/apps/details?id=" + get.get(i).getPackageName());

            items.add(item);

        }


        // Three columns, so seven apps take three rows of 3, 3 and 1.
        recyclerView.setLayoutManager(new GridLayoutManager(ExitActivity.this, 3));
        MoreAppAdapter adapter = new MoreAppAdapter(items, ExitActivity.this);
        recyclerView.setAdapter(adapter);

        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this activity and those below it in the same task affinity, not just this
                // screen.
                finishAffinity();
            }
        });

        noView = findViewById(R.id.no);
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent start = new Intent(ExitActivity.this, TD_Start_Activity.class);
                startActivity(start);
                // Finishing here removes the exit screen, so pressing back on the start screen
                // does not return to it.
                finish();
            }
        });
    }

}
