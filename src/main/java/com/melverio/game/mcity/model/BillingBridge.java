/*
 * Connects in-app purchases to the game server's Security.php endpoint through asynchronous
 * RequestController calls. getVerifyNonce registers one observer and asks the server for a nonce,
 * and verifyPurchase sends the store signature and signed data. Replies arrive in
 * requestControllerDidReceiveResponse, are unwrapped unless batched, and are dispatched by the
 * function name held in task argument 5. A successful verification confirms the purchase with
 * PurchaseManager and reports both an analytics event and an AppsFlyer purchase event.
 */
package com.melverio.game.mcity.model;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.melverio.framework.billing.PurchaseManager;
import com.melverio.game.mcity.ui.MiracleCityApplication;
import com.melverio.game.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingBridge implements RequestControllerObserver{
	
	private static BillingBridge _instance;
	
	private Context _context;

	private NonceObserver _nonceObserver;
	
	public static interface NonceObserver {
		public void onNonceGot(long nonce);
	}
	
	/**
	 * Lazy singleton: only the first caller's context is used, and only its application context is
	 * kept.
	 */
	public static BillingBridge getInstance(Context ctx) {
		if (_instance == null) {
			synchronized(BillingBridge.class) {
				if (_instance == null) {
					_instance = new BillingBridge(ctx);
				}
			}
		}
		return _instance;
	}
	
	private BillingBridge(Context ctx) {
		_context = ctx.getApplicationContext();
	}
	
	/**
	 * Only one observer is kept; a second call before the reply replaces the first, which then
	 * never hears back.
	 */
	public void getVerifyNonce(NonceObserver observer) {
		_nonceObserver = observer;
		RequestController.getInstance().sendCommendAsync(this, "Security.php", "getVerifyNonce", null);
	}
	
	/**
	 * The reply to removeNonce matches no branch in unwrapResult, so it has no effect.
	 */
	public void removeNonce(final long nonce) {
		RequestController.getInstance().sendCommendAsync(this, "Security.php", "removeNonce", new Object[] {nonce});
	}

	public void verifyPurchase(String signature, String signedData) {
		RequestController.getInstance().sendCommendAsync(this, "Security.php", "verifyPurchaseNew", new Object[] {signature, signedData});		
	}
	

	@Override
	public void requestControllerDidFail(RequestTask task, Exception ex) {
		// Argument 5 of a Command.sendCommand task holds the remote function name. A failed nonce
		// request drops the observer, so it is never called later.
		if (task.command.equals("Command.sendCommand")) {
			int funcArguId = 5;
			String function = (String)task.arguments[funcArguId];
			if (function.equals("getVerifyNonce")) {
				synchronized (this) {
					_nonceObserver = null;
				}
			} else if (function.equals("verifyPurchaseNew")) {
			}
		}
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task,
			Object[] result, boolean batchFlag) {
		if (task.command.equals("Command.sendCommand")) {
			String function = (String)task.arguments[5];
			
			if (batchFlag) {
				unwrapResult(task, result);
			} else {
				Object[] objs = ResultUnwrapper.getDataFromResult(function, result);
				unwrapResult(task, objs);
			}
		}
	}
	
	/**
	 * Dispatches on the function name; replies to any other function pass through without effect.
	 */
	private void unwrapResult(RequestTask task, Object[] objs) {
		String function = (String)task.arguments[5];
		if (function.equals("getVerifyNonce")) {
			if (objs == null){
				return;
			}
			int errorCode = (Integer)objs[0];
			if (errorCode == 0) {
				// success
				long first = Utils.parseLong(objs[1]);
				long second = Utils.parseLong(objs[2]);
				// The nonce given to the observer is the product of the two values the server
				// returns, e.g. 3 and 7 give 21.
				final long verifyNonce = first * second;
				synchronized (this) {
					if (_nonceObserver != null) {
						_nonceObserver.onNonceGot(verifyNonce);
					}
				}
			}
		} else if (function.equals("verifyPurchaseNew")) {
			if (objs == null){
				return;
			}
			int errorCode = (Integer)objs[0];
			if (errorCode == 0) {
				// Reply layout read here: [code, sku id, order id, unused, crystal count].
				final String sid = (String)objs[1];
				final String orderId = (String)objs[2];
				final int crystal = Utils.parseInt(objs[4]);
				
				confirm(sid, orderId);
				

				String ref = PreferencesStore.getReferrerString();
				StringBuilder sb = new StringBuilder();
				
				// Labels the event as source/medium from the stored referrer, e.g.
				// "utm_source=a&utm_medium=b&x" with 50 crystals gives "a/b, Crystal: 50". A
				// referrer without that pattern, including the trailing &, is used whole.
				Matcher matcher = REF_PATTERN.matcher(ref);
				if (matcher.find()) {
					sb.append(matcher.group(1));
					sb.append("/");
					sb.append(matcher.group(2));
				} else {
					sb.append(ref);
				}
				sb.append(", Crystal: ");
				sb.append(crystal);
				MiracleCityApplication.tracker.trackEvent("crystal shop", "buy", sb.toString(), crystal);

				// Revenue reported to AppsFlyer comes from this fixed sku table, and an unknown
				// sku reports 0.
				float price = 0;
				if (sid.equals("newcrystal1")) {
					price = 2.99F;
				} else if (sid.equals("newcrystal2")) {
					price = 4.99F;
				} else if (sid.equals("newcrystal3")) {
					price = 9.99F;
				} else if (sid.equals("newcrystal4")) {
					price = 14.99F;
				} else if (sid.equals("newcrystal5")) {
					price = 19.99F;
				} else if (sid.equals("newcrystal6")) {
					price = 29.99F;
				}

				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("af_revenue",
						String.valueOf(price));
				eventValue.put("af_content_type", "default");
				eventValue.put("af_content_id", sid);
				eventValue.put("af_currency", "USD");
				AppsFlyerLib.getInstance().trackEvent(_context,
						"af_purchase", eventValue);
			}
		}
	}
	
	private static final Pattern REF_PATTERN = Pattern.compile(".*?utm_source=(.+?)&utm_medium=(.+?)&.*?");
	
	private static void confirm(String sid, String orderId) {
		PurchaseManager.instance().confirmPurchaseOnline(sid, orderId);
	}

}
