/*
 * Config for a manufacturer building that passes every argument unchanged to BuildingConfig and
 * adds no state, so only its class sets it apart from other building configs.
 */
package com.melverio.game.mcity.model;

import java.util.List;

public class ManufacturerConfig extends BuildingConfig {

	protected ManufacturerConfig(int bid, String name, int size, int needLevel, int extraType, int imageId, int animFlag, boolean permitWalk, int laborFlag, int disappearLevel, int discount, boolean validate,
			int type, int happiness, int priceType, List<BuildingConditionInfo> conditionInfos, List<BuildingLevelInfo> levelInfos) {
		super(bid, name, size, needLevel, extraType, imageId, animFlag, permitWalk, laborFlag, disappearLevel, discount, validate,
				type, happiness, priceType, conditionInfos, levelInfos);
	}
}
