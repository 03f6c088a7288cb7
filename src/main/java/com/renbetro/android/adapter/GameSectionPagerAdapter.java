package com.renbetro.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.renbetro.android.data.Game;
import com.renbetro.android.view.GameIconView;
import com.renbetro.android.view.GamePageView;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that will load multiple Game Section pages from a list of games. It uses a GamePageView as
 * page content and can be added to a ViewPager.
 */
public class GameSectionPagerAdapter extends PagerAdapter {

    /**
     * Prefix for real pages' tags, so page 1 is tagged "GameSectionTag1".
     */
    public static final String TAG_CONSTANT = "GameSectionTag";

    private List<List<Game>> mGamesLists;
    private GameIconView.OnGameSelectedListener mGameListener;

    /**
     * Default constructor
     */
    public GameSectionPagerAdapter(){

    }

    /**
     * Constructor of the class
     * @param games the list of games to load in the adapter
     * @param listener the listener on the game clicks
     */
    public GameSectionPagerAdapter(List<List<Game>> games, GameIconView.OnGameSelectedListener listener){
        setPageContent(games, listener);
    }

    /**
     * For 3 sections, positions 1 to 3 show sections 0 to 2, position 0 shows section 2 and
     * position 4 shows section 0.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GamePageView page;
        if(!mGamesLists.isEmpty()) {
            // The first and last pages repeat the last and first sections so the pager can wrap around
            if(position == 0)
                page = new GamePageView(container.getContext(), mGamesLists.get(mGamesLists.size()-1), mGameListener);
            else if(position == (mGamesLists.size() + 1))
                page = new GamePageView(container.getContext(), mGamesLists.get(0), mGameListener);
            else {
                page = new GamePageView(container.getContext(), mGamesLists.get(position - 1), mGameListener);
                // Only real pages are tagged; the two wrap-around copies have no tag.
                page.setTag(TAG_CONSTANT + position);
            }
            container.addView(page);
        }else {
            // With no sections the page is created but never added to the container.
            page = new GamePageView(container.getContext(), null, mGameListener);
        }

        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((GamePageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page view is also the key object that instantiateItem returns.
        return view == o;
    }

    @Override
    public int getCount() {
        // Two extra pages, one at each end, are needed for the wrap-around.
        return mGamesLists.size() + 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Real sections sit at positions 1 to n, after the leading wrap-around page.
        return "Position "+position+" of "+ mGamesLists.size();
    }

    public void setPageContent(List<List<Game>> games, GameIconView.OnGameSelectedListener listener){
        if(mGamesLists == null)
            mGamesLists = new ArrayList<List<Game>>();
        else
            mGamesLists.clear();
        // The adapter fills its own list, so the same list instance is kept across content
        // changes.
        mGamesLists.addAll(games);

        mGameListener = listener;

    }

}
