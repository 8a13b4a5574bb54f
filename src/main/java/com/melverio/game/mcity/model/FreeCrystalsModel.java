/*
 * Singleton model that loads free-crystal offers from the server, remembers which download offers
 * the user clicked and claims the reward once the advertised package is installed. Clicked offers
 * are kept as a list and as a comma-separated "cid#package" string persisted in the "fr"
 * preferences file. Each list response rebuilds the offers, reloads that string, and sends a claim
 * request for every tracked package now installed. Responses arrive through the request controller
 * callbacks and are routed by the function name in task.arguments[5]. Shared lists are changed
 * only between lock() and unlock().
 */
package com.melverio.game.mcity.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.melverio.game.global.GlobalSession;
import com.melverio.game.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FreeCrystalsModel extends BaseModel {

	protected static final String DOWNLOAD_PACKAGES_KEY = "download";
	
	protected static final String FREE_CRYSTALS_FILE_NAME = "fr";
	
	private ArrayList<FreeCrystalsData> _freeCrystalsDatas;

	private String _downloadingPackages = null;
	private ArrayList<DownloadingFreeCrystals> _downloadingFreeCrystals = null;
	private RequestController _requestController;

	/**
	 * Private constructor; the single instance is created by the holder class when getInstance is
	 * first called.
	 */
	private FreeCrystalsModel() {
		 _requestController = RequestController.getInstance();
	}

	public static FreeCrystalsModel getInstance() {
		return FreeCrystalsModelHolder.INSTANCE;
	}

	public void loadFreeCrystalsList() {
		_requestController.sendCommendAsync(this, "FreeCrystal.php", "loadFreeCrystalListNew", null);
	}
	
	/**
	 * The request carries the cid with an md5 of the cid plus a fixed suffix; the success handler
	 * reads the cid back from task.arguments[6].
	 */
	public void getFreeCrystals(int cid) {
		StringBuilder sb = new StringBuilder();
		sb.append(cid).append("skajfao");
		String verify = Utils.md5(sb.toString());
		_requestController.sendCommendAsync(this, "FreeCrystal.php", "getFreeCrystal", new Object[] {cid, verify});
	}

	/**
	 * A second click on an offer already tracked is ignored; the early return still unlocks
	 * through finally.
	 */
	public void onDownloadClicked(FreeCrystalsData freeCrystalsData) {
		lock();
		try {
			if (_downloadingFreeCrystals == null) {
				_downloadingFreeCrystals = new ArrayList<DownloadingFreeCrystals>();
			}
			int size = _downloadingFreeCrystals.size();
			for (int i = 0; i < size; i++) {
				if (_downloadingFreeCrystals.get(i).cid == freeCrystalsData.cid) {
					return;
				}
			}

			DownloadingFreeCrystals data = new DownloadingFreeCrystals(
					freeCrystalsData.cid, freeCrystalsData.packageName);
			_downloadingFreeCrystals.add(data);
			saveDownloadingFreeCrystals(data);
		} finally {
			unlock();
		}
	}

	public List<FreeCrystalsData> getFreeCrystalsDatas() {
		return _freeCrystalsDatas;
	}

	/**
	 * Linear search by cid, giving null when the list is not loaded or has no match.
	 */
	private FreeCrystalsData getFreeCrystalsData(int cid) {
		if (_freeCrystalsDatas != null) {
			for (int i = 0; i < _freeCrystalsDatas.size(); i++) {
				FreeCrystalsData data = _freeCrystalsDatas.get(i);
				if (data.cid == cid) {
					return data;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	@Override
	public void requestControllerDidFail(RequestTask task, Exception exception) {
		String function = (String)task.arguments[5];
		if(function.equals("loadFreeCrystalListNew")){
			
		}else if(function.equals("getFreeCrystal")){
			
		}
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task,
			Object[] result, boolean isBatch) {
		// Batch results are passed on unchanged, while a single response is first reduced to its
		// data part by ResultUnwrapper.
		String function = (String)task.arguments[5];
		if(isBatch){
			unwrapResult(task, result);
		}else{
			Object[] objs = ResultUnwrapper.getDataFromResult(function, result);
			unwrapResult(task, objs);
		}
		
	}

	private void unwrapResult(RequestTask task,
			Object[] objs) {
		String function = (String)task.arguments[5];
		// A list response replaces the whole offer list.
		if(function.equals("loadFreeCrystalListNew")){
			if(objs!=null){
				lock();
				try {
					if (_freeCrystalsDatas == null) {
						_freeCrystalsDatas = new ArrayList<FreeCrystalsData>();
					} else {
						_freeCrystalsDatas.clear();
					}
					for (int i = 0; i < objs.length; i++) {
						// Each entry is an array in the order cid, icon, package, description,
						// action, crystal, link; action must already be an Integer, while cid and
						// crystal go through Utils.parseInt.
						Object[] obj = (Object[])objs[i];
						int cid = Utils.parseInt(obj[0]);
						String iconUrl = (String)obj[1];
						String packageName = (String)obj[2];
						packageName = packageName.trim();
						String desc = (String)obj[3];
						int action = (Integer)obj[4];
						int crystal = Utils.parseInt(obj[5]);
						String link = (String)obj[6];
						// Download offers whose package is already installed are left out of the
						// list.
						if(action == FreeCrystalsData.ACTION_DOWNLOAD
								&& isInstalledPackage(packageName)) {
							//the package is installed.
						}else{
							FreeCrystalsData freeCrystalsData = new FreeCrystalsData(
									cid, iconUrl, packageName, desc,
									action, crystal, link);
							_freeCrystalsDatas.add(freeCrystalsData);
						}
					}
					// The persisted string is read from preferences only when not yet in memory,
					// and only if an application context exists.
					if (_downloadingPackages == null) {
						Context context = GlobalSession.getApplicationContext();
						if (context != null) {
							SharedPreferences settings = context.getSharedPreferences(FREE_CRYSTALS_FILE_NAME, Context.MODE_PRIVATE);
							_downloadingPackages = settings.getString(DOWNLOAD_PACKAGES_KEY, null);
						}
					}
					
					if (_downloadingPackages != null) {
						if(_downloadingFreeCrystals == null) {
							_downloadingFreeCrystals = new ArrayList<DownloadingFreeCrystals>();
						} else {
							_downloadingFreeCrystals.clear();
						}
						// For "12#a,15#b" this yields entries 12/a and 15/b; an entry without
						// exactly two parts is skipped, and an unparsable cid stays -1.
						String[] datas = _downloadingPackages.split(Character.toString(','));
						for (int i = 0; i< datas.length;i++) {
							String[] data = datas[i].split("#");
							if(data.length == 2) {
								int cid = -1;
								try{
									cid = Integer.parseInt(data[0]);
								} catch(Exception e) {
								}
								String packageName = data[1];
								// An installed package triggers a claim and stays tracked until
								// the claim succeeds; an uninstalled one stays tracked only while
								// its offer is still listed, and any other entry is dropped.
								if (cid >= 0 && isInstalledPackage(packageName)) {
										getFreeCrystals(cid);
										DownloadingFreeCrystals downloading = new DownloadingFreeCrystals(cid, packageName);
										_downloadingFreeCrystals.add(downloading);
								} else if (getFreeCrystalsData(cid) != null) {
									DownloadingFreeCrystals downloading = new DownloadingFreeCrystals(cid, packageName);
									_downloadingFreeCrystals.add(downloading);
								}
							}
						}
						// Rewrites the persisted string from the filtered list, storing null if
						// nothing remains.
						saveDownloadingFreeCrystals();
					}
					
					// Message 502 is sent at most once per 24 hours (86,400,000 ms), and only when
					// offers exist and the user is not registered.
					if (_freeCrystalsDatas.size() > 0 && !UserModel.getInstance().getIsRegister()) {
						long lastTime = PreferencesStore.getFreeCrystalsTipStamp();
						long nowTime = System.currentTimeMillis();
						if (nowTime - lastTime >= 24 * 3600000) {
							PreferencesStore.saveFreeCrystalsTipStamp(nowTime);
							MessageSender.getInstance().sendEmptyMessage(502);
						}
					}
				}finally{
					unlock();
				}
			}
		}else if(function.equals("getFreeCrystal")){
			if(objs!=null){
				// objs[0] is the error code, 0 meaning success, and objs[1] is the crystal amount
				// granted.
				int errorCode = (Integer)objs[0];
				if(errorCode == 0){
					int deltaCrystal = Utils.parseInt(objs[1]);
					int cid = (Integer)task.arguments[6];
					
					lock();
					try {
						int size = _freeCrystalsDatas.size();
						for (int i = 0; i < size; i++) {
							FreeCrystalsData tmpFreeCrystalsData = _freeCrystalsDatas
									.get(i);
							// The claimed offer leaves both the offer list and the tracked
							// downloads, and the persisted string is rewritten.
							if (tmpFreeCrystalsData.cid == cid) {
								_freeCrystalsDatas.remove(i);
								break;
							}
						}
						if (_downloadingFreeCrystals != null) {
							size = _downloadingFreeCrystals.size();
							for (int i = 0; i < size; i++) {
								DownloadingFreeCrystals data = _downloadingFreeCrystals
										.get(i);
								if (data.cid == cid) {
									_downloadingFreeCrystals.remove(i);
									saveDownloadingFreeCrystals();
									break;
								}
							}
						}
					}finally{
						unlock();
					}
					
					// Message 124 carries the granted crystals in arg1 and is sent after the lock
					// is released.
					Message msg = Message.obtain();
					msg.what = 124;
					msg.arg1 = deltaCrystal;
					MessageSender.getInstance().sendMessage(msg);
				}else{
					ErrorHandler.getInstance().onError(function, errorCode);
				}
			}
		}
		
	}

	private boolean isInstalledPackage(String packageName) {
		Context context = GlobalSession.getApplicationContext();
		return Utils.isInstalledPackage(context, packageName);
	}

	/**
	 * Rebuilds the string from the whole tracked list; an empty or missing list stores null under
	 * the key.
	 */
	private void saveDownloadingFreeCrystals() {
		if (_downloadingFreeCrystals != null && _downloadingFreeCrystals.size() > 0) {
			StringBuilder sb = new StringBuilder();
			int size = _downloadingFreeCrystals.size();
			for (int i = 0; i < size; i++) {
				DownloadingFreeCrystals data = _downloadingFreeCrystals.get(i);
				if (i != 0) {
					sb.append(",");
				}
				sb.append(data.cid).append("#").append(data.packageName);
			}
			_downloadingPackages = sb.toString();
			PreferencesStore.savePreference(FREE_CRYSTALS_FILE_NAME, DOWNLOAD_PACKAGES_KEY, _downloadingPackages);
		} else {
			_downloadingPackages = null;
			PreferencesStore.savePreference(FREE_CRYSTALS_FILE_NAME, DOWNLOAD_PACKAGES_KEY, null);
		}
	}

	/**
	 * Appends one entry without rebuilding: "12#a" plus cid 15 with package b becomes "12#a,15#b".
	 */
	private void saveDownloadingFreeCrystals(DownloadingFreeCrystals data) {
		StringBuilder sb = new StringBuilder();
		if (_downloadingPackages != null) {
			sb.append(_downloadingPackages).append(",");
		}
		sb.append(data.cid).append("#").append(data.packageName);
		_downloadingPackages = sb.toString();
		PreferencesStore.savePreference(FREE_CRYSTALS_FILE_NAME, DOWNLOAD_PACKAGES_KEY, _downloadingPackages);
	}

	private static class FreeCrystalsModelHolder {
		public static final FreeCrystalsModel INSTANCE = new FreeCrystalsModel();
	}

	/**
	 * One clicked download offer still waiting for its reward.
	 */
	private class DownloadingFreeCrystals {
		int cid;
		String packageName;

		DownloadingFreeCrystals(int cid, String packageName) {
			this.cid = cid;
			this.packageName = packageName;
		}
	}
}
