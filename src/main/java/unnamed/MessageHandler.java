/*
 * Callback that receives one decoded message: its channel, sender, type and contact list.
 */
package unnamed;

import java.util.Vector;

public interface MessageHandler {
	void onMessage(byte flapChannel, String senderUin, byte msgType,
			Vector contactList);
}
