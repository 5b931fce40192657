/*
 * Converts Minecraft-style colour codes between their two forms, and can strip or find them; a
 * code is a section sign or ampersand followed by one of 0-9, A-F, K-O or R, in either case. It
 * also has small string helpers for repeating, capitalising and joining. Every member except
 * join(Collection, String) is private, so that method is the only way in from outside; it copies
 * the collection to an array and passes it through join(array) to joinArray.
 */
package me.welmetec.permissions;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatColorUtil {

	/**
	 * Shared by stripColors, sectionToAmpersand and the first/last finders; matching ignores case,
	 * so §a and §A both count.
	 */
	private static final Pattern colorCodePattern = Pattern.compile("(?i)(§)[0-9A-FK-OR]");

	/**
	 * Null comes back as null; otherwise every code is removed, e.g. "§aHi§r" becomes "Hi".
	 */
	private static String stripColors(String input) {
		if (input == null) {
			return null;
		}
		return colorCodePattern.matcher(input).replaceAll("");
	}

	private static String ampersandToSection(String textToFormat) {
		Pattern ampersandPattern = Pattern.compile(new StringBuilder("(?i)(").append('&').append(")[0-9A-FK-OR]")
				.toString());
		Matcher matcher = ampersandPattern.matcher(textToFormat);
		// The matcher walks the unchanged input while replaceFirst rewrites the earliest remaining
		// copy of each match in the working string, whose earlier copies are already converted, so
		// "&aHi&b" ends as "§aHi§b".
		while (matcher.find()) {
			String color = matcher.group();
			textToFormat = textToFormat.replaceFirst(Pattern.quote(color),
					Matcher.quoteReplacement(new StringBuilder().append('§').append(color.substring(1)).toString()));
		}
		return textToFormat;
	}

	private static String sectionToAmpersand(String textToFormat) {
		Matcher matcher = colorCodePattern.matcher(textToFormat);
		// Mirror of ampersandToSection, e.g. "§cX" becomes "&cX".
		while (matcher.find()) {
			String color = matcher.group();
			textToFormat = textToFormat.replaceFirst(Pattern.quote(color),
					Matcher.quoteReplacement(new StringBuilder().append('&').append(color.substring(1)).toString()));
		}
		return textToFormat;
	}

	/**
	 * Same rewrite as ampersandToSection, from &-codes to §-codes.
	 */
	private static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		Pattern ampersandPattern = Pattern.compile(new StringBuilder("(?i)(").append('&').append(")[0-9A-FK-OR]")
				.toString());
		Matcher matcher = ampersandPattern.matcher(textToTranslate);
		while (matcher.find()) {
			String color = matcher.group();
			textToTranslate = textToTranslate.replaceFirst(Pattern.quote(color),
					Matcher.quoteReplacement(new StringBuilder().append('§').append(color.substring(1)).toString()));
		}
		return textToTranslate;
	}

	/**
	 * Returns the earliest code including its § sign, or an empty string when there is none.
	 */
	private static String firstColorCode(String input) {
		Matcher matcher = colorCodePattern.matcher(input);
		if (matcher.find()) {
			return matcher.group();
		}
		return "";
	}

	/**
	 * Each later match overwrites the last, so the result is the final code, e.g. "§aX§bY" gives
	 * "§b"; empty when there is none.
	 */
	private static String lastColorCode(String input) {
		Matcher matcher = colorCodePattern.matcher(input);
		String match = "";
		while (matcher.find()) {
			match = matcher.group();
		}
		return match;
	}

	/**
	 * An amount of zero or less returns an empty string.
	 */
	private static String repeat(String string, int amount) {
		String s = "";
		int i = 0;
		while (i < amount) {
			s += string;
			i++;
		}
		return s;
	}

	private static String capitalise(String toCapitalise) {
		StringBuilder result = new StringBuilder();
		// Each space-separated word must be non-empty, since substring(0, 1) throws on an empty
		// word, which a doubled space or empty input produces.
		String[] splitter = toCapitalise.split(" ");
		for (int counter = 0; counter < splitter.length; counter++) {
			String split = splitter[counter];
			// Upper-cases the first letter, lower-cases the rest and puts one space after every
			// word but the last, e.g. "hELLO wORLD" becomes "Hello World".
			result.append(split.toUpperCase().substring(0, 1) + split.toLowerCase().substring(1)
					+ (counter + 1 == splitter.length ? "" : " "));
		}
		return result.toString();
	}

	private static <T> String joinArray(T[] array, int index, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int counter = 0; counter < array.length; counter++) {
			// Calls toString on every element, so a null element throws; the separator goes only
			// between elements.
			builder.append(array[counter].toString() + (counter + 1 == array.length ? "" : separator));
		}
		return builder.toString();
	}

	private static <T> String join(T[] array, String separator) {
		return joinArray(array, 0, separator);
	}

	public static <T> String join(Collection<T> collection, String separator) {
		// Copies into an Object array; the cast holds at runtime because T is erased.
		T[] array = (T[]) collection.toArray(new Object[collection.size()]);
		return join(array, separator);
	}

}
