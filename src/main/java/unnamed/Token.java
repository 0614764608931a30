/*
 * Holds a name and a separator character, read through static accessors; the formatter argument is
 * not stored.
 */
package unnamed;

class Token
{
	private String name;
	private char separator;

	public Token(HtmlFormatter formatter, String name, char separator)
	{
		this.name = name;
		this.separator = separator;
	}

	static String getName(Token token) {
		return token.name;
	}

	static char getSeparator(Token token) {
		return token.separator;
	}
}
