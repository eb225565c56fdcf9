/*
 * Builds Unicode-aware regexes that find a word, or a word followed by an attribute, as a whole
 * token, and rewrites the matches. Words starting with "$" are replaced through a caller-supplied
 * Pattern. Other words get a pattern compiled here.
 */
package com.peldedex.testpaths;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArtifactUsageUtils {
	/**
	 * Backslash is escaped first so the backslashes added for later characters are not doubled.
	 * The result serves both as a regex literal and as an appendReplacement string.
	 */
	private static String escape(String word) {

		return word.replace("\\", "\\\\").replace("$", "\\$").replace("^", "\\^").replace(".", "\\.").replace("|", "\\|")
				.replace("?", "\\?").replace("*", "\\*").replace("+", "\\+").replace("(", "\\(").replace(")", "\\)")
				.replace("[", "\\[").replace("]", "\\]").replace("{", "\\{").replace("}", "\\}");
	}

	public static String getAttributeMatchRegex(String word, String attr) {
		// For word "$user" and attr "name" this gives \$user[0-9]*.(name)\b(?!\w). The dot between
		// them stays unescaped, so any single character joins word and attr, and group 1 is the
		// attribute.
		return escape(word) + "[0-9]*.(" + attr + ")\\b(?!\\w)";
	}

	public static Pattern getAttributeMatchPattern(String word, String attr) {
		return getMatchPattern(getAttributeMatchRegex(word, attr));
	}

	public static String getExactWordMatchRegex(String word) {
		return escape(word) + "[0-9]*\\b(?!\\w)";
	}

	/**
	 * Uses find, so the pattern may match anywhere in the text rather than the whole string.
	 */
	public static boolean isExactWordMatch(Pattern pattern, String word) {
		return  pattern.matcher(word).find();
	}
	
	public static Pattern getExactWordMatchPattern(String word) {
		return getMatchPattern(getExactWordMatchRegex(word));
	}
	
	public static Pattern getMatchPattern(String regex) {
		return Pattern.compile(regex, Pattern.UNICODE_CHARACTER_CLASS);
	}

	/**
	 * Only acts when name starts with "$". Otherwise the text comes back unchanged.
	 */
	public static String replaceExactAttribute(String str, String name, String attr,
			String updatedAttr, Pattern patternMatch) {
		if (name.startsWith("$")) {

			Matcher matcher = patternMatch.matcher(str);

			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {

				// Keeps the matched text before and after group 1 and puts updatedAttr between
				// them. Escaping stops "$" or "\" in it from being read as group references.
				matcher.appendReplacement(sb, escape(str.substring(matcher.start(), matcher.start(1))
						+ updatedAttr + str.substring(matcher.end(1), matcher.end())));

			}
			matcher.appendTail(sb);
			return sb.toString();

		}

		return str;
	}
	
	
	public static String replaceExactWord(String str, String word, String newWord, Pattern patternMatch) {
		
		if(word.startsWith("$")){
			
			Matcher mat1 = patternMatch.matcher(str);
			
			StringBuffer sb = new StringBuffer();
			while(mat1.find()){
				
				// Each match is replaced by newWord plus the suffix that
				// Expression.getEntitySuffix returns for the matched entity text.
				String entityName = mat1.group(0).trim();
				String entitySuffix = Expression.getEntitySuffix(entityName);
				
				mat1.appendReplacement(sb,  escape(newWord) + entitySuffix);
				
			}
			
			mat1.appendTail(sb);
			
			return sb.toString();
			
		}
		else {
			Pattern pattern = Pattern.compile(getExactWordMatchRegex(word), Pattern.UNICODE_CHARACTER_CLASS);
			Matcher mat1 = pattern.matcher(str);
			
			return mat1.replaceAll(escape(newWord));

		}
		
	}
	
	/**
	 * Pairs the n-th entity match in newWord with the n-th parameter match in word and appends
	 * those parameters to the entity. Pairing stops when either side runs out, and the rest of
	 * newWord is copied through.
	 */
	public static String addParametersInWord(String word, String newWord) {
		
		StringBuffer sb = new StringBuffer();
		
		Matcher mat2 = ScriptUtils.codePatternOnlyEntity.matcher(newWord);
		Matcher mat3 = ScriptUtils.codePatternOnlyParameters.matcher(word);
		
		while(mat2.find() && mat3.find()){
			
			String paramters = mat3.group(0).trim();
			mat2.appendReplacement(sb,  escape(mat2.group(0) + paramters));
		}
		
		mat2.appendTail(sb);
		
		return sb.toString();
		
	}
}
