package com.melverio.game.util;

/**
 * Helper to convert integer to digits array
 */
public class DigitUtil {
	
	/**
	 * convert int to digits array
	 * 
	 * @param digits the place where to hold the digits
	 * @param lastIndex the index after the last digit
	 * @return the index of the first digit written
	 */
	public static int intToDigits(int num, int[] digits, int lastIndex) {
		// Values below 10, including 0, take this branch so exactly one digit is written; the loop
		// alone would write nothing for 0.
		if (num < 10) {
			lastIndex--;
			digits[lastIndex] = num;
		} else {
			// Digits fill leftwards from lastIndex - 1. For 305 with lastIndex 5, slots 2..4 get
			// 3,0,5 and 2 is returned. The array must have room for up to 10 digits of an int.
			while (num > 0) {
				lastIndex--;
				digits[lastIndex] = num % 10;
				num = num / 10;
			}
		}
		return lastIndex;
	}

	/**
	 * convert long to digits array 
	 * @param digits the place where to hold the digits
	 * @param lastIndex the index after the last digit
	 * @return the index of the first digit written
	 */
	public static int intToDigitsL(long num, int[] digits, int lastIndex) {
		// Uses the same layout as the int version; a long may need up to 19 slots.
		if (num < 10) {
			lastIndex--;
			digits[lastIndex] = (int) num;
		} else {
			while (num > 0) {
				lastIndex--;
				digits[lastIndex] = (int) (num % 10);
				num = num / 10;
			}
		}
		return lastIndex;
	}

	/**
	 * convert int to digits array 
	 * @param digits the place where to hold the digits
	 */
	public static int intToDigits(int num, int digits[]) {
		return intToDigits(num, digits, digits.length);
	}

	/**
	 * convert long to digits array 
	 * @param digits the place where to hold the digits
	 */
	public static int intToDigitsL(long num, int digits[]) {
		return intToDigitsL(num, digits, digits.length);
	}

	/**
	 * convert int to char array digits
	 * @param digits the place where to hold the digits
	 * @param lastIndex the index after the last digit
	 * @return the index of the first digit written
	 */
	public static int intToChar(int num, char digits[], int lastIndex) {
		if (num < 10) {
			lastIndex--;
			// Adding '0' turns each digit value into its ASCII character.
			digits[lastIndex] = (char) (num + '0');
		} else {
			while (num > 0) {
				lastIndex--;
				digits[lastIndex] = (char) (num % 10 + '0');
				num = num / 10;
			}
		}
		return lastIndex;
	}

	/**
	 * convert int to char array digits
	 * @param digits the place where to hold the digits
	 */
	public static int intToChar(int num, char digits[]) {
		return intToChar(num, digits, digits.length);
	}

}
