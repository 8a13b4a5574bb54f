package com.melverio.game.mcity.model;

import java.util.HashSet;

/**
 * Tutorial state for this login: the step the lead has reached and the missions whose tutorial
 * is done.
 */
public class LeadDatasModel {

	private static LeadDatasModel _instance = new LeadDatasModel();

	private int _leadData;

	private HashSet<Integer> _completedMids = new HashSet<Integer>();

	public static LeadDatasModel getInstance() {
		return _instance;
	}

	private LeadDatasModel() {
	}

	/**
	 * True while the tutorial of mission mid has not been completed.
	 */
	public synchronized boolean checkLeadDataMid(int mid) {
		return !_completedMids.contains(mid);
	}

	public synchronized void setLeadData(int leadData) {
		_leadData = leadData;
	}

	public synchronized void completeTutorial(int mid) {
		_completedMids.add(mid);
		_leadData = 0;
	}

	/**
	 * Undoes the steps reached in the tutorial of mission mid when it was left unfinished.
	 */
	public synchronized void resetLeadData(int mid) {
		if (!_completedMids.contains(mid)) {
			_leadData = 0;
		}
	}

	public synchronized void resetTutorialProgress() {
		_completedMids.clear();
		_leadData = 0;
	}
}
