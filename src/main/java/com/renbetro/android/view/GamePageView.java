/*
 * Lays out one page of up to MAX_GAMES game tiles. addGameList copies the given games, and
 * refreshImages hands each one, in list order, to the GameIconView with the matching fixed id in
 * the page layout, hiding the tiles left over. Every filled tile gets the same listener, so taps
 * on any tile reach one OnGameSelectedListener.
 */
package com.renbetro.android.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.renbetro.android.R;
import com.renbetro.android.data.Game;

import java.util.ArrayList;
import java.util.List;

import se.altevel.androidutil.util.FileUtil;

public class GamePageView extends LinearLayout {

	private final static String TAG=GamePageView.class.getName();
	/**
	 * Matches the eight tile ids handled in refreshImages; a larger value without more cases only
	 * reaches the logging default branch.
	 */
	public static final int MAX_GAMES=8;
	private View mView;
	private List<Game> mGames;
	private GameIconView.OnGameSelectedListener mListener;

	public GamePageView(Context context) {
		super(context);
		init(context,null);
	}

	public GamePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public GamePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	
	/**
	 * Inflates the page and fills it with the games in one step.
	 */
	public GamePageView(Context context, List<Game> games, GameIconView.OnGameSelectedListener listener) {
		super(context);
		init(context,null);
		addGameList(games,listener);
	}
	
	private void init(Context context, @Nullable AttributeSet attrs) {
		mView = inflate(context, R.layout.view_game_page, this);
	}

	public void addGameList(List<Game> games, GameIconView.OnGameSelectedListener listener){
		mListener=listener;
		// The page keeps its own list and clears it on a repeat call. When FileUtil.hasData
		// rejects games, refreshImages isn't called, so tiles filled from an earlier list stay
		// shown.
		if(mGames==null){
			mGames = new ArrayList<>();
		} else {
			mGames.clear();
		}
		if(FileUtil.hasData(games)) {
			mGames.addAll(games);
			refreshImages();
		}
	}
	
	/**
	 * The layout must contain a GameIconView with this id. It is shown again in case an earlier,
	 * shorter list hid it.
	 */
	private void addGameToIcon(int layoutId, int i) {
		GameIconView view = (GameIconView)findViewById(layoutId);
		view.setVisibility(VISIBLE);
		view.addGame(mGames.get(i), mListener);
	}
	private void hideGameIcon(int layoutId) {
		GameIconView view = (GameIconView)findViewById(layoutId);
		view.setVisibility(INVISIBLE);
	}

	/**
	 * With more than MAX_GAMES games, nothing on the page changes and only an error is logged.
	 * Example: 5 games fill tiles 1 to 5 and hide 6 to 8, while 9 games leave the page as it was.
	 */
	public void refreshImages() {
		
		int gameCount=mGames.size();
		if(gameCount<=MAX_GAMES){
			// Index i feeds the tile with id number i+1, so the list order is the on-screen tile
			// order.
			for (int i = 0; i < MAX_GAMES; i++)
				switch(i){
				case 0: if(i<gameCount)
							addGameToIcon(R.id.game_image_view_1,i);
						else
							hideGameIcon(R.id.game_image_view_1);
						break;
				case 1:	if(i<gameCount)
							addGameToIcon(R.id.game_image_view_2,i);
						else
							hideGameIcon(R.id.game_image_view_2);
						break;
				case 2:	if(i<gameCount)
							addGameToIcon(R.id.game_image_view_3,i);
						else
							hideGameIcon(R.id.game_image_view_3);
						break;
				case 3:	if(i<gameCount)
							addGameToIcon(R.id.game_image_view_4,i);
						else
							hideGameIcon(R.id.game_image_view_4);
						break;
				case 4:	if(i<gameCount)
							addGameToIcon(R.id.game_image_view_5,i);
						else
							hideGameIcon(R.id.game_image_view_5);						
						break;
				case 5:	if(i<gameCount)
							addGameToIcon(R.id.game_image_view_6,i);
						else
							hideGameIcon(R.id.game_image_view_6);						
						break;
				case 6:	if(i<gameCount)
							addGameToIcon(R.id.game_image_view_7,i);
						else
							hideGameIcon(R.id.game_image_view_7);						
						break;
				case 7:	if(i<gameCount)
							addGameToIcon(R.id.game_image_view_8,i);
						else
							hideGameIcon(R.id.game_image_view_8);						
						break;
				default:Log.d(TAG, "Out of scope: "+i);
				}
		} else {
			Log.e(TAG, "Max number of games allowed in a page is: "+MAX_GAMES+". You added to many");
		}
		
	}

	
}
