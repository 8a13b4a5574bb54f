/*
 * Record for one free-crystal offer: id, icon, description, an action of downloading an app or
 * rating, the crystal reward and a link; the package name is protected, so only code in this
 * package reads it.
 */
package com.melverio.game.mcity.model;

public class FreeCrystalsData {

	public static final int ACTION_DOWNLOAD = 1;
	public static final int ACTION_RATE = 2;

	public int cid;
	public String iconUrl;
	public String desc;

	public int action;
	public int crystal;
	public String link;
	
	protected String packageName;

	public FreeCrystalsData(int cid, String iconUrl, String packageName, String desc,
			int action, int crystal, String link) {
		this.cid = cid;
		this.iconUrl = iconUrl;
		this.packageName = packageName;
		this.desc = desc;
		this.action = action;
		this.crystal = crystal;
		this.link = link;
	}
}
