/*
 * Shows the castle upgrade panel through one shared instance. show builds the panel on first use
 * by inflating the castle layout into the activity's root view, then loadCastleinfo reads the
 * castle building, the condition info and mission config for its next level, the currency, the
 * materials and the user level to fill the texts and pick one of two upgrade buttons. The active
 * button appears only when a next level exists, any required mission is done, and coins, every
 * listed material and the user level all suffice. The close and upgrade clicks both end in hide,
 * which removes the view, recycles the layout bitmaps and clears the instance, so the next show
 * rebuilds everything.
 */
package com.melverio.game.mcity.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melverio.game.global.Sounds;
import com.melverio.game.layout.CastleLayout;
import com.melverio.game.mcity.R;
import com.melverio.game.mcity.model.Building;
import com.melverio.game.mcity.model.BuildingConditionInfo;
import com.melverio.game.mcity.model.BuildingConfig;
import com.melverio.game.mcity.model.BuildingsModel;
import com.melverio.game.mcity.model.CastleUpgradeConfig;
import com.melverio.game.mcity.model.ConfigsModel;
import com.melverio.game.mcity.model.Currency;
import com.melverio.game.mcity.model.CurrencyModel;
import com.melverio.game.mcity.model.Material;
import com.melverio.game.mcity.model.MaterialsModel;
import com.melverio.game.mcity.model.Mission;
import com.melverio.game.mcity.model.MissionsModel;
import com.melverio.game.mcity.model.UserModel;

public class CastleDialog {
	
	/**
	 * The live dialog; it is null whenever the panel is hidden, and static show, hide and
	 * isVisible all go through it.
	 */
	private static CastleDialog _this;
	private MiracleCityActivity _activity;	
	
	private CastleLayout _castleLayout;
	
	// 记录当前对应的君主图
	private Building _building;
	private BuildingConfig _castleConfig;
	private Mission _mission;
	
	// 君主信息对话框
	private View _dialog;
	private TextView _castleLevel, _castleMissionReq, _castleUserLevelReq,
			_castlecost, _upavail, _maxlevelDes;
	private RelativeLayout  _underDivider;
	// 君主升级按键（不可用/可用）;
	private ImageView _castlenot, _castlenormal;
	private View _costRow;
	
	private ImageView _woodIcon,_stoneIcon,_metalIcon,_missionIcon;
	private TextView _woodNums,_stoneNums,_metalNums;
	
	/**
	 * Inflates the layout first, because every findViewById below looks inside the view that this
	 * step adds to the activity.
	 */
	private CastleDialog(MiracleCityActivity activity){
		_activity = activity;
		
		_castleLayout=CastleLayout.getLayout();
		_castleLayout.fillUpInParent(_activity,_activity.getRootView(),_activity.getGameLayout());
		
		_dialog=_activity.findViewById(R.id.id_castle_info);
		// The empty listener makes the panel clickable, so taps inside it are consumed and do not
		// reach the views behind it.
		_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
			}
		});
		
		_castleLevel=(TextView)_dialog.findViewById(R.id.id_castle_name);
		_castleMissionReq=(TextView)_dialog.findViewById(R.id.id_castle_minlevel);
		_missionIcon=(ImageView)_dialog.findViewById(R.id.id_castle_iii);
		_castleUserLevelReq=(TextView)_dialog.findViewById(R.id.id_castle_minlevel2);
		_castlecost=(TextView)_dialog.findViewById(R.id.id_castle_cost);
		_upavail=(TextView)_dialog.findViewById(R.id.id_castle_upavail);
		_maxlevelDes=(TextView)_dialog.findViewById(R.id.id_castle_maxlevel_des);
		_underDivider=(RelativeLayout)_dialog.findViewById(R.id.id_castle_under_divider);
		
		_dialog.findViewById(R.id.id_castle_close).setOnClickListener(_listener);
		
		_castlenot=(ImageView)_dialog.findViewById(R.id.id_castle_button_not);
		
		_castlenormal=(ImageView)_dialog.findViewById(R.id.id_castle_button);
		_castlenormal.setOnClickListener(_listener);
		
		_costRow=_dialog.findViewById(R.id.id_castle_land_cost);
		
		_woodIcon=(ImageView)_dialog.findViewById(R.id.id_upgrade_wood_icon);
		_woodNums=(TextView)_dialog.findViewById(R.id.id_upgrade_wood_nums);
		
		_stoneIcon=(ImageView)_dialog.findViewById(R.id.id_upgrade_stone_icon);
		_stoneNums=(TextView)_dialog.findViewById(R.id.id_upgrade_stone_nums);
		
		_metalIcon=(ImageView)_dialog.findViewById(R.id.id_upgrade_metal_icon);
		_metalNums=(TextView)_dialog.findViewById(R.id.id_upgrade_metal_nums);
		
		// All three material rows start hidden; loadCastleinfo reveals only the ones that the next
		// level lists.
		_woodIcon.setVisibility(View.GONE);
		_woodNums.setVisibility(View.GONE);
		
		_stoneIcon.setVisibility(View.GONE);
		_stoneNums.setVisibility(View.GONE);
		
		_metalIcon.setVisibility(View.GONE);
		_metalNums.setVisibility(View.GONE);
	}
	
	/**
	 * Works against currentLevel + 1. For example, a castle at level 2 reads the condition info
	 * and mission config for level 3 and gets the title "III".
	 */
	private void loadCastleinfo(long sbid) {
		_building =BuildingsModel.getInstance().getCastle();
		if(_building!=null){
			int currentLevel =_building.getLevel();
			int nextlevel = currentLevel+1;
			_castleConfig = _building.getConfig();
			BuildingConditionInfo info = _castleConfig.getBuildingConditionInfo(nextlevel);
			
			// The mission config is keyed by the next level, and its mid selects the mission whose
			// chapter is shown as a requirement.
			CastleUpgradeConfig cc = ConfigsModel.getInstance().getCastleMissionConfig(nextlevel);
			if(cc!=null){
				int mid = cc.getMid();
				_mission = MissionsModel.getInstance().getMission(mid);
			}
			
			// Defaults to true so that a level with no mission has no mission gate; when a mission
			// exists, the user's castle-mission flag decides.
			boolean isComplete=true;
			if(_mission!=null){
				isComplete = UserModel.getInstance().getUser().getCastleMissionCompleted();
			}
			BuildingConditionInfo bci = _castleConfig.getBuildingConditionInfo(nextlevel);
			Material[] materials = null;
			if(bci!=null){
				materials =bci._needMaterials; 
			}
			
			boolean isEnoughMaterial =true;
			if(materials!=null){
				// Material mid 1, 2 and 3 drive the wood, stone and metal rows, and any other mid
				// is skipped. Example: the level needs 50 wood and the player owns 30, so
				// isEnoughMaterial becomes false and 50 is drawn in the shortfall color.
				for(int i=0;i<materials.length;i++){
					Material m=materials[i];
					if(m.getMid()==1){
						_woodIcon.setVisibility(View.VISIBLE);
						_woodNums.setVisibility(View.VISIBLE);
						_woodNums.setText(String.valueOf(m.getCount()));
						if(MaterialsModel.getInstance().getMaterial(1).getCount()<m.getCount()){
							isEnoughMaterial=false;
							_woodNums.setTextColor(0xffad0202);
						}
					}else if(m.getMid()==2){
						_stoneIcon.setVisibility(View.VISIBLE);
						_stoneNums.setVisibility(View.VISIBLE);
						_stoneNums.setText(String.valueOf(m.getCount()));
						if(MaterialsModel.getInstance().getMaterial(2).getCount()<m.getCount()){
							isEnoughMaterial=false;
							_stoneNums.setTextColor(0xffad0202);
						}
					} else if(m.getMid()==3){
						_metalIcon.setVisibility(View.VISIBLE);
						_metalNums.setVisibility(View.VISIBLE);
						_metalNums.setText(String.valueOf(m.getCount()));
						if(MaterialsModel.getInstance().getMaterial(3).getCount()<m.getCount()){
							isEnoughMaterial=false;
							_metalNums.setTextColor(0xffad0202);
						}
					}
				}
			}
			
			Currency currency = CurrencyModel.getInstance().getCurrency();
			// Every gate must pass for the active button: condition info present, mission
			// complete, coins at least upgradeCoin, all materials enough, and user level at least
			// the config's need level.
			if (info != null && isComplete && (currency.getCoin() >= info.upgradeCoin)&&isEnoughMaterial&&UserModel.getInstance().getUser().getLevel()>=cc.getNeedLevel()) {
				_castlenot.setVisibility(View.GONE);
				_castlenormal.setVisibility(View.VISIBLE);
			} else {
				_castlenot.setVisibility(View.VISIBLE);
				_castlenormal.setVisibility(View.GONE);
			}
			
			if (info == null) {
				_upavail.setVisibility(View.GONE);
				_maxlevelDes.setVisibility(View.VISIBLE);				
				_underDivider.setVisibility(View.GONE);
				_castleLevel.setText(_activity.getString(R.string.castle,intToRoman(nextlevel)));
				_castlenot.setVisibility(View.VISIBLE);
				_castlenormal.setVisibility(View.GONE);
			} else {
				_upavail.setVisibility(View.VISIBLE);
				_maxlevelDes.setVisibility(View.GONE);
				_underDivider.setVisibility(View.VISIBLE);
				_castlecost.setText(String.valueOf(info.upgradeCoin));
				// Draws the coin cost in the shortfall color when the player holds fewer coins
				// than upgradeCoin.
				if (currency.getCoin() < info.upgradeCoin) {
					_castlecost.setTextColor(0xffad0202);
				}
				_castleLevel.setText(_activity.getString(R.string.castle,intToRoman(nextlevel)));

				if (_mission != null) {
					if(!UserModel.getInstance().getUser().getCastleMissionCompleted()){
						_castleMissionReq.setTextColor(0xffad0202);
					}
					_castleMissionReq.setText(_activity.getString(R.string.chapter,_mission.getChapter()));
				} else {	
					// With no mission row, the user-level line takes its place. At level 0 it uses
					// _costRow's top margin; at any other level it uses _missionIcon's left margin.
					if(currentLevel==0){	
						// adjust margin;
						((RelativeLayout.LayoutParams)_castleUserLevelReq.getLayoutParams()).height= RelativeLayout.LayoutParams.WRAP_CONTENT;
						((RelativeLayout.LayoutParams)_castleUserLevelReq.getLayoutParams()).topMargin= ((RelativeLayout.LayoutParams)_costRow.getLayoutParams()).topMargin;
					}else{
						((RelativeLayout.LayoutParams)_castleUserLevelReq.getLayoutParams()).leftMargin= ((RelativeLayout.LayoutParams)_missionIcon.getLayoutParams()).leftMargin;
					}
					
					// With no mission, the chapter text and its icon are both hidden so that only
					// the user-level requirement remains.
					_castleMissionReq.setVisibility(View.GONE);
					_missionIcon.setVisibility(View.GONE);
				}

				_castleUserLevelReq.setText(_activity.getString(R.string.level,cc.getNeedLevel()));
				// Marks the level requirement in the shortfall color when the user's level is
				// below the config's need level.
				if (UserModel.getInstance().getUser().getLevel() < cc.getNeedLevel()) {
					_castleUserLevelReq.setTextColor(0xffad0202);
				}
				
			}
		}		
	}

	/**
	 * Reuses an existing instance, but every call reloads the data so the panel reflects the
	 * current currency, materials and level.
	 */
	public static void show(MiracleCityActivity activity, long sbid) {
		if (_this == null) {
			_this = new CastleDialog(activity);
		}
		_this.loadCastleinfo(sbid);
	}

	/**
	 * Removes the panel from the root view and recycles the layout's bitmaps. Clearing _this makes
	 * the next show inflate a fresh layout.
	 */
	public static void hide() {
		if (_this != null) {
			_this._activity.getRootView().removeView(_this._dialog);
			_this._castleLayout.getBitmapRes().recycleAll();
			_this = null;
		}
	}
	
	/**
	 * The array index equals the number, and index 0 holds an empty string, so the table covers 1
	 * through 20.
	 */
	private static final String[] ROMAN_VALUES = {"","I","II","III","IV","V","VI","VII","VIII","IX","X","XI","XII","XIII","XIV","XV","XVI","XVII","XVIII","XIX","XX"};
	
	/**
	 * Returns the numeral for 1 to 20 and an empty string for anything else. For example, 4 gives
	 * "IV", while 0 and 21 both give "".
	 */
	public String intToRoman(int number) {
		return  number>=1&&number<ROMAN_VALUES.length?ROMAN_VALUES[number]:"";
	}

	/**
	 * Shared by the close and active-upgrade buttons. On upgrade, the activity's handler is given
	 * to the building before upgrade() runs, and then the panel closes.
	 */
	private View.OnClickListener _listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.id_castle_close){
				MiracleCityActivity.playSound(Sounds.Close);
				hide();
			} else if(v.getId()==R.id.id_castle_button) {
				if (_building != null) {
					MiracleCityActivity.playSound(Sounds.Normal);
					_building.setHandler(_activity.getHandler());
					_building.upgrade();
					hide();
				}
			}
		}

	};

	/**
	 * True only while an instance exists and its root view is VISIBLE.
	 */
	public static boolean isVisible() {
		return _this != null && _this._dialog.getVisibility()==View.VISIBLE;
	}
}
