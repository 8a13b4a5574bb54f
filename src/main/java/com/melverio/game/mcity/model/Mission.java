/*
 * A mission and its targets. It counts as completed once every target is, which also holds when it
 * has no targets.
 */
package com.melverio.game.mcity.model;

public class Mission {

	private int _mid;

	private String _name;

	private int _chapter;

	private MissionTarget[] _targets;

	protected Mission(int mid, String name, int chapter, MissionTarget[] targets) {
		_mid = mid;
		_name = name;
		_chapter = chapter;
		_targets = targets;
	}

	public int getMid() {
		return _mid;
	}

	public String getName() {
		return _name;
	}

	public int getChapter() {
		return _chapter;
	}

	/**
	 * Returns the held array itself, so changes to targets show through it.
	 */
	public MissionTarget[] getTargets() {
		return _targets;
	}

	/**
	 * Returns null when no target has this tid.
	 */
	protected MissionTarget getTarget(int tid) {
		for (int i = 0; i < _targets.length; i++) {
			if (_targets[i].getTid() == tid) {
				return _targets[i];
			}
		}
		return null;
	}

	protected boolean isCompleted() {
		for (int i = 0; i < _targets.length; i++) {
			if (!_targets[i].getIsCompleted()) {
				return false;
			}
		}
		return true;
	}
}
