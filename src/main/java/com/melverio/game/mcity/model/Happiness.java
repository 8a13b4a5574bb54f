/*
 * Plain holder of total happiness and its parts by source; nothing computes them here.
 */
package com.melverio.game.mcity.model;

public class Happiness {

	public int totalHappiness;

	public int happinessFromMiracles;

	public int happinessFromType;

	public int happinessFromDecors;

	public int happinessFromBuildings;
}
