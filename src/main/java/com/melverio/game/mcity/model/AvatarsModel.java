/*
 * Keeps the process-wide list of avatars held in the warehouse. loadAvatars() calls the server's
 * loadWarehouseAvatarList command synchronously, unwraps the reply and rebuilds the list, keeping
 * only ids that ConfigsModel has a config for. Same-package code can append avatars, and callers
 * read the whole list or look one up by aid. The asynchronous callbacks do nothing because the
 * only request here blocks for its answer.
 */
package com.melverio.game.mcity.model;

import com.melverio.game.util.Utils;

import flex.messaging.io.amf.client.exceptions.ClientStatusException;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.util.ArrayList;
import java.util.List;

public class AvatarsModel extends BaseModel{

	private RequestController _requestController;
	
	private ArrayList<Avatar> _avatars;
	
	private AvatarsModel(){
		_requestController = RequestController.getInstance();
	}
	
	

	/**
	 * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
	 * locking.
	 */
	private static class AvatarsModelHolder{
		public static final AvatarsModel INSTANCE = new AvatarsModel();
	}
	
	public static AvatarsModel getInstance(){
		return AvatarsModelHolder.INSTANCE;
	}
	
	
	/**
	 * Returns false when any exception is caught, sending network failures and other exceptions
	 * down different ErrorHandler paths. The list may then be left as it was or partly rebuilt.
	 */
	protected boolean loadAvatars(){
		try {
			Object[] result = (Object[])_requestController.sendCommend("Warehouse.php", "loadWarehouseAvatarList", null);
			Object[] objs = ResultUnwrapper.getDataFromResult("loadWarehouseAvatarList", result);
			return loadAvatars(objs);			
		} catch (ClientStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("loadWarehouseAvatarList", ErrorHandler.ERROR_NETWORK_FAIL);
		} catch (ServerStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("loadWarehouseAvatarList", ErrorHandler.ERROR_NETWORK_FAIL);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorHandler.getInstance().reportClientError("loadWarehouseAvatarList", ErrorHandler.ERROR_CLIENT_EXCEPTION, e);
		}			
		return false;
	}
	
	/**
	 * Expects objs as [code, rows], each row being [aid, count]. A null reply returns false and
	 * leaves the list untouched, while a nonzero code still empties the list and returns true.
	 * Rows whose aid has no config are dropped silently.
	 */
	protected boolean loadAvatars(Object[] objs){
		if (objs == null){
			return false;
		}
		
		if (_avatars == null){
			_avatars = new ArrayList<Avatar>();
		}else{
			_avatars.clear();
		}
			
		int code = (Integer)objs[0];
		
		if (code == 0){
			Object[] datas = (Object[])objs[1]; 
			for(int i = 0; i<datas.length; i++){
				Object[] obj = (Object[])datas[i];
				int id = (Integer)obj[0];
				int count = Utils.parseInt(obj[1]);
				
				AvatarConfig config = ConfigsModel.getInstance().getAvatarConfig(id);
				if (config != null){
					Avatar avatar = new Avatar(id, count, config);
					_avatars.add(avatar);
				}
			}
		}
		
		return true;
	}
	

	
	protected void addAvatar(Avatar avatar){
		if (_avatars == null){
			_avatars = new ArrayList<Avatar>();
		}
		_avatars.add(avatar);
	}
	
	/**
	 * Returns the live field rather than a copy, and null until a load or an add has happened.
	 */
	public List<Avatar> getAvatarList(){
		return _avatars;
	}
	
	/**
	 * Linear scan by aid; null when nothing matches or nothing has been loaded.
	 */
	public Avatar getAvatar(int aid){
		if (_avatars != null){
			for(int i = 0; i < _avatars.size(); i++){
				Avatar avatar = _avatars.get(i);
				if (avatar.getAid() == aid){
					return avatar;
				}
			}
			return null;
		}
		
		return null;
	}
	
	@Override
	public void requestControllerDidFail(RequestTask task, Exception ex) {
		// nothing to do here

	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task,
			Object[] result, boolean batchFlag) {
		// nothing to do here

	}

}
