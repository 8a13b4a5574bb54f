/*
 * Abstract description of a placeable facility type: id, name, footprint size, required level,
 * image and animation ids, walkability, labor flag, the level at which it disappears, a discount
 * rate and a validity flag. Subclasses supply the base build price, the price type and the
 * discount category, and this class derives the discounted price from the stored discount.
 */
package com.melverio.game.mcity.model;

public abstract class FacilityConfig {

	public final static int PRICE_TYPE_NORMAL = 1;
	public final static int PRICE_TYPE_CRYSTAL = 2;

	/**
	 * Discount categories returned by getDiscountType, one per kind of facility.
	 */
	public final static int BUILDING_DISCOUNT = 1; //建筑物类打折
	public final static int FARMLAND_DISCOUNT = 2; //魔法田类打折
	public final static int DECOR_DISCOUNT = 3; //装饰物类打折
	
	public final static int LABOL_FLAG_NO_LABOR = 0;
	public final static int LABOL_FLAG_NORMAL_LABOR = 1;
	public final static int LABOL_FLAG_HALLOWEEN_LABOR = 2;
	

	private int _id;

	protected String _name;

	protected int _size;

	protected int _needLevel;

	protected int _extraType;

	protected int _imageId;

	protected int _animFlag;

	protected boolean _permitWalk;
	
	protected int _laborFlag;

	protected int _disappearLevel;

	private int _discount;

	private boolean _validate;

	protected FacilityConfig(int id, String name, int size, int needLevel,
			int extraType, int imageId, int animFlag, boolean permitWalk,
			int laborFlag, int disappearLevel, int discount, boolean validate) {
		_id = id;
		_name = name;
		_size = size;
		_needLevel = needLevel;
		_extraType = extraType;
		_imageId = imageId;
		_animFlag = animFlag;
		_permitWalk = permitWalk;
		_laborFlag = laborFlag;
		
		_disappearLevel = disappearLevel;
		_discount = discount;
		_validate = validate;
	}

	public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public int getSize() {
		return _size;
	}

	public int getNeedLevel() {
		return _needLevel;
	}

	public int getImageId() {
		return _imageId;
	}

	public int getAnimFlag() {
		return _animFlag;
	}

	public boolean getPermitWalk() {
		return _permitWalk;
	}

	public int getLaborFlag() {
		return _laborFlag;
	}

	public int getDisappearLevel() {
		return _disappearLevel;
	}

	public boolean getValidate() {
		return _validate;
	}

	/**
	 * The discount is in thousandths and the product is taken before dividing, with integer
	 * truncation: build coin 500 with discount 800 gives 500 * 800 / 1000 = 400, and discount 1000
	 * leaves the price unchanged.
	 */
	public int getDiscountBuildCoin() {
		return (getBuildCoin() * _discount / 1000);
	}
	
	public abstract int getBuildCoin();
	
	public abstract int getPriceType();	
	
	public abstract int getDiscountType();
}
