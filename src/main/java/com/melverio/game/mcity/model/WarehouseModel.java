/*
 * Keeps one shared copy of the player's warehouse and sells stored items through the server. The
 * no-argument loadWarehouse fetches the building, decor and farmland lists one after another and
 * hands them to the three-array overload. That overload builds the model objects and replaces
 * _warehouse only when all three lists are present. Each sell method sends an async request with
 * this model as listener, and the callbacks choose a branch by the function name in
 * task.arguments[5]. On error code 0 the items are removed locally and message 300 is sent; any
 * other outcome sends 301.
 */
package com.melverio.game.mcity.model;

import com.melverio.game.util.Utils;

import flex.messaging.io.amf.client.exceptions.ClientStatusException;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.util.ArrayList;

public class WarehouseModel extends BaseModel{
	
	private Warehouse _warehouse;
	/**
	 * Sell requests are sent through the same controller, and it calls back into
	 * requestControllerDidFail or requestControllerDidReceiveResponse.
	 */
	private RequestController _requestController = RequestController.getInstance();
	
	public static WarehouseModel getInstance(){
		return WarehouseModelHolder.INSTANCE;
	}
	
	private WarehouseModel(){
	}
	
	protected boolean loadWarehouse(){
		
		try {
			// The three calls run in order and block. An exception in any of them skips the rest,
			// returns false and leaves the previous _warehouse in place.
			Object result = _requestController.sendCommend("Warehouse.php", "loadWarehouseBuildingList", null);
			Object[] objs1 = ResultUnwrapper.getDataFromResult("loadWarehouseBuildingList", (Object[])result);
			
			result = _requestController.sendCommend("Warehouse.php", "loadWarehouseDecorList", null);
			Object[] objs2 = ResultUnwrapper.getDataFromResult("loadWarehouseDecorList", (Object[])result);
			
			result = _requestController.sendCommend("Warehouse.php", "loadWarehouseFarmlandList", null);
			Object[] objs3 = ResultUnwrapper.getDataFromResult("loadWarehouseFarmlandList", (Object[])result);
			
			return loadWarehouse(objs1, objs2, objs3);
		} catch (ClientStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("loadWarehouseDecorList", ErrorHandler.ERROR_NETWORK_FAIL);
		} catch (ServerStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("loadWarehouseDecorList", ErrorHandler.ERROR_NETWORK_FAIL);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorHandler.getInstance().reportClientError("loadWarehouseDecorList", ErrorHandler.ERROR_CLIENT_EXCEPTION, e);
		}
		return false;
	}
	
	/**
	 * Building rows are read as [serverId, bid, level], and decor and farmland rows as [serverId,
	 * id]. The ids are cast straight to Integer, so a row holding another numeric type throws
	 * here; on the network path that lands in the generic catch. Rows whose id has no config are
	 * skipped. Empty arrays still succeed and give an empty warehouse.
	 */
	protected boolean loadWarehouse(Object[] objs1, Object[] objs2, Object[] objs3){
		if(objs1 != null){
			ArrayList<Building> buildings = new ArrayList<Building>();
			
			for(int i=0; i<objs1.length; i++){
				Object[] obj = (Object[])objs1[i];
				long sbid = Utils.parseLong(obj[0]);
				int bid = (Integer)obj[1];
				int level = (Integer) obj[2];
				
				BuildingConfig config = ConfigsModel.getInstance().getBuildingConfig(bid);
				if(config != null){
					Building building;
					// Manufacturer configs get the Manufacturer subclass; both kinds are created
					// with the in-warehouse status.
					if(config instanceof ManufacturerConfig){
						building = new Manufacturer(sbid, bid, 0, level, 0, config, Building.STATUS_IS_IN_WAREHOUSE, 0L);
					}else{
						building = new Building(sbid, bid, 0, level, 0, config, Building.STATUS_IS_IN_WAREHOUSE, 0L);
					}
					buildings.add(building);
				}
			}
			
			// A null decor or farmland list drops the lists built so far and leaves _warehouse
			// unchanged.
			if(objs2 == null){
				return false;
			}
			ArrayList<Decor> decors = new ArrayList<Decor>();
			for(int i=0; i< objs2.length; i++){
				Object[] obj = (Object[])objs2[i];
				long sdid = Utils.parseLong(obj[0]);
				int did = (Integer)obj[1];
				
				DecorConfig config = ConfigsModel.getInstance().getDecorConfig(did);
				if(config != null){
					Decor decor = new Decor(sdid, did, 0, config, 3);
					decors.add(decor);
				}
			}
			
			if(objs3 == null){
				return false;
			}
			ArrayList<Farmland> farmlands = new ArrayList<Farmland>();
			
			for(int i=0; i< objs3.length; i++){
				Object[] obj = (Object[])objs3[i];
				long slid = Utils.parseLong(obj[0]);
				int lid = (Integer)obj[1];
				
				FarmlandConfig config = ConfigsModel.getInstance().getFarmlandConfig(lid);
				if(config != null){
					Farmland farmland = new Farmland(slid, lid, 0, config, Farmland.STATUS_IS_IN_WAREHOUSE);
					farmlands.add(farmland);
				}
			}
			_warehouse = new Warehouse(buildings, decors, farmlands);
			
			return true;
		}
		return false;
			
	}
	
	/**
	 * Nothing is sent before a successful load or when getBuildings returns null. Local removal
	 * waits for the server response.
	 */
	public void sellBuildings(int bid, int level){
		if(_warehouse == null){
			return;
		}
		ArrayList<Building> buildings = _warehouse.getBuildings(bid, level);
		if(buildings != null){
			int size = buildings.size();
			Object[] sbids = new Object[size];
			for(int i=0; i< size; i++){
				sbids[i] = buildings.get(i).getSid();
			}
			
			// The argument order matters: unwrapResult reads bid from task.arguments[6] and level
			// from task.arguments[7].
			_requestController.sendCommendAsync(this,"Building.php", "sellBuildingInWarehouse", new Object[]{bid, level, sbids});
		}
	}
	
	
	public void sellDecors(int did){
		if(_warehouse == null){
			return;
		}
		ArrayList<Decor> decors = _warehouse.getDecors(did);
		if(decors != null){
			int size = decors.size();
			Object[] sdids = new Object[size];
			for(int i=0; i< size; i++){
				sdids[i] = decors.get(i).getSid();
			}
			
			// did comes back as task.arguments[6] in unwrapResult.
			_requestController.sendCommendAsync(this,"Decor.php", "sellDecorInWarehouse", new Object[]{did, sdids});
		}
	}
	
	public void sellFarmlands(int lid){
		if(_warehouse == null){
			return;
		}
		
		ArrayList<Farmland> farmlands = _warehouse.getFarmlands(lid);
		if(farmlands != null){
			int size = farmlands.size();
			Object[] slids = new Object[size];
			for(int i=0; i< size; i++){
				slids[i] = farmlands.get(i).getSid();
			}
			
			_requestController.sendCommendAsync(this,"Farmland.php", "sellFarmlandInWarehouse", new Object[]{lid, slids});
		}
		
	}
	
	
	public Warehouse getWarehouse(){
		return _warehouse;
	}

	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
		// A transport failure on any of the three sell calls sends the sell-failed message 301.
		// Failures of other functions are ignored.
		String function = (String) task.arguments[5];
		if(function.equals("sellBuildingInWarehouse")){
			onSellFailed();
		}else if(function.equals("sellDecorInWarehouse")){
			onSellFailed();
		}else if(function.equals("sellFarmlandInWarehouse")){
			onSellFailed();
		}
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task, Object[] result, boolean batchFlag) {
		String function = (String) task.arguments[5];

		Object[] objs = null;
		// Batched results arrive already unwrapped. Single results go through ResultUnwrapper,
		// keyed by the function name.
		if(batchFlag){
			objs = result;
			unwrapResult(task, objs);
		}else{
			objs = ResultUnwrapper.getDataFromResult(function, result);
			unwrapResult(task, objs);
		}
		
	}

	/**
	 * objs[0] is read as the server error code. A null objs counts as a failure. _warehouse is
	 * used without a null check because sell requests are only sent once it exists.
	 */
	private void unwrapResult(RequestTask task, Object[] objs) {
		String function = (String) task.arguments[5];
			
			if(function.equals("sellBuildingInWarehouse")){
				if(objs != null){
					int errorCode = (Integer)objs[0];
					if(errorCode == 0){
						int bid = (Integer) task.arguments[6];
						int level = (Integer) task.arguments[7];
						// The local copy is updated only after the server confirms with code 0, so
						// a failed sale leaves the warehouse as it was.
						_warehouse.removeBuildings(bid, level);
						MessageSender.getInstance().sendEmptyMessage(300);
					}else{
						ErrorHandler.getInstance().onError(function, errorCode);
						onSellFailed();
					}
				}else{
					onSellFailed();
				}
				
			}else if(function.equals("sellDecorInWarehouse")){
				if(objs != null){
					int errorCode = (Integer)objs[0];
					if(errorCode == 0){
						int did = (Integer) task.arguments[6];
						_warehouse.removeDecors(did);
						MessageSender.getInstance().sendEmptyMessage(300);
					}else{
						ErrorHandler.getInstance().onError(function, errorCode);
						onSellFailed();
					}
				}else{
					onSellFailed();
				}
				
			}else if(function.equals("sellFarmlandInWarehouse")){
				if(objs != null){
					int errorCode = (Integer)objs[0];
					if(errorCode == 0){
						int lid = (Integer) task.arguments[6];
						_warehouse.removeFarmlands(lid);
						MessageSender.getInstance().sendEmptyMessage(300);
					}else{
						ErrorHandler.getInstance().onError(function, errorCode);
						onSellFailed();
					}
				}else{
					onSellFailed();
				}
			}	
	}
	
	private void onSellFailed(){
		MessageSender.getInstance().sendEmptyMessage(301);
	}
	
	/**
	 * The JVM initializes the holder class on the first getInstance call, so the instance is
	 * created lazily and only once, even across threads.
	 */
	private static class WarehouseModelHolder{
		public static final WarehouseModel INSTANCE = new WarehouseModel();
	}

}
