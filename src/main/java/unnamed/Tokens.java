package unnamed;

/**
 * Yahoo protocol values, as lower-case hex unless noted. YahooConnection's constructor assigns the
 * fields and isLoggedIn() clears them; the final ones are read only.
 */
final class Tokens {
	static String zeroId, zeroSessionId, idOne, idFive, char31, char32, char2d31, char34, char39, char36,
		suffixC080, ymsgUpper, ymsgLower, svc0010, svc0001, svc0012, svc0002, svc0006, svc0011, svc0015,
		svc0018, svc0019, svc001a, svc001b, svc000b, svc004b, svc001c, svc001d, svc000f, svc0054, svc0055,
		svc0057, svc0083, svc0084, svc0085, svc0089, svc00c6, svc00d6, svc00e7, svc00f1, svc00f0,
		tok30c080, tok31c080, tok33c080, tok34c080, tok35c080, tok37c080, tok8037c080, tok3133c080,
		tok3134c080, tok3530c080, tok3532c080, tok3534c080, tok3536c080, tok3533c080, tok3537c080,
		tok3539c080, tok3635c080, tok3838c080, tok323136c080, tok323233c080, tok323234c080, tok323433c080,
		tok323534c080, tok323634c080, tok3636c080, tok3439c080, altEndTag, escapeStart, escapeEnd,
		escapeHide, escapeBold, escapeReset, escapeUnderline, fontOpenHex, gtHex, fontCloseHex,
		fadeOpenHex, fadeCloseHex, xMark, hashMark, dingTag, typingKey;

	/** Key 15 between two separators (NEWCONTACT). */
	static final String REQUEST_EMAIL_KEY = "c0803135c080";
	/** Key 97. */
	static final String AUTHORIZE_STATUS_KEY = "3937c080";
	/** VERIFY, the packet sent without a body or session id. */
	static final String NOTIFY = "004c";
}
