/*
 * Computes the DIGEST-MD5 response in calculate, which returns the comma-separated directive list
 * as UTF-8 bytes. All hashing goes through one Md5Digest by way of hash. The user:realm:password
 * hash stays in a field until clear zeroes it.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

/**
 * Builds the client response of SASL DIGEST-MD5 (RFC 2831, qop "auth") on Md5Digest. The user
 * name is the local part of the account id.
 */
final class DigestMd5Calculator {
	private Md5Digest md5 = new Md5Digest();
	private byte[] userHash;

	final byte[] calculate(String jid, char[] password, byte[] nonce, String realm, String digestUri) throws IOException {
		// For example, "alice@host" gives "alice"; an id without '@' is used whole.
		String user = jid.indexOf('@') != -1 ? jid.substring(0, jid.indexOf('@')) : jid;
		String nonceText = new String(nonce);
		// The cnonce is the hex MD5 of a random long's decimal text, so each call gets a fresh
		// one.
		String cnonce = Md5Digest.toHex(hash(Long.toString(new Random().nextLong()).getBytes()));
		userHash = hash((user + ":" + realm + ":" + new String(password)).getBytes("UTF-8"));
		byte[] tail = (":" + nonceText + ":" + cnonce).getBytes();
		// A1 joins the raw 16-byte hash, not its hex form, to ":nonce:cnonce" before hashing
		// again.
		byte[] a1 = new byte[userHash.length + tail.length];
		System.arraycopy(userHash, 0, a1, 0, userHash.length);
		System.arraycopy(tail, 0, a1, userHash.length, tail.length);
		String ha1 = Md5Digest.toHex(hash(a1));
		String ha2 = Md5Digest.toHex(hash(("AUTHENTICATE:" + digestUri).getBytes()));
		// nc is always 00000001, which is only valid because each call makes a new cnonce.
		String response = Md5Digest.toHex(hash((ha1 + ":" + nonceText + ":00000001:" + cnonce + ":auth:" + ha2).getBytes()));
		return ("username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + nonceText + "\",cnonce=\"" + cnonce
				+ "\",nc=00000001,qop=auth,digest-uri=\"" + digestUri + "\",response=" + response + ",charset=utf-8").getBytes("UTF-8");
	}

	// drops the hashed credentials
	final void clear() {
		if (userHash != null) {
			for (int i = 0; i < userHash.length; ++i) {
				userHash[i] = 0;
			}
			userHash = null;
		}
	}

	private byte[] hash(byte[] data) {
		byte[] out = new byte[16];
		md5.update(data, 0, data.length);
		md5.digest(out, 0);
		return out;
	}
}
