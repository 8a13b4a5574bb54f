/*
 * Shows a floating reward readout: a column of icons with signed numbers that drifts for a fixed
 * time and then stops. The constructor builds entries for any avatar configs, then one each for
 * coins, experience, happiness and crystals, then entries for any material configs. Callers set
 * counts with setData or setDatas and then call start(). draw() loads bitmaps lazily, skips
 * entries whose count is zero and ends the animation when its time runs out. HarvestAnimationEntry
 * holds each entry's icon, digit tiles and count.
 */
package com.melverio.game.sprite;

import com.melverio.game.global.Sounds;
import com.melverio.game.mcity.model.AvatarConfig;
import com.melverio.game.mcity.model.ConfigsModel;
import com.melverio.game.mcity.model.MaterialConfig;
import com.melverio.game.mcity.ui.BitmapManager;
import com.melverio.game.mcity.ui.Game;
import com.melverio.game.mcity.ui.MiracleCityActivity;
import com.melverio.game.opengl.Bitmap;
import com.melverio.game.opengl.BitmapTiles;
import com.melverio.game.opengl.scale.ScaleType;
import com.melverio.game.util.BitmapRes;
import com.melverio.game.util.DigitUtil;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class HarvestAnimation extends Animation {
	
	public static final int TYPE_MATERIAL = 0;
	public static final int TYPE_AVATAR = 1;
	public static final int TYPE_COIN = 2;
	public static final int TYPE_XP = 3;
	public static final int TYPE_HAPPINESS = 4;
	public static final int TYPE_CRYSTAL = 5;
	
	/**
	 * Cap on the time that draw() accumulates from getLastSpanTime().
	 */
	private static final int ANIMATION_TIME = 3000; 
	
	private HarvestAnimationEntry[] _entries;

	public HarvestAnimation(Game game) {
		super(game);
		// Four fixed slots for coin, xp, happiness and crystal, plus one per material and avatar
		// config; a null config list adds none.
		int len = 4;
		int len2 = 0;
		int len3 = 0;
		List<MaterialConfig> list = ConfigsModel.getInstance().getMaterialConfigList();
		if(list != null){
			len2 = list.size();
			len += len2;
		}
		
		List<AvatarConfig> list2 = ConfigsModel.getInstance().getAvatarConfigList();
		if(list2 != null){
			len3 = list2.size();
			len += len3;
		}
		
		_entries = new HarvestAnimationEntry[len];
		for(int i =0; i< _entries.length; i++){
			_entries[i] = new HarvestAnimationEntry();
		}
		
		// Entry order is avatars, then the four fixed types, then materials; draw() stacks them in
		// this order.
		int index = 0;
		for(int i =0; i< len3; i++){
			int id = list2.get(i).getAid();
			_entries[index + i].init(TYPE_AVATAR, id);
		}
		index += len3;
		
		_entries[index ++].init(TYPE_COIN, 0);
		_entries[index ++].init(TYPE_XP, 0);
		_entries[index ++].init(TYPE_HAPPINESS, 0);
		_entries[index ++].init(TYPE_CRYSTAL, 0);
		
		for(int i =0; i< len2; i++){
			int id = list.get(i).getMid();
			_entries[index + i].init(TYPE_MATERIAL, id);
		}
		
		_inited = false;
	}

	
	/**
	 * Set once init() has loaded every entry's bitmaps; only the constructor resets it.
	 */
	private boolean _inited;
	
	/**
	 * Zeroes the counts only. Tiles keep their old digits, but zero-count entries are not drawn,
	 * and the next nonzero setData rebuilds them.
	 */
	public void clear(){
		for(int i =0; i< _entries.length; i++){
			_entries[i]._num = 0;
		}
	}
	
	/**
	 * Updates only the first entry of that type, which fits the single-slot types; avatars and
	 * materials go through setDatas.
	 */
	public void setData(int type, int count){
		for(int i =0; i< _entries.length; i++){
			if(_entries[i]._type == type){
				_entries[i].setData(count);
				break;
			}
		}
	}
	
	/**
	 * Matches each id to the entry with the same type and id; ids with no entry are ignored, and
	 * countlist must be at least as long as idlist.
	 */
	public void setDatas(int type, int[] idlist, int[] countlist){
		
		for(int j=0; j< idlist.length; j++){
			for(int i =0; i< _entries.length; i++){
				if(_entries[i]._type == type && _entries[i]._id == idlist[j]){
					_entries[i].setData(countlist[j]);
					break;
				}
			}
		}
	}
	
	private void init() {
		// Bitmaps load on the first draw after start, once per instance; avatars fall back to a
		// default picture when their own bitmap is missing.
		if(!_inited){
			_inited = true;
			for(int i =0; i< _entries.length; i++){
				if(_entries[i]._type == TYPE_AVATAR){
					
					Bitmap bmp = BitmapManager.getInstance().getBitmapByPath(BitmapRes.getAvatarPath(_entries[i]._id, false), 
							ScaleType.KeepRatio, 0.2F);
					if(bmp == null){
						bmp = BitmapManager.getInstance().getBitmapByPath(BitmapRes.getDefaultAvatarPath(false), 
								ScaleType.KeepRatio, 0.2F);
					}
					_entries[i].initSprites(bmp);
				}else if(_entries[i]._type == TYPE_COIN){
					Bitmap bmp = BitmapManager.getInstance().getBitmapByPath("coins.png", ScaleType.KeepRatio, 0.4F);
					_entries[i].initSprites(bmp);
				}else if(_entries[i]._type == TYPE_XP){
					Bitmap bmp = BitmapManager.getInstance().getBitmapByPath("xp.png", ScaleType.KeepRatio, 0.4F);
					_entries[i].initSprites(bmp);
				}else if(_entries[i]._type == TYPE_HAPPINESS){
					Bitmap bmp = BitmapManager.getInstance().getBitmapByPath("happy.png", ScaleType.KeepRatio, 0.4F);
					_entries[i].initSprites(bmp);
				}else if(_entries[i]._type == TYPE_CRYSTAL){
					Bitmap bmp = BitmapManager.getInstance().getBitmapByPath("mojo.png", ScaleType.KeepRatio, 0.4F);
					_entries[i].initSprites(bmp);
				}else if(_entries[i]._type == TYPE_MATERIAL){
					Bitmap bmp = BitmapManager.getInstance().getBitmapByPath(BitmapRes.getMaterialPath(_entries[i]._id, false), 
							ScaleType.KeepRatio, 0.32F);
					_entries[i].initSprites(bmp);
				}
			}
		}
	}

	@Override
	public void update(float elapseTime) {
		
	}

	@Override
	public void draw(GL10 gl) {
		if (started()) {
			init();
			gl.glPushMatrix();
			boolean over = false;
			// Time accumulates per frame and is clamped, so the final frame draws at the full
			// offset before end() stops the animation.
			_time += _game.getLastSpanTime();
			if(_time > ANIMATION_TIME){
				_time = ANIMATION_TIME;
				over = true;
			}
			// The whole column moves 0.015 units per time unit, reaching 45 at the 3000 cap.
			gl.glTranslatef(0, 0.015F * _time, 0);
			float ty = 0;
			for(int i =0; i< _entries.length; i++){
				if(_entries[i]._num != 0){					
					// Each shown entry is offset by minus the icon heights of the shown entries
					// before it, so hidden zero entries leave no gaps.
					float tty = ty;
					ty -= _entries[i]._icon.getHeight();
					gl.glTranslatef(_x, _y + tty, 0);
					_entries[i]._icon.draw(gl);
					gl.glTranslatef(_entries[i]._icon.getWidth(), 
							_entries[i]._icon.getHeight() * 0.2F, 0);
					_entries[i]._bitmapTile.draw(gl);
					// Undoes both translations exactly, so the next entry starts from the column
					// origin.
					gl.glTranslatef(-_x - _entries[i]._icon.getWidth(), 
							-_y - tty - _entries[i]._icon.getHeight() * 0.2F, 0);
				}
			}
			if(over){
				end();
			}
			gl.glPopMatrix();
		}
	}
	
	
	@Override
	public void start(){
		_started = true;
		// Resetting the time lets a pooled instance replay from the beginning.
		_time = 0;  
		
		// Picks the sound from the message code the caller sets before start(); codes outside
		// these cases play no sound.
		switch (_msg) {
		  case 100:
			  MiracleCityActivity.playSound(Sounds.HarvestFarm);
			  break;
		  case 99:
			  MiracleCityActivity.playSound(Sounds.HarvestCoin);
	          break;
		  case 101:
			  MiracleCityActivity.playSound(Sounds.HarvestCoin);
			  break;
		  case 102:
			  MiracleCityActivity.playSound(Sounds.HarvestMaterial);
			  break;
		  case 103:
			  MiracleCityActivity.playSound(Sounds.HarvestCrystal);
		      break;
		  case 104:
			  MiracleCityActivity.playSound(Sounds.Sell);
			  break;
		  default:
			  break;
		}
	}

	@Override
	public void end() {
		_started = false;
	}
	
	
	
	class HarvestAnimationEntry {
		private Bitmap _icon;
		private BitmapTiles _bitmapTile;
		private int _type;
		private int _id;
		
		private int[] _digits;
		private int _digitCount;
		private int _num;


		/**
		 * Rebuilds the digits only when the count changes. The helper's return value is taken as
		 * the index where the digits begin at the array's end; they are moved to start at slot 1,
		 * leaving slot 0 for a sign tile. For example, -25 puts 2 and 5 in slots 1 and 2 and tile
		 * 10 in slot 0 (11 for a non-negative count), giving three tiles.
		 */
		public void setData(int count){
			
			if(_num != count){
				_num = count;
				boolean minus = false;
				if(count < 0){
					minus = true;
					count = -count;
				}
				
				int start = DigitUtil.intToDigits(count, _digits);
				_digitCount = _digits.length - start;
				System.arraycopy(_digits, start, _digits, 1, _digitCount);
				if(minus){
					_digits[0] = 10;
				}else{
					_digits[0] = 11;
				}
				_digitCount ++;
					
				// Before initSprites() no tiles exist yet, so the digits stay stored and
				// initSprites() applies them later.
				if(_bitmapTile != null){
					_bitmapTile.setTiles(_digits, _digitCount);
				}
			}
		}

		public void init(int type, int id){
			_type = type;
			_id = id;
			// Ten slots: one sign tile plus the digits.
			_digits = new int[10];
            _digitCount = 0;
            _num = 0;
		}
		
		public void initSprites(Bitmap bmp){
			_icon = bmp;
			// Each entry gets its own digit tiles cut from reward_num.png.
			_bitmapTile = new BitmapTiles("reward_num.png", 22, 26, 10, 0.4F);
			if(_num != 0){
				_bitmapTile.setTiles(_digits, _digitCount);
			}
		}
	}
}
