/*
 * Static definition of one building type, adding to FacilityConfig a type code, price type,
 * happiness and two per-level tables. Condition infos give the cost of reaching each level, and
 * level infos give what each level produces; both are searched linearly by their level field. The
 * build coin price is the cost in the level 1 condition entry.
 */
package com.melverio.game.mcity.model;

import java.util.List;

public class BuildingConfig extends FacilityConfig{

	/**
	 * Values returned by getType; in Building a TYPE_CASTLE upgrade also raises the level and
	 * resizes the map.
	 */
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_MANUFACTURER = 2;
	public static final int TYPE_CASTLE = 3;
	public static final int TYPE_MIRACLE_COIN = 4;
	public static final int TYPE_MIRACLE_EXP = 5;
	public static final int TYPE_MIRACLE_MOJO = 6;
	public static final int TYPE_MIRACLE_SPEEDUP = 7;
	public static final int TYPE_ONE_KEY_HAVEST = 8;
	
	private int _type;
	private int _priceType;
	private int _happiness;
	
	private List<BuildingConditionInfo> _conditionInfos;
	
	private List<BuildingLevelInfo> _levelInfos;
	
	protected BuildingConfig(int bid, String name, int size, int needLevel, int extraType, int imageId, int animFlag, boolean permitWalk, int laborFlag, int disappearLevel, int discount, boolean validate, 
			int type, int happiness, int priceType, List<BuildingConditionInfo> conditionInfos, List<BuildingLevelInfo> levelInfos) {
		super(bid, name, size, needLevel, extraType, imageId, animFlag, permitWalk, laborFlag, disappearLevel, discount, validate);
		_type = type;
		_happiness = happiness;
		_conditionInfos = conditionInfos;
		_levelInfos = levelInfos;
		_priceType = priceType;
	}

	/**
	 * Null when the table is absent or no entry has that level.
	 */
	public BuildingLevelInfo getBuildingLevelInfo(int currentLevel) {
		if (_levelInfos != null) {
			final int size = _levelInfos.size();
			for(int i = 0; i < size; ++i) {
				final BuildingLevelInfo info = _levelInfos.get(i);
				if (info.level == currentLevel) {
					return info;
				}
			}
			return null;
		}
		
		return null;
	}

	
	/**
	 * Returns the first entry whose level matches, or null.
	 */
	public BuildingConditionInfo getBuildingConditionInfo(int currentLevel){
		int size = _conditionInfos.size();
		BuildingConditionInfo info = null;
		for(int i = 0; i < size; i++){
			info = _conditionInfos.get(i);
			if (info.level == currentLevel){
				return info;
			}
		}
		return null;
		
	}
	
	
	
	public int getType(){
		return _type;
	}
	
	@Override
	public int getPriceType() {
		return _priceType;
	}
	
	public int getHappiness(){
		return _happiness;
	}
	
	@Override
	public int getDiscountType() {
		return BUILDING_DISCOUNT;
	}

	@Override
	public int getBuildCoin() {
		return getBuildingConditionInfo(1).upgradeCoin;
	}
	
	/**
	 * Counts condition entries, so it equals the top level only when the levels run from 1 to n
	 * without gaps.
	 */
	public int getMaxLevel() {
		return _conditionInfos.size();
	}

}
