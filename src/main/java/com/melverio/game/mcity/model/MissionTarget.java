/*
 * One target of a mission with its completion flag, which MissionsModel.progressMissions sets when
 * the server reports the target done.
 */
package com.melverio.game.mcity.model;

public class MissionTarget {

	private int _tid;

	private boolean _isCompleted;

	protected MissionTarget(int tid, boolean isCompleted) {
		_tid = tid;
		_isCompleted = isCompleted;
	}

	public int getTid() {
		return _tid;
	}

	public boolean getIsCompleted() {
		return _isCompleted;
	}

	protected void setIsCompleted(boolean isCompleted) {
		_isCompleted = isCompleted;
	}
}
