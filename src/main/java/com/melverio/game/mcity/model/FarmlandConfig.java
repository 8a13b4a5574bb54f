/*
 * Config for farmland types: the required level is always passed to the parent as 0, the discount
 * category is always FARMLAND_DISCOUNT, and it adds a build price, experience granted on creation
 * and a farmland type.
 */
package com.melverio.game.mcity.model;

public class FarmlandConfig extends FacilityConfig {
	public final static int TYPE_NORMAL = 1;
	public final static int TYPE_MAGIC = 2;
	
	private int _buildCoin;

	private int _createExp;
	
	private int _type;

	protected FarmlandConfig(int lid, String name, int size, int extraType, int imageId, 
			int animFlag, boolean permitWalk, int laborFlag, int disappearLevel, int discount, boolean validate, int buildCoin, int createExp, int type) {
		
		super(lid, name, size, 0, extraType, imageId, animFlag, 
				permitWalk, laborFlag, disappearLevel, discount, validate);
		
		_buildCoin = buildCoin;
		_createExp = createExp;
		_type = type;
	}

	@Override
	public int getBuildCoin() {
		return _buildCoin;
	}
	
	@Override
	public int getDiscountType() {
		return FARMLAND_DISCOUNT;
	}

	/**
	 * The farmland type doubles as the price type; TYPE_NORMAL 1 and TYPE_MAGIC 2 have the same
	 * values as PRICE_TYPE_NORMAL and PRICE_TYPE_CRYSTAL.
	 */
	@Override
	public int getPriceType() {
		return _type;
	}
	
	public int getCreateExp() {
		return _createExp;
	}

	public int getType() {
		return _type;
	}
}
