package com.selnolia.jload.load;

import java.util.HashMap;

public class Util {

	public static final char DELIMETER = '$';

	/**
	 * Replaces each $name$ with a value. The variables map is checked first, then LOGIN and
	 * PASSWORD from user. For example, "id=$LOGIN$" with login "user0" gives "id=user0". user is
	 * dereferenced only for those two names. An unmatched '$' or an unknown name exits the
	 * process.
	 */
	public static String substituteVars(
		String string,
		HashMap variables,
		User user,
		String elementName) {
		
		StringBuffer result = new StringBuffer();
		int curpos = 0;
		while (true) {
			// find the beginning of a variable
			int varStart = string.indexOf(DELIMETER, curpos);
			if (varStart < 0) break;

			// copy everything up to the variable
			result.append(string.substring(curpos, varStart));

			// find the end of the variable
			int varEnd = string.indexOf(DELIMETER, varStart + 1);
			if (varEnd < 0) {
				System.out.println("Missing end delimiter in element " + elementName);
				System.exit(1);
			}

			// replace the variable
			String name = string.substring(varStart + 1, varEnd);
			
			String value = null;
			if (variables.containsKey(name)) {
				value = (String)variables.get(name);
			} else if (name.equals("LOGIN")) {
				value = user.getLogin();
			} else if (name.equals("PASSWORD")) {
				value = user.getPassword();
			} else {
				System.out.println("Unresolved symbol: " + name + " in element "
					 + elementName + " with value " + string);
				System.exit(1);
			}
			result.append(value);

			// continue after the ending delimiter
			curpos = varEnd + 1;
		} // while
		// we're done with substitutions. Append the non-variable data at the end
		result.append(string.substring(curpos));
		
		return result.toString();
	}
} // class
