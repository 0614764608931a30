/*
 * Parses a string with a fixed layout: characters 20 to 23 become code, characters 24 to 31 become
 * token, and the text from index 40 on is split on "c080" into alternating names and values. These
 * are kept in two parallel Vectors and read back by index.
 */
package unnamed;

import java.util.Vector;

public final class KeyValueList {
	private Vector names = new Vector();

	private Vector values = new Vector();

	public String code;
	
	public String token;

	/**
	 * Reads the code and token from fixed positions and the key-value pairs
	 * that follow offset 40.
	 * 
	 * @param str
	 */
	public KeyValueList(String str) {
		this.code = str.substring(20, 24);
		this.token = str.substring(24, 32);
		parsePairs(str);
	}

	private void parsePairs(String str) {
		try {
			String newstr = str.substring(40);
			String[] keyval = StringUtil.split(newstr, "c080", true);

			// Integer division drops an unpaired last piece, so 5 pieces give 2 pairs.
			int val = keyval.length / 2;
			for (int i = 0; i < val; i++) {
				names.addElement(keyval[i << 1]);
				values.addElement(keyval[(i << 1) + 1]);
			}
		} catch (Exception ex) {
		            // A string shorter than 40 characters makes substring throw. The error is
		            // printed and the list stays empty.
		            ex.printStackTrace();
        }
	}

	public final String getName(int index) {
		return (String) names.elementAt(index);
	}

	public final String getValue(int index) {
		return (String) values.elementAt(index);
	}

	public final int size() {
		return names.size();
	}

}
