/*
 * Captures one named value from response text. A fixed value set with setValue wins; otherwise the
 * value is the text between the first occurrence of leading and the next trailing after it. A
 * missing marker prints an error and exits the process.
 */
package com.selnolia.jload.load;

public class Variable {
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setLeading(String leading) {
		this.leading = leading;
	}
	
	public void setTrailing(String trailing) {
		this.trailing = trailing;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public String findValue(String string) {
		if (value != null) return value;

		if (string == null) return null;

		int leadingStart = string.indexOf(leading);

		if (leadingStart < 0) {
			System.out.println("ERROR: could not find leading " + leading + " in text");
			System.out.println(string);
			System.exit(1);
		}

		// With leading "id=" and trailing "&", the text "a=1&id=42&b" yields "42".
		int valStart = leadingStart + leading.length();
		int valEnd = string.indexOf(trailing, valStart);

		if (valEnd < 0) {
			System.out.println("ERROR: could not find trailing " + trailing + " in text");
			System.out.println(string.substring(valStart));
			System.exit(1);
		}

		return string.substring(valStart, valEnd);
	}

	private String name;
	private String leading;
	private String trailing;
	private String value = null;
} // class
