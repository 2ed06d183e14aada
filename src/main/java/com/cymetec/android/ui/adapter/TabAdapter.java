/*
 * Builds a tabbed pager: each added tab records a fragment class and arguments, and the pager
 * creates a fresh fragment from them when it needs that page. The constructor binds itself to both
 * the ViewPager and the TabLayout, so selecting a tab moves the pager and swiping the pager moves
 * the tab highlight, and it forwards these events to two optional outside listeners. Fragments the
 * pager currently holds are tracked by position so callers can reach them and destroy can remove
 * them.
 */
package com.cymetec.android.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class TabAdapter extends FragmentStatePagerAdapter implements TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener {

    /**
     * Maps page position to its live fragment; filled in getItem and emptied in destroyItem, so it
     * holds only pages the pager has created and not yet destroyed.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private FragmentManager mFragmentManager;
    private Context mContext;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private OnPageChangeListener mOnPageChangeListener;
    private OnTabSelectedListener mOnTabSelectedListener;

    static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;

        TabInfo(Class<?> aClass, Bundle aArgs) {
            clss = aClass;
            args = aArgs;
        }
    }

    public TabAdapter(AppCompatActivity activity, ViewPager viewPager, TabLayout tabLayout, OnTabSelectedListener onTabSelectedListener, OnPageChangeListener onPageChangeListener) {
        super(activity.getSupportFragmentManager());

        mFragmentManager = activity.getSupportFragmentManager();
        mContext = activity;
        mViewPager = viewPager;
        mTabLayout = tabLayout;
        mOnTabSelectedListener = onTabSelectedListener;
        mOnPageChangeListener = onPageChangeListener;

        // Registration happens here, so tabs can only be added after construction; the TabLayout
        // page listener keeps the tab strip in step with swipes, while onTabSelected handles the
        // reverse direction.
        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(this);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * Removes each tracked fragment in its own transaction; commitAllowingStateLoss lets this run
     * after state is saved, and a failure on one fragment is printed while the loop goes on. The
     * map itself is not cleared.
     */
    public void destroy() {
        for (int i = 0; i < registeredFragments.size(); i++) {
            try {
                mFragmentManager.beginTransaction().remove(registeredFragments.valueAt(i)).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addTab(String title, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(clss, args);
        mTabs.add(info);

        // The tab strip and mTabs grow together, so tab index and page position stay matched as
        // long as tabs are added only through this method.
        mTabLayout.addTab(mTabLayout.newTab().setText(title));
        // Tells the pager that getCount has grown so the new page becomes reachable.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // A new instance is made from the class name each time the pager asks, with the stored
        // Bundle as its arguments.
        Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
        registeredFragments.put(position, fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Moving the pager also fires onPageSelected below when the page actually changes, so both
        // outside listeners may be told of the same switch.
        mViewPager.setCurrentItem(tab.getPosition());

        if (mOnTabSelectedListener != null)
            mOnTabSelectedListener.onTabSelected(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Forwards the three values unchanged and in the same order.
     */
    @Override
    public void onPageScrolled(int positionOffsetPixels, float previousPageOffset, int currentPageOffset) {
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageScrolled(positionOffsetPixels, previousPageOffset, currentPageOffset);
    }

    @Override
    public void onPageSelected(int position) {
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null)
            mOnPageChangeListener.onPageScrollStateChanged(state);
    }

    public Fragment getRegisteredFragment(int position) {
        // Returns null for a position the pager has not yet created or has already destroyed.
        return registeredFragments.get(position);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    public interface OnPageChangeListener {
        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);

        void onPageScrolled(int positionOffsetPixels, float previousPageOffset, int currentPageOffset);
    }
}
