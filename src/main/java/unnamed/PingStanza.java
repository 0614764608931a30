package unnamed;

/**
 * Keep-alive for an XMPP stream: a single space between stanzas (RFC 6120 whitespace ping).
 */
final class PingStanza {
	static String build() {
		return " ";
	}
}
