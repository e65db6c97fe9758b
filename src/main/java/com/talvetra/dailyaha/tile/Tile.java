/*
 * Base fragment for tiles that take broadcast messages from TileManager. It registers as an
 * Observer in onStart and unregisters in onStop, so only started tiles receive messages. update
 * passes each TileUpdateMessage on to the listener set with setTileUpdateListener.
 */
package com.talvetra.dailyaha.tile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvetra.dailyaha.tile.manager.TileManager;

import java.util.Observable;
import java.util.Observer;

public class Tile extends Fragment implements Observer {

	static public interface TileUpdateListener {
		public void update(Fragment fr,TileUpdateMessage message);
	}

	private boolean isInitialize = false;	
	protected TileUpdateListener mListener = null;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}		

	/**
	 * Data of any other type is ignored, and so is every message while no listener is set.
	 */
	public void update(Observable observable, Object data) {
		if (data instanceof TileUpdateMessage) {
			if(mListener != null)
				mListener.update(this, (TileUpdateMessage)data);
		}
	}

	public void setTileUpdateListener(TileUpdateListener listener) {
		mListener = listener;
	}
	
	public TileUpdateListener getTileUpdateListener() {
		return mListener;
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}
	
	@Override
	public void onStart() {		
		TileManager.getInstance().addObserver(this);
		super.onStart();		
	}
	
	@Override 	
	public void onStop() {  
		TileManager.getInstance().deleteObserver(this);
		super.onStop();  	
	}  	
}
