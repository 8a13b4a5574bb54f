/*
 * Holds one placed map item and keeps its position in two forms: map type plus grid coordinates,
 * and a packed wid = mapType * 1000000 + x * 1000 + y. The server-loaded constructor decodes a wid
 * and starts consistent with the server. The client-created constructor encodes coordinates, has
 * no sid yet and starts inconsistent. Movement methods rewrite the wid and set the status by
 * comparing it with the server wid stored through setServerWid, while the last valid coordinates
 * remember a position to fall back to.
 */
package com.melverio.game.mcity.model;

public class Facility {
	protected long _sid;
	protected int _id;
	protected String _name;
	protected int _imageId;
	protected int _size;
	protected int _type;
	protected int _logicX;
	protected int _logicY;
	protected int _mapType;
	protected int _lastValidLogicX;
	protected int _lastValidLogicY;
	protected int _wid;
	protected int _status;
	protected boolean _permitWalk;
	protected int _extraType;
	protected int _animFlag;
	protected int _laborFlag;
	protected boolean _positionValid;

	/**
	 * moveTo and changeMap switch between the first two status values; setStatus is the only shown
	 * way to reach SUBMITTING.
	 */
	public static final int STATUS_CONSIST_WITH_SERVER = 0;
	public static final int STATUS_NOT_CONSIST_WITH_SERVER = 1;
	public static final int STATUS_SUBMITTING_TO_SERVER = 2;

	/**
	 * Packing factors for wid. Decoding round-trips only while x and y stay within 0..999, since a
	 * y of 1000 would carry into x.
	 */
	private static final int TYPE_SHIFT = 1000000;
	private static final int X_SHIFT = 1000;

	public static final int TYPE_BUILDING = 1;
	public static final int TYPE_FARM = 2;
	public static final int TYPE_DECOR = 3;

	public static final int NOT_DEFINED = -1;

	private String _bitmapLocalPath;
	private String _bitmapDefaultPath;

	private int _serverWid;
	private int _seq;
	private boolean _removed;

	/**
	 * Decodes the wid: for example, 2015037 gives map type 2, x 15, y 37, and that cell is
	 * recorded as the last valid one.
	 */
	protected Facility(long sid, int id, int wid, String name, int size,
			int extraType, int imageId, int animFlag, boolean permitWalk,
			int laborFlag) {
		_sid = sid;
		_id = id;
		_wid = wid;

		_mapType = _wid / TYPE_SHIFT;

		_logicX = (_wid - _mapType * TYPE_SHIFT) / X_SHIFT;
		_logicY = _wid - _mapType * TYPE_SHIFT - _logicX * X_SHIFT;

		_lastValidLogicX = _logicX;
		_lastValidLogicY = _logicY;

		_status = STATUS_CONSIST_WITH_SERVER;

		_name = name;
		_size = size;
		_extraType = extraType;
		_imageId = imageId;
		_animFlag = animFlag;
		_permitWalk = permitWalk;
		_laborFlag = laborFlag;

		_positionValid = true;
	}

	/**
	 * For items created on the client: sid -1 marks that there is no server id yet, and setSid
	 * fills it in later.
	 */
	protected Facility(int id, int mapType, int logicX, int logicY,
			String name, int size, int extraType, int imageId, int animFlag,
			boolean permitWalk, int laborFlag) {
		_sid = -1;
		_id = id;
		_mapType = mapType;
		_logicX = logicX;
		_logicY = logicY;
		_lastValidLogicX = _logicX;
		_lastValidLogicY = _logicY;

		// Packs the coordinates: for example, map 1, x 20, y 5 gives 1020005.
		_wid = _mapType * TYPE_SHIFT + _logicX * X_SHIFT + _logicY;
		_status = STATUS_NOT_CONSIST_WITH_SERVER;

		_name = name;
		_size = size;
		_extraType = extraType;
		_imageId = imageId;
		_animFlag = animFlag;

		_permitWalk = permitWalk;
		_laborFlag = laborFlag;
	}

	public long getSid() {
		return _sid;
	}

	public int getId() {
		return _id;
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

	public int getLogicX() {
		return _logicX;
	}

	public int getLogicY() {
		return _logicY;
	}

	public int getMapType() {
		return _mapType;
	}

	public int getStatus() {
		return _status;
	}

	public String getName() {
		return _name;
	}

	public int getSize() {
		return _size;
	}

	public int getType() {
		return _type;
	}

	public int getLastValidLogicX() {
		return _lastValidLogicX;
	}

	public int getLastValidLogicY() {
		return _lastValidLogicY;
	}

	public boolean getPositionValid() {
		return _positionValid;
	}

	public boolean canHarvest() {
		return false;
	}
	
	/**
	 * Only the current position changes; the last valid coordinates are kept. Moving back onto the
	 * cell equal to the server wid restores STATUS_CONSIST_WITH_SERVER.
	 */
	protected void moveTo(int gridX, int gridY) {
		_logicX = gridX;
		_logicY = gridY;
		_wid = _mapType * TYPE_SHIFT + _logicX * X_SHIFT + _logicY;

		if (_wid != _serverWid) {
			_status = STATUS_NOT_CONSIST_WITH_SERVER;
		} else {
			_status = STATUS_CONSIST_WITH_SERVER;
		}
	}

	/**
	 * Shifts both axes by the same offset, so (15, 37) with offset 5 becomes (20, 42). The result
	 * is treated as the server position, so status is left untouched.
	 */
	protected void onMapExpanded(int offset) {
		_logicX = _logicX + offset;
		_logicY = _logicY + offset;

		_lastValidLogicX = _logicX;
		_lastValidLogicY = _logicY;

		_wid = _mapType * TYPE_SHIFT + _logicX * X_SHIFT + _logicY;
		_serverWid = _wid;
	}

	/**
	 * Unlike moveTo, always marks the item inconsistent, even if the new wid equals the server
	 * wid, and leaves the last valid coordinates alone.
	 */
	public void changeMap(int mapType, int x, int y) {
		_mapType = mapType;
		_logicX = x;
		_logicY = y;

		_wid = _mapType * TYPE_SHIFT + _logicX * X_SHIFT + _logicY;
		_status = STATUS_NOT_CONSIST_WITH_SERVER;
	}

	/**
	 * Assigns only while the sid is still -1, so any later call is ignored.
	 */
	protected void setSid(long sid) {
		if (_sid == -1) {
			_sid = sid;
		}
	}

	protected void setStatus(int status) {
		_status = status;
	}

	protected int getWid() {
		return _wid;
	}

	/**
	 * The wid is decoded and the last valid position is reset, while status and server wid stay
	 * as they are.
	 */
	protected void setWid(int wid) {
		_wid = wid;
		_mapType = _wid / TYPE_SHIFT;
		_logicX = (_wid - _mapType * TYPE_SHIFT) / X_SHIFT;
		_logicY = _wid - _mapType * TYPE_SHIFT - _logicX * X_SHIFT;

		_lastValidLogicX = _logicX;
		_lastValidLogicY = _logicY;
	}

	protected void setServerWid(int wid) {
		_serverWid = wid;
	}

	protected int getServerWid() {
		return _serverWid;
	}

	protected void setSeq(int seq) {
		_seq = seq;
	}

	public void setRemoved(boolean removed) {
		_removed = removed;
	}

	public int getSeq() {
		return _seq;
	}

	public boolean getRemoved() {
		return _removed;
	}

	public void setLastValidLogicX(int lastValidLogicX) {
		_lastValidLogicX = lastValidLogicX;
	}

	public void setLastValidLogicY(int lastValidLogicY) {
		_lastValidLogicY = lastValidLogicY;
	}

	public void setBitmapLocalPath(String localPath) {
		_bitmapLocalPath = localPath;
	}

	public void setBitmapDefaultPath(String defaultPath) {
		_bitmapDefaultPath = defaultPath;
	}

	public String getBitmapLocalPath() {
		return _bitmapLocalPath;
	}

	public String getBitmapDefaultPath() {
		return _bitmapDefaultPath;
	}

}
