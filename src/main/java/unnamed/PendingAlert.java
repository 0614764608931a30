package unnamed;

import java.util.Vector;

/**
 * The data of an alert that FormCanvas.showAlert queues while another alert is shown.
 */
final class PendingAlert {

	byte type;
	String text;
	ScrollMenu menu;
	MessageHandler listener;
	String primaryLabel;
	String secondaryLabel;
	Vector items;

	PendingAlert(FormCanvas canvas, byte type, String text, ScrollMenu menu, MessageHandler listener,
			String primaryLabel, String secondaryLabel, Vector items) {
		this.type = type;
		this.text = text;
		this.menu = menu;
		this.listener = listener;
		this.primaryLabel = primaryLabel;
		this.secondaryLabel = secondaryLabel;
		this.items = items;
	}

	/**
	 * Drops the references once the alert has been answered.
	 */
	void release() {
		text = null;
		menu = null;
		listener = null;
		primaryLabel = null;
		secondaryLabel = null;
		items = null;
	}
}
