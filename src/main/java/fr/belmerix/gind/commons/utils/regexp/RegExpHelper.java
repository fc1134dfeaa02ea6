package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

	/**
	 * Turns a name into one usable as a label: each character that is not a letter, a digit or '_'
	 * becomes '_'.
	 */
	public static String toRegexFriendlyName(String name) {
		return name == null ? null : name.replaceAll("[^\\p{L}\\p{N}_]", "_");
	}
}
