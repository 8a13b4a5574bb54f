/*
 * Models one placed building through its timed phases of construction, upgrade, production,
 * storage and idle. Time left is stored as a duration counted from _loadTime, so every time query
 * compares the wall clock with that start point instead of running a timer. upgrade and
 * checkBuildingStatus send asynchronous Building.php requests and mark the building as submitting
 * or checking. The reply handlers restore that state, apply the status and duration sent by the
 * server, deduct materials and post a Handler message for the UI. Castle upgrades also resize map
 * 1 under the MapsModel lock and reset the castle mission.
 */
package com.melverio.game.mcity.model;

import android.os.Bundle;
import android.os.Handler;

import com.melverio.game.util.Utils;

public class Building extends Facility implements RequestControllerObserver{	
	
	/**
	 * Values of _buildingStatus, also the status codes the server sends back.
	 */
	public static final int STATUS_IS_BUILDING = 0;
	public static final int STATUS_IS_UPGRADING = 1;
	public static final int STATUS_IS_PRODUCING = 2;
	public static final int STATUS_IS_IN_WAREHOUSE = 3;
	public static final int STATUS_IS_IDLE = 4;
	
	/**
	 * Values of _help.
	 */
	public static final int BUILDING_NOT_HELPED = 0;
	public static final int BUILDING_HELPED = 1;
	public static final int CANNOT_HELP = 2;
	
	public static final int BUILDING_NEED_HELP = 0;
	
	protected int _level;

	protected BuildingConfig _config;
	
	/**
	 * Wall-clock millis at which _remainDuration was last set; the countdown is measured from
	 * here.
	 */
	protected long _loadTime;
	
	protected int _buildingStatus;
	
	/**
	 * Milliseconds left as of _loadTime, not as of now; getRemainDuration gives the current value.
	 */
	protected long _remainDuration;
	
	/**
	 * Length of one production cycle in millis, set only when the server reports the producing
	 * status.
	 */
	protected long _produceDuration;

	private int _help;
	
	private int _helpUid;
	
	private String _helpUname;

	private Handler _handler;
	
	private int _direction;
		
	/**
	 * Stops a second checkBuildingState from being sent while one is pending; cleared on success
	 * or failure.
	 */
	private boolean _isChecking = false;

	/**
	 * Used for a building that already has an sbid, starting its countdown now from the remaining
	 * time the server gave.
	 */
	protected Building(long sbid, int bid, int wid, int level, int direction, BuildingConfig config, int buildingStatus, long remainDuration) {
		super(sbid, bid, wid, config._name, config._size, config._extraType, config._imageId, config._animFlag, config._permitWalk, config._laborFlag);
		
		_level = level;
		_direction = direction;
		_config = config;
		_loadTime = System.currentTimeMillis();
		_buildingStatus = buildingStatus;
		_remainDuration = remainDuration;
		_type = TYPE_BUILDING;		
	}
	
	
	/**
	 * Used for a building placed at logical coordinates with no server id yet; timing fields stay
	 * zero until setSid starts construction.
	 */
	protected Building(int bid, int mapType, int logicX, int logicY, int level, int direction, BuildingConfig config) {
		super(bid, mapType, logicX, logicY, config._name, config._size, config._extraType, config._imageId, config._animFlag, config._permitWalk, config._laborFlag);
		_level = level;
		_direction = direction;
		_config = config;
		_type = TYPE_BUILDING;
	}
	
	
	public void setDirection(int direction) {
		_direction = direction;
	}
	
	public int getLevel(){
		return _level;
	}
	
	public int getDirection(){
		return _direction;
	}
	
	public BuildingConfig getConfig(){
		return _config;
	}
	
	public int getHelp(){
		return _help;
	}
	
	public int getHelpUid() {
		return _helpUid;
	}
	
	public String getHelpUname() {
		return _helpUname;
	}

	/**
	 * The coin reward scales with the share of the production cycle still left, rounded up and at
	 * least 1. E.g. remainDuration 1800000 against a produceDuration of 3600000 with produceCoin
	 * 10 gives ceil(0.5 * 10) = 5. It returns 1 when nothing remains or the level has no info.
	 */
	public int getHelpRewardCoin() {
		long remainDuration = getRemainDuration();
		if (remainDuration <= 0) {
			return 1;
		}
		BuildingLevelInfo levelInfo = _config.getBuildingLevelInfo(_level);
		if (levelInfo == null) {
			return 1;
		}
		int produceCoin = levelInfo.produceCoin;
		// Held as a double so that the division keeps its fraction.
		double produceDuration = levelInfo.produceDuration;
		double rewardCoin = Math.ceil(remainDuration/produceDuration * produceCoin);
		int iRewardCoin = (int)rewardCoin;
		if (iRewardCoin < 1) {
			iRewardCoin = 1;
		}
		return iRewardCoin;
	}
	
	@Override
	public boolean canHarvest(){
		long now = System.currentTimeMillis();
		// Harvestable only when synced with the server, in production, and with the countdown run
		// out.
		return _status == STATUS_CONSIST_WITH_SERVER && _buildingStatus == STATUS_IS_PRODUCING && (now - _loadTime) >= _remainDuration;
	}
	

	public int getBuildingStatus(){
		return _buildingStatus;
	}
	
	/**
	 * Clamped at 0 once the countdown has ended.
	 */
	public long getRemainDuration(){
		long now = System.currentTimeMillis();
		
		long past = now - _loadTime;
		if (past >= _remainDuration){
			return 0;
		}else{
			return _remainDuration - past;
		}			
	}
	
	public long getProduceDuration(){
		return _produceDuration;
	}
	
	/**
	 * Remaining hours are rounded to the nearest whole number, raised to at least 1, then
	 * square-rooted and rounded. E.g. 10 hours left gives round(sqrt(10)) = 3, and 20 minutes left
	 * gives 1.
	 */
	public int getNeedMojo(){
		long now = System.currentTimeMillis();
		long past = now - _loadTime;
		long remain = _remainDuration - past;
		if (remain <= 0){
			return 0;
		}
		double temp = remain * 1.0 / (60 * 60 * 1000);
		temp = Math.round(temp);
		if (temp == 0){
			temp = 1;
		}
		return (int)Math.round(Math.sqrt(temp));
	}
	
	/**
	 * Takes the full length of the current phase: the level 1 build time, the next level's upgrade
	 * time, or the production cycle. Any other status gives 0 percent.
	 */
	public int getDurationPercent() {
		long duration = 0;
		if (_buildingStatus == STATUS_IS_BUILDING) {
			duration = _config.getBuildingConditionInfo(1).upgradeDuration;
		} else if (_buildingStatus == STATUS_IS_UPGRADING) {
			duration = _config.getBuildingConditionInfo(_level + 1).upgradeDuration;
		} else if (_buildingStatus == STATUS_IS_PRODUCING) {
			duration = _produceDuration;
		}
		return getDurationPercent(duration);
	}

	protected int getDurationPercent(long duration) {
		if (duration == 0) {
			return 0;
		}
		long now = System.currentTimeMillis();
		long past = now - _loadTime;
		if (past >= _remainDuration) {
			return 100;
		} else {
			// Elapsed share of the whole phase: the time done before _loadTime (duration minus
			// _remainDuration) plus the time since. E.g. a 100 s phase loaded with 40 s left, 10 s
			// ago, gives (10 + 100 - 40) * 100 / 100 = 70.
			int percent = (int)(((past + duration - _remainDuration)* 100 / duration));
			return percent;
		}
	}
	
	/**
	 * Sends a request only when the building is synced, producing or idle, and has a condition
	 * entry for the next level. While it is submitting, further upgrades, status checks and
	 * harvests are blocked.
	 */
	public void upgrade(){
		if (_status == STATUS_CONSIST_WITH_SERVER && (_buildingStatus == STATUS_IS_PRODUCING || _buildingStatus == STATUS_IS_IDLE)){
			BuildingConditionInfo conditionInfo = _config.getBuildingConditionInfo(_level + 1);
			if (conditionInfo != null){
				_status = STATUS_SUBMITTING_TO_SERVER;
				RequestController.getInstance().sendCommendAsync(this, 
						"Building.php", "upgradeBuilding", new Object[]{_sid});
			}
		
		}
	}
	
	/**
	 * Asks the server for the new state once a construction or upgrade countdown has expired.
	 * Being synchronized, together with _isChecking, lets concurrent callers send just one
	 * request.
	 */
	public synchronized void checkBuildingStatus(){
		if (_status == STATUS_CONSIST_WITH_SERVER && (_buildingStatus == STATUS_IS_BUILDING || _buildingStatus == STATUS_IS_UPGRADING) && (!_isChecking)){
			long now = System.currentTimeMillis();
			if ((now - _loadTime) >= _remainDuration){
				_isChecking = true;
				RequestController.getInstance().sendCommendAsync(this, 
						"Building.php", "checkBuildingState", new Object[]{_sid});
			}
		}
	}
	
	/**
	 * Getting a server id starts construction with the level 1 build duration.
	 */
	@Override 
	protected void setSid(long sid){
		super.setSid(sid);
		setBuildingStatus(STATUS_IS_BUILDING, _config.getBuildingConditionInfo(1).upgradeDuration);
	}
	
	/**
	 * Restarts the countdown from the current time.
	 */
	protected void setBuildingStatus(int buildingStatus, long duration){
		_buildingStatus = buildingStatus;
		_remainDuration = duration;
		_loadTime = System.currentTimeMillis();
	}
	
	protected void setLevel(int level) {
		_level = level;
	}
	
	protected void setHelp(int help, int helpUid, String helpUname) {
		_help = help;
		_helpUid = helpUid;
		_helpUname = helpUname;
	}
	
	protected void setHelp(int help){
		_help = help;
	}
	
	protected void setProduceDuration(long duration){
		_produceDuration = duration;
	}



	@Override
	public void requestControllerDidFail(RequestTask task, Exception ex) {
		// Task argument 5 carries the remote function name.
		String function = (String)task.arguments[5];
		if (function.equals("upgradeBuilding")){
			onUpgradeFailed();
		}else if (function.equals("checkBuildingState")){
			onCheckBuildingStatusFailed();
		}
	}



	@Override
	public void requestControllerDidReceiveResponse(RequestTask task,
			Object[] result, boolean batchFlag) {
		String function = (String)task.arguments[5];
		// Batched replies are passed on as they are; a single reply goes through ResultUnwrapper
		// first.
		if (batchFlag){
			unwrapResult(task, result);
		}else{
			Object[] objs = ResultUnwrapper.getDataFromResult(function, result);
			unwrapResult(task, objs);
		}
	}
	
	private void unwrapResult(RequestTask task, Object[] objs){
		String function = (String)task.arguments[5];
		if (function.equals("upgradeBuilding")){
			if (objs == null){
				onUpgradeFailed();
				return;
			}
			int errorCode = (Integer)objs[0]; 
			if (errorCode == 0){
				//成功
				_status = STATUS_CONSIST_WITH_SERVER;
				// Success layout read here: [0, unused, status, seconds, coin delta, exp delta,
				// map size for castles].
				int buildingStatus = (Integer)objs[2];
				// The server sends seconds, converted here to millis. The materials are read for
				// _level + 1 before any level change, so they match the level just paid for.
				long duration = Utils.parseInt(objs[3]) * 1000L;
				int coinDelta = Utils.parseInt(objs[4]);
				int expDelta = Utils.parseInt(objs[5]);
				Material[] materials = _config.getBuildingConditionInfo(_level + 1)._needMaterials;
				
				if (materials != null){
					for(int i=0; i<materials.length; i++){
						Material material = materials[i];
						int mid = material.getMid();
						int count = material.getCount();
						MaterialsModel.getInstance().getMaterial(mid).addCount(-count);
					}
				}
				
				setBuildingStatus(buildingStatus, duration);
				if (buildingStatus == STATUS_IS_PRODUCING){
					setProduceDuration(duration);
				}				
				setBitmapLocalPath(null);
				setHelp(BUILDING_NOT_HELPED);
				
				// Only castles raise _level here; other buildings take their level from the
				// checkBuildingState reply.
				if (getConfig().getType() == BuildingConfig.TYPE_CASTLE) {
					++_level;
					
					int mapSize = (Integer)objs[6];
					Map map = MapsModel.getInstance().getMap(1);
		   	   	    // The map is resized under the MapsModel lock, which finally releases even if
		   	   	    // setSize throws.
		   	   	    MapsModel.getInstance().lock();
		   	   	    try {
		   	   	    	map.setSize(mapSize);
		   	   	    } finally {
		   	   	    	MapsModel.getInstance().unlock();
		   	   	    }
					
					
					UserModel.getInstance().getUser().setCastleMissionCompleted(false);
					UserModel.getInstance().checkCastleMissionCondition();
				}
				
				// Message 105 carries the position, the coin and xp deltas, and the spent
				// materials as negative counts.
				sendHarvestMsg(105, this, materials, coinDelta, expDelta);
			}else{
				// A failure reply of three or more entries carries the building's actual status
				// and remaining seconds, and the building resyncs to them instead of reporting an
				// error.
				if (objs.length >= 3){
					int buildingStatus = (Integer)objs[1];
					long remainDuration = Utils.parseInt(objs[2]);
					remainDuration *= 1000;
					
					setStatus(STATUS_CONSIST_WITH_SERVER);
					setBitmapLocalPath(null);
					setBuildingStatus(buildingStatus, remainDuration);
				}else{
					ErrorHandler.getInstance().onError(function, errorCode);
					onUpgradeFailed();					
				}				
			}			
		}else if (function.equals("checkBuildingState")){
			if (objs == null){
				onCheckBuildingStatusFailed();
				return;
			}
			int errorCode = (Integer)objs[0];
			if (errorCode == 0){
				int buildingStatus = (Integer)objs[1];
				int level = (Integer)objs[2];
				// Reply layout read here: [0, status, level, seconds].
				long duration = Utils.parseInt(objs[3]);
				duration *= 1000;
				
				_level = level;
				setBitmapLocalPath(null);
				setBuildingStatus(buildingStatus, duration);
				if (buildingStatus == STATUS_IS_PRODUCING){
					setProduceDuration(duration);
				}
				_isChecking = false;
			}else{
				onCheckBuildingStatusFailed();
			}
		}
	}
	
	public void setHandler(Handler handler){
		_handler = handler;
	}
	
	/**
	 * Does nothing when no handler is set. The varargs carry coin and xp, which are read only when
	 * what is 105.
	 */
	private void sendHarvestMsg(int what, Building building, Material[] materials, int... args) {
		if (_handler != null) {
			android.os.Message msg = _handler.obtainMessage();
			msg.what = what;
			Bundle data = new Bundle();
			data.putInt("x", building.getLogicX());
			data.putInt("y", building.getLogicY());
			data.putInt("size", building.getSize());
			
			if (what == 105) {
				data.putInt("coin", args[0]);
				data.putInt("xp", args[1]);
				if (materials != null && materials.length > 0) {
					int[] mid_list = new int[materials.length];
					int[] count_list = new int[materials.length];
					for (int i=0; i<materials.length; i++) {
						Material m = materials[i];
						mid_list[i] = m.getMid();
						count_list[i] = -m.getCount();
					}
					data.putIntArray("materials_mid_list", mid_list);
					data.putIntArray("materials_count_list", count_list);
				}
			}
			
			data.putBoolean("selfcity", true);
			data.putInt("maptype", building.getMapType());
			
			msg.setData(data);
			_handler.sendMessage(msg);
		}		
	}
	
	/**
	 * Returns the building to synced, so it can be upgraded or checked again.
	 */
	private void onUpgradeFailed(){
		_status = STATUS_CONSIST_WITH_SERVER;
	}
	
	private void onCheckBuildingStatusFailed(){
		_isChecking = false;
	}



}
