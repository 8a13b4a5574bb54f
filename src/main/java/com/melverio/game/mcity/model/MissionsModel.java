/*
 * Keeps the user's missions in one list guarded by the model's lock. A full list comes from the
 * blocking loadMissions() or from the reply to updateDailyMissions, and setMissions uses it to
 * replace the held list. loadMissions(Object[]) merges missions by mid, and progressMissions marks
 * targets done. Missions that progress finishes are handled after the lock is released, where
 * onMissionCompleted may flag the castle mission and posts a confirm message.
 */
package com.melverio.game.mcity.model;

import android.os.Message;

import com.melverio.game.util.Utils;

import flex.messaging.io.amf.client.exceptions.ClientStatusException;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.util.ArrayList;

public class MissionsModel extends BaseModel {

	/**
	 * The activity routes what 12 to ConfirmDialog; arg1 carries the dialog type and arg2 the
	 * mission id.
	 */
	private static final int MESSAGE_CONFIRM = 12;

	private static final int DIALOG_TYPE_TASK_OK = 5;

	private RequestController _requestController;

	private ArrayList<Mission> _missions = new ArrayList<Mission>();

	private MissionsModel() {
		_requestController = RequestController.getInstance();
	}

	private static class MissionsModelHolder {
		public static final MissionsModel INSTANCE = new MissionsModel();
	}

	public static MissionsModel getInstance() {
		return MissionsModelHolder.INSTANCE;
	}

	/**
	 * Blocking load of the user's current missions; the list replaces the one held.
	 */
	public boolean loadMissions() {
		try {
			// Waits on the network on the calling thread; setMissions then checks the unwrapped
			// reply's error code.
			Object[] result = (Object[]) _requestController.sendCommend("Mission.php", "loadMissions", null);
			Object[] data = ResultUnwrapper.getDataFromResult("loadMissions", result);
			return setMissions("loadMissions", data);
		} catch (ClientStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("loadMissions", -2);
		} catch (ServerStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("loadMissions", -2);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorHandler.getInstance().reportClientError("loadMissions", -3, e);
		}
		return false;
	}

	public void updateDailyMissions() {
		_requestController.sendCommendAsync(this, "Mission.php", "updateDailyMissions", null);
	}

	/**
	 * Missions given by a reply's user flags: each row [mid, name, chapter, targets[]] is added, or
	 * replaces the mission with the same mid.
	 */
	public void loadMissions(Object[] newMissions) {
		lock();
		try {
			for (int i = 0; i < newMissions.length; i++) {
				Mission mission = parseMission((Object[]) newMissions[i]);
				// A held mid is replaced, even one added earlier in this batch, so of two rows
				// with the same mid the later one wins.
				int index = indexOf(mission.getMid());
				if (index >= 0) {
					_missions.set(index, mission);
				} else {
					_missions.add(mission);
				}
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Each row [mid, tid] completes one target. A mission whose last target completes brings up the
	 * task-done dialog and, when the castle's next level waits for it, counts as the castle
	 * mission.
	 */
	public void progressMissions(Object[] missionsProgress) {
		ArrayList<Mission> completed = new ArrayList<Mission>();
		lock();
		try {
			for (int i = 0; i < missionsProgress.length; i++) {
				Object[] obj = (Object[]) missionsProgress[i];
				int mid = Utils.parseInt(obj[0]);
				int tid = Utils.parseInt(obj[1]);
				int index = indexOf(mid);
				// Rows for missions that are not held are skipped.
				if (index < 0) {
					continue;
				}
				Mission mission = _missions.get(index);
				MissionTarget target = mission.getTarget(tid);
				// Only a target that becomes complete here can finish the mission, so a repeated
				// row does not report the same mission twice.
				if (target != null && !target.getIsCompleted()) {
					target.setIsCompleted(true);
					if (mission.isCompleted()) {
						completed.add(mission);
					}
				}
			}
		} finally {
			unlock();
		}

		// These calls run outside the lock, so the other models and MessageSender are called
		// without this model's lock held.
		for (int i = 0; i < completed.size(); i++) {
			onMissionCompleted(completed.get(i));
		}
	}

	public Mission getMission(int mid) {
		lock();
		try {
			int index = indexOf(mid);
			// Returns the held Mission itself; the lock covers only the lookup.
			return index >= 0 ? _missions.get(index) : null;
		} finally {
			unlock();
		}
	}

	private void onMissionCompleted(Mission mission) {
		Building castle = BuildingsModel.getInstance().getCastle();
		User user = UserModel.getInstance().getUser();
		if (castle != null && user != null) {
			// Looks up the config for the castle's next level, so at level 3 it reads level 4's.
			// If that config names this mission, the user's castle mission is done.
			CastleUpgradeConfig cc = ConfigsModel.getInstance().getCastleMissionConfig(castle.getLevel() + 1);
			if (cc != null && cc.getMid() == mission.getMid()) {
				user.setCastleMissionCompleted(true);
			}
		}

		Message msg = Message.obtain();
		msg.what = MESSAGE_CONFIRM;
		msg.arg1 = DIALOG_TYPE_TASK_OK;
		msg.arg2 = mission.getMid();
		MessageSender.getInstance().sendMessage(msg);
	}

	/**
	 * Callers hold the lock. Returns -1 when no mission has this mid.
	 */
	private int indexOf(int mid) {
		for (int i = 0; i < _missions.size(); i++) {
			if (_missions.get(i).getMid() == mid) {
				return i;
			}
		}
		return -1;
	}

	private Mission parseMission(Object[] obj) {
		int mid = Utils.parseInt(obj[0]);
		String name = (String) obj[1];
		int chapter = Utils.parseInt(obj[2]);
		Object[] targetsData = (Object[]) obj[3];
		MissionTarget[] targets = new MissionTarget[targetsData.length];
		for (int i = 0; i < targetsData.length; i++) {
			Object[] t = (Object[]) targetsData[i];
			// A target row is [tid, flag], and a nonzero flag marks the target done; for example,
			// [7, 1] is target 7 completed.
			targets[i] = new MissionTarget(Utils.parseInt(t[0]), Utils.parseInt(t[1]) != 0);
		}
		return new Mission(mid, name, chapter, targets);
	}

	/**
	 * data is [0, missions[]].
	 */
	private boolean setMissions(String function, Object[] data) {
		if (data == null) {
			return false;
		}
		// Any nonzero code goes to the error handler with the function name and leaves the list as
		// it was.
		int errorCode = (Integer) data[0];
		if (errorCode != 0) {
			ErrorHandler.getInstance().onError(function, errorCode);
			return false;
		}
		Object[] missionsData = (Object[]) data[1];
		ArrayList<Mission> missions = new ArrayList<Mission>();
		for (int i = 0; i < missionsData.length; i++) {
			missions.add(parseMission((Object[]) missionsData[i]));
		}
		lock();
		try {
			_missions = missions;
		} finally {
			unlock();
		}
		return true;
	}

	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
		// the daily missions stay as they were
	}

	@Override
	public void requestControllerDidReceiveResponse(RequestTask task, Object[] result, boolean batchFlag) {
		String function = (String) task.arguments[5];
		if (batchFlag) {
			unwrapResult(function, result);
		} else {
			Object[] data = ResultUnwrapper.getDataFromResult(function, result);
			unwrapResult(function, data);
		}
	}

	private void unwrapResult(String function, Object[] data) {
		// Only the daily missions reply is acted on; replies for other functions are ignored.
		if (function.equals("updateDailyMissions")) {
			setMissions(function, data);
		}
	}
}
