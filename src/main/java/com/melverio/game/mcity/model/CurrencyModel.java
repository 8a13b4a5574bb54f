/*
 * Singleton owning the user's one Currency, created eagerly when the class loads; loadCurrency
 * fills it from a server reply whose first element is an error code and reports nonzero codes to
 * ErrorHandler.
 */
package com.melverio.game.mcity.model;

import com.melverio.game.util.Utils;

public class CurrencyModel {

	private static CurrencyModel _instance = new CurrencyModel();

	private Currency _currency;

	public static CurrencyModel getInstance() {
		return _instance;
	}

	private CurrencyModel() {
	}

	/**
	 * Returns null until the first successful loadCurrency call.
	 */
	public Currency getCurrency() {
		return _currency;
	}

	/**
	 * data is [0, coin, gold].
	 */
	protected boolean loadCurrency(Object[] data) {
		if (data == null) {
			return false;
		}
		int errorCode = (Integer) data[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError("loadCurrencyInfo", errorCode);
			return false;
		}
		long coin = Utils.parseLong(data[1]);
		long gold = Utils.parseLong(data[2]);
		// Updating the existing object in place keeps references already handed out by getCurrency
		// current.
		if (_currency == null) {
			_currency = new Currency(coin, gold);
		} else {
			_currency.setCoin(coin);
			_currency.setGold(gold);
		}
		return true;
	}
}
