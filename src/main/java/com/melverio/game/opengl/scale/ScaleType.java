/*
 * The only scaling mode; FacilitySprite passes KeepRatio when loading face images.
 */
package com.melverio.game.opengl.scale;

public enum ScaleType {
	KeepRatio
}
