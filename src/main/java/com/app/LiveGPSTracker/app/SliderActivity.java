/*
 * Shows the photos of one travel full screen. It reads a travel id and a starting point id from
 * the intent, keeps only points whose image file exists on disk, and sorts them by the saved sort
 * choice. A ViewPager then pages through them, with an adapter that builds one PhotoFragment per
 * point. A position counter and the point name are overlaid and hidden 5 s after the last touch by
 * a Timer whose task switches to the UI thread. Back returns the id of the point on screen to the
 * caller.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class SliderActivity extends FragmentActivity {

    private final String Tag = getClass().getName();

    private ViewPager viewPager;
    private MyFragmentPagerAdapter pagerAdapter;
    private ArrayList<TravelManager.TravelPoint> travelPoints;
    private TravelManager travelManager;
    /**
     * id is the travel and pointId is the point to open first; both stay 0 when no intent is
     * present.
     */
    private int id = 0;
    private int pointId = 0;
    private TextView positionText;
    private TextView nameText;
    /**
     * The timer that hides the overlay. It is replaced on every touch and cancelled in onDestroy.
     */
    private Timer mTimer;

    @Override
    protected void attachBaseContext(Context base) {
        Logger.v(Tag, "OnAttach",false);
        // The base context is wrapped with the app locale before attaching, and SplitCompat makes
        // split-module code and resources available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_slide_layout);
        viewPager = findViewById(R.id.viewpager);
        positionText = (TextView) findViewById(R.id.position_text);
        nameText = (TextView) findViewById(R.id.name_text);

        Intent intent = getIntent();
        // getExtras() is assumed non-null whenever an intent exists; getInt gives 0 for a missing
        // key.
        if(intent != null){
            id = intent.getExtras().getInt("id");
            pointId = intent.getExtras().getInt("pointid");
        }

        travelManager = App_Application.getInstance().getTravelManager();
        travelPoints = travelManager.getPointsById(id);
        // A null list becomes empty, so the adapter and listeners below can rely on a non-null
        // list.
        if(travelPoints == null) travelPoints = new ArrayList<>();

        if(travelPoints != null){
            //Исключаем точки, по которым нет фото
            for(int i = travelPoints.size()-1;i>=0;i--){
                if(travelPoints.get(i).getImageFile().equals("")) {
                    travelPoints.remove(i);
                }
                else {
                    TravelManager.TravelPoint tp = travelPoints.get(i);
                    // Points that name an image whose file is missing are dropped too, so every
                    // remaining page has a photo.
                    File imgFile = travelManager.getImageFile(travelManager.getTravelById(id), tp);
                    if(imgFile == null || !imgFile.exists()) travelPoints.remove(i);
                }
            }
        }

        //Load sort type
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // sort_type stores the view id of the chosen sort button, with b1 as the default. A value
        // that matches no button keeps the filtered order.
        int sort_type = preferences.getInt("sort_type",R.id.b1);
        if(sort_type== R.id.b1)
            Collections.sort(travelPoints, new PointFragment.DateUpComp());
        if(sort_type== R.id.b2)
            Collections.sort(travelPoints, new PointFragment.DateDownComp());
        if(sort_type== R.id.b3)
            Collections.sort(travelPoints, new PointFragment.TypeComp());
        if(sort_type== R.id.b4)
            Collections.sort(travelPoints, new PointFragment.NameUpComp());
        if(sort_type== R.id.b5)
            Collections.sort(travelPoints, new PointFragment.NameDownComp());


        // The counter is 1-based, so page index 2 of 7 shows "3/7". An empty name shows the
        // no-name placeholder.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                positionText.setText((i+1)+ "/" + travelPoints.size());
                nameText.setText(travelPoints.get(i).getNamePoint().equals("") ? getString(R.string.noname_point) : travelPoints.get(i).getNamePoint());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The adapter is created after filtering and sorting because getCount and getItem read
        // travelPoints directly.
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        //go to the selected position
        for(int i=0;i<travelPoints.size();i++){
            if(travelPoints.get(i).getId() == pointId){
                viewPager.setCurrentItem(i);
                positionText.setText((i+1)+ "/" + travelPoints.size());
                nameText.setText(travelPoints.get(i).getNamePoint().equals("") ? getString(R.string.noname_point) : travelPoints.get(i).getNamePoint());
                break;
            }
        }

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch cancels the old countdown, shows the overlay and starts a new 5000 ms
                // countdown. Returning false lets the ViewPager still handle the swipe.
                if(mTimer != null) mTimer.cancel();
                nameText.setVisibility(View.VISIBLE);
                positionText.setVisibility(View.VISIBLE);
                mTimer = new Timer();
                mTimer.schedule(new MyTimerTask(), 5000);
                return false;
            }
        });

        // The first countdown hides the overlay 5 s after opening, even with no touch.
        mTimer = new Timer();
        mTimer.schedule(new MyTimerTask(), 5000);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The pointid extra is added only when pages exist; RESULT_OK is returned either way.
        if(!travelPoints.isEmpty())
            intent.putExtra("pointid", travelPoints.get(viewPager.getCurrentItem()).getId());
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so a pending hide does not run after the activity is destroyed.
        if(mTimer != null) mTimer.cancel();
        super.onDestroy();
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
                // TimerTask runs on the timer's own thread, so the views are changed on the UI
                // thread. The isFinishing check skips the change once the activity is closing.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(isFinishing()) return;
                        nameText.setVisibility(View.INVISIBLE);
                        positionText.setVisibility(View.INVISIBLE);
                    }
                });
        }
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter{

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public PhotoFragment getItem(int i) {
            // The file is resolved again when the page is built. If it has gone missing, an empty
            // path is passed with the 1-based position and the total.
            TravelManager.TravelPoint tp = travelPoints.get(i);
            File file = travelManager.getImageFile(travelManager.getTravelById(id), tp);
            return PhotoFragment.newInstance(file != null && file.exists() ? file.getAbsolutePath() : "", i+1, travelPoints.size());
        }

        @Override
        public int getCount() {
            return travelPoints.size();
        }

    }
}
