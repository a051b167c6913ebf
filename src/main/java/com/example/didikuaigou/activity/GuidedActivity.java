/*
 * Shows a two-page introduction in a ViewPager and then moves on to MainActivity. onCreate stores
 * a flag in preferences, inflates both pages up front and hands them to MyAdapyer, which adds and
 * removes those same view instances as the pager asks. The button on page one moves to page two;
 * the button on page two starts MainActivity and finishes this activity, so Back does not return
 * here.
 */
package com.example.didikuaigou.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.didikuaigou.R;

import java.util.ArrayList;
import java.util.List;

public class GuidedActivity extends Activity {

    private ViewPager mPager;
    private List<View> views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guided);
        SharedPreferences preferences=getSharedPreferences("feicui",MODE_PRIVATE);
        // Written as soon as this activity is created, before either page is seen; commit writes
        // synchronously.
        preferences.edit().putBoolean("IsFirst",true).commit();

        mPager=(ViewPager)findViewById(R.id.guide_pager);
        views=new ArrayList<>();



        View view=getLayoutInflater().inflate(R.layout.guide_layout_one,null);
        TextView guide_goon= (TextView) view.findViewById(R.id.guide_goon);
        guide_goon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(1);
            }
        });

        View view1=getLayoutInflater().inflate(R.layout.guide_layout_two,null);
        TextView guide_next= (TextView) view1.findViewById(R.id.guide_next);
        guide_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it=new Intent(GuidedActivity.this,
                        MainActivity.class);
                startActivity(it);
                finish();
            }
        });
        views.add(view);
        views.add(view1);
        mPager.setAdapter(new MyAdapyer());



    }
    class MyAdapyer extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view==o;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return  views.get(position);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The pages are reused instances, so each one must be removed from the container
            // before the pager adds it again.
            container.removeView(views.get(position));
        }

    }


}
