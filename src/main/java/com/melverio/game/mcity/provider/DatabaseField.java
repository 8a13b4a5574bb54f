/*
 * Pairs a column name with a type code, TYPE_INT or TYPE_STRING; both fields are public and can be
 * changed.
 */
package com.melverio.game.mcity.provider;

public class DatabaseField {
	public static final int TYPE_INT = 0;
	public static final int TYPE_STRING = 1;
	
	public String fieldName;
	public int fieldType;
	
    public DatabaseField(String fieldName, int fieldType) {
		super();
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}

	

}
