/*
 * Keeps a pool of harvest reward animations. add() turns a harvest result Bundle into a started
 * HarvestAnimation placed at the plot's grid position. It reuses any stopped instance before
 * creating a new one. draw() draws every pooled instance each frame, and init() stops them all.
 */
package com.melverio.game.sprite;

import android.os.Bundle;

import com.melverio.game.mcity.model.Map;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.mcity.ui.GridPixelCoordinateTransform;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class HarvestAnimationMgr {
	
	private Game _game;
	
	private ArrayList<HarvestAnimation> _list;
	
	public HarvestAnimationMgr(Game game){
		_game = game;
		_list = new ArrayList<HarvestAnimation>(16);
	}
	
	public void init(){
		for(int i =0; i< _list.size(); i++){
			_list.get(i).end();
		}
	}
	
	public void draw(GL10 gl){
		for(int i =0; i< _list.size(); i++){
			_list.get(i).draw(gl);
		}
	}
	
	/**
	 * Missing int keys read as 0 and missing arrays as null, so rewards absent from the Bundle are
	 * simply not shown.
	 */
	public void add(Bundle data, int msg){
		int logicx = data.getInt("x");
		int logicy = data.getInt("y");
		int size = data.getInt("size");
		int coin = data.getInt("coin");
		int xp = data.getInt("xp");
		int happiness = data.getInt("happiness");
		int mojo = data.getInt("mojo");
		int[] midList = data.getIntArray("materials_mid_list");
		int[] mCountList = data.getIntArray("materials_count_list");
		int[] aidList = data.getIntArray("avatars_aid_list");
		int[] aCountList = data.getIntArray("avatars_count_list");
		
		
		boolean isInSelfCity = data.getBoolean("selfcity");
		int mapType = data.getInt("maptype");
		Map cmap = _game.getCurrentMap().getData();
		if(cmap == null){
			return;
		}
		// Results meant for another city or map type are dropped, so nothing appears on a map
		// other than the one the result was for.
		if(isInSelfCity == _game.isInSelfCity() && mapType == cmap.getType()){
			HarvestAnimation ha = getAnEmptyHA();
			ha.clear();
			// x uses the plot's origin column and last footprint row, while y uses the plot's own
			// cell.
			float x = GridPixelCoordinateTransform.gridToPixelX(logicx, logicy + size - 1);
			float y = GridPixelCoordinateTransform.gridToPixelY(logicx, logicy);
			ha.setXY(x, y);
			if(coin != 0){
				ha.setData(HarvestAnimation.TYPE_COIN, coin);
			}
			if(xp != 0){
				ha.setData(HarvestAnimation.TYPE_XP, xp);
			}
			if(happiness != 0){
				ha.setData(HarvestAnimation.TYPE_HAPPINESS, happiness);
			}
			if(mojo != 0){
				ha.setData(HarvestAnimation.TYPE_CRYSTAL, mojo);
			}
			// Id and count arrays of different lengths are skipped entirely.
			if ((midList != null) && (mCountList != null) && (midList.length == mCountList.length)) {
			  ha.setDatas(HarvestAnimation.TYPE_MATERIAL, midList, mCountList);
			}
			if ((aidList != null) && (aCountList != null) && (aidList.length == aCountList.length)) {
			  ha.setDatas(HarvestAnimation.TYPE_AVATAR, aidList, aCountList);
			}
			// Set before start(), because start() reads it to choose the sound.
			ha._msg = msg;
			ha.start();
		}
	}
	
	/**
	 * The pool grows when every instance is running and never shrinks.
	 */
	private HarvestAnimation getAnEmptyHA(){
		for(int i =0; i< _list.size(); i++){
			HarvestAnimation ha = _list.get(i);
			if(!ha.started()){
				return ha;
			}
		}
		HarvestAnimation ha = new HarvestAnimation(_game);
		_list.add(ha);
		return ha;		
	}
}
