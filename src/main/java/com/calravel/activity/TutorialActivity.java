/*
 * Shows the tutorial as swipeable pages: one base page plus one page for each numbered tutorial
 * drawable found in order. A tap advances to the next page, and a tap or a left swipe on the last
 * page closes the screen, as does the skip text. Every close goes through onBackPressed, which
 * clears the first-start flag that MainActivity checks before starting this screen.
 */
package com.calravel.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.component.CirclePageIndicator;
import com.calravel.fragments.TutorialFragment;
import com.calravel.utils.SavedValues;

import java.util.ArrayList;

public class TutorialActivity extends BaseActivity {

    private ViewPager mViewPager;
    /**
     * Holds the touch-down x position so the matching ACTION_UP can measure horizontal travel.
     */
    private float xDown;
    /**
     * Pages in display order; the adapter and the touch listener both read its size.
     */
    private ArrayList<Fragment> mFragments;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        initViewPager();
        View skipText = findViewById(R.id.skipTextView);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void initViewPager() {
        mFragments = new ArrayList<>();

        mFragments.add(TutorialFragment.create("tutorial_screen"));

        // Add one extra page for every numbered tutorial drawable that exists
        int i = 1;
        // getIdentifier returns 0 when no such drawable exists, so counting stops at the first
        // gap: with screens 1, 2 and 4 present, only pages for 1 and 2 are added.
        while (getResources().getIdentifier("tutorial_screen" + i + "_portrait", "drawable", getPackageName()) != 0) {
            mFragments.add(TutorialFragment.create("tutorial_screen" + i));
            i += 1;
        }

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager()));
        mViewPager.setCurrentItem(0);
        // Keeps up to two pages on each side of the current one in memory.
        mViewPager.setOffscreenPageLimit(2);

        CirclePageIndicator pageIndicator = findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(mViewPager, 0);
        // With only the base page there is nothing to page between, so the indicator is hidden.
        if (mFragments.size() <= 1) {
            pageIndicator.setVisibility(View.GONE);
        }

        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xDown = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float clickThreshold = 20.0f;
                        float swipeLeftThreshold = 50.0f;
                        // Under 20 px of horizontal travel counts as a tap. Example: down at x 100
                        // and up at 110 gives 10, which is a tap, so the pager advances, or the
                        // screen closes on the last page. Returning true consumes the event.
                        if (Math.abs(xDown - event.getX()) < clickThreshold) {
                            if (mViewPager.getCurrentItem() < mFragments.size() - 1) {
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                            } else {
                                onBackPressed();
                            }
                            return true;
                        } else if (xDown - event.getX() > swipeLeftThreshold &&
                                mViewPager.getCurrentItem() == mFragments.size() - 1) {
                            onBackPressed();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Cleared before super.onBackPressed finishes the activity, so the tutorial is not started
        // on later launches.
        SavedValues.setFirstStart(false);
        super.onBackPressed();
    }

    private class FragmentPageAdapter extends FragmentStatePagerAdapter {
        public FragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in initViewPager rather than new ones.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
