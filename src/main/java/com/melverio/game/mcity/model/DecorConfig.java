/*
 * Config for a decoration: a FacilityConfig with the needed level fixed at 0, plus a build price
 * in coins and a price type, whose discount type is always DECOR_DISCOUNT.
 */
package com.melverio.game.mcity.model;

public class DecorConfig extends FacilityConfig {

	private int _buildCoin;

	private int _priceType;

	protected DecorConfig(int did, String name, int size, int extraType, int imageId, int animFlag, boolean permitWalk,
			int laborFlag, int disappearLevel, int discount, boolean validate, int buildCoin, int priceType) {
		super(did, name, size, 0, extraType, imageId, animFlag, permitWalk, laborFlag, disappearLevel, discount, validate);
		_buildCoin = buildCoin;
		_priceType = priceType;
	}

	@Override
	public int getBuildCoin() {
		return _buildCoin;
	}

	@Override
	public int getPriceType() {
		return _priceType;
	}

	@Override
	public int getDiscountType() {
		return DECOR_DISCOUNT;
	}
}
