/*
 * Drives a file browser screen that opens files or picks a folder to save into. The first
 * constructor sets up open mode and the second sets up save mode with the bytes and file name to
 * write. Both call init, which builds the list view and starts listing "/" through navigate.
 * populate rebuilds two parallel vectors: row names in names, and ListNode rows in entries, with
 * directories first. updateCommands rebuilds the menu for the selected row. onMessage runs the
 * chosen command, and release nulls the shared state once the browser finishes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.raltelin.ImageDownloader;
import com.raltelin.UiController;

public final class BrowserController extends ItemContainer implements MessageHandler {
	/**
	 * ListNode rows shown by listModel, kept at the same indexes as names.
	 */
	private Vector entries = new Vector();
	/**
	 * Index into names; reset to 0 by populate and updated from listModel only on keys -1 and -2.
	 */
	private int selected = 0;
	/**
	 * Directory being shown, with a trailing '/' in every path openSelected and the back command
	 * build, e.g. "/root1/photos/".
	 */
	private String currentDir = "/";
	private Vector names = new Vector();
	/**
	 * Count of leading rows that are directories, including ".."; openSelected and onKeyPressed
	 * open only rows below this index.
	 */
	private int dirCount = 0;
	private Image folderIcon;
	private Image fileIcon;
	private int unused = 0;
	/**
	 * When 0, populate lists directories only; any other value also lists names that pass isFile.
	 */
	private int filter = 3;
	/**
	 * Set by populate; at the root no back entry is offered and back leaves the browser instead of
	 * going up.
	 */
	private boolean atRoot = false;
	private boolean unused2 = false;
	private ImageDownloader host;
	private Object target;
	private Object linked;
	private String label;
	private ListView listModel;
	/**
	 * True only through the second constructor; it switches menus and commands to saving.
	 */
	private boolean saveMode;
	private boolean firstRun = true;
	private byte[] data;
	private String fileName;
	private Image unusedImage = null;
	private int rowId;
	/**
	 * Header row whose lineSpacing sets the list range in buildScreen and onSizeChanged.
	 */
	private LabelItem headerItem;

	/**
	 * Exceptions during setup, including those from init, are caught and dropped, so construction
	 * always returns an object.
	 */
	public BrowserController(ImageDownloader host, Object linked, String label, Object target, int rowId) {
		try {
			this.rowId = rowId;
			this.target = target;
			this.linked = linked;
			this.label = label;
			this.host = host;
			init();
		} catch (Exception e) {
		}

	}

	/**
	 * In save mode, saveHere writes data when it is non-null; otherwise it passes the folder and
	 * fileName to host.finishDownload.
	 */
	public BrowserController(ImageDownloader host, Object target, String fileName, byte[] data) {
		try {
			this.target = target;
			saveMode = true;
			this.host = host;
			this.data = data;
			this.fileName = fileName;
			init();
		} catch (Exception e) {
		}

	}

	/**
	 * If the icons fail to load, the fields stay null and rows are drawn without icons.
	 */
	private void init() {
		listModel = new ListView(UiController.mainCanvas);

		try {
			ChatConfig.loadStatusIconsSmall();
			folderIcon = Icons.folderImage;
			fileIcon = Icons.fileImage;
		} catch (Exception e) {
		}

		// Listing runs on its own thread, so the list may still be empty when the constructor
		// returns.
		navigate(currentDir);
	}
	/**
	 * paintList draws through this field, so it must be non-null whenever paintList runs.
	 */
	Graphics graphics;

	public final void paintList() {
		graphics.setColor(13684936);
		graphics.fillRect(0, 0, FormCanvas.screenWidth, FormCanvas.screenHeight);
		graphics.setColor(0);
		String s = "";
		if (names.size() > 0) {
			// Shows the current directory without its leading slash; at the root the selected
			// item's name is shown instead.
			// The selection is read once: the lister thread may empty the list between two reads.
			ListNode selectedItem = listModel.getSelectedItem();
			if (currentDir.length() > 1) {
				s = currentDir.substring(1, currentDir.length());
			} else if (selectedItem != null) {
				s = selectedItem.name;
			}

			graphics.drawString(s, 5, 0, 20);
		}

	}

	/**
	 * A null enumeration returns before the repaint and menu update, but atRoot has already been
	 * changed.
	 */
	final void populate(Enumeration enumeration, boolean root) {
		try {
			atRoot = root;
			if (enumeration == null) {
				return;
			}
			names.removeAllElements();
			entries.removeAllElements();
			dirCount = 0;
			selected = 0;
			// Below the root a ".." row sits at index 0 and counts as a directory, so it opens the
			// parent.
			if (!root) {
				names.addElement("..");
				ListNode upNode = new ListNode("..");
				upNode.setTextColor(0xffffff);
				entries.addElement(upNode);
				dirCount++;
			}
			do {
				if (!enumeration.hasMoreElements()) {
					break;
				}
				String s = (String) enumeration.nextElement();
				// Directories are inserted at dirCount, which keeps them ahead of files in arrival
				// order. For example, "a.txt","b/","c.jpg","d/" outside the root gives
				// "..","b/","d/","a.txt","c.jpg" with dirCount 3.
				if (s.endsWith("/")) {
					names.insertElementAt(s, dirCount);
					ListNode dirNode = new ListNode(s);
					dirNode.setTextColor(0xffffff);
					entries.insertElementAt(dirNode, dirCount);
					dirNode.icon = folderIcon;
					dirCount++;
				} else if (filter != 0 && BrowserController.isFile(s)) {
					names.addElement(s);
					ListNode fileNode = new ListNode(s);
					fileNode.setTextColor(0xffffff);
					fileNode.icon = fileIcon;
					entries.addElement(fileNode);
				}
			} while (true);
			listModel.setItems(entries);
			listModel.scrollToTop();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		this.requestRepaint();
		updateCommands();
	}

	/**
	 * The menu is cleared first, so an empty listing leaves it empty.
	 */
	public final void updateCommands() {

		if (menu != null)
			menu.clearEntries();
		try {

			if (names.size() <= 0) {
				return;
			}

			String s = null;
			if (selected <= names.size() - 1) {
				s = (String) names.elementAt(selected);
			}

			// In save mode a real folder row offers saveHere and open. The ".." row and file-like
			// rows get saveHere after back and cancel.
			if (saveMode) {
				if (!s.equals("..") && !isFile(s)) {
					if (listModel.getSelectedItem() != null) {
						menu.addEntry(Strings.saveHere);
						if (!atRoot) {
							menu.addEntry(Strings.back);
						}
						menu.addEntry(Strings.cancel);
						menu.addEntry(Strings.open);
					} else {

						if (!atRoot) {
							menu.addEntry(Strings.back);
						}
						menu.addEntry(Strings.cancel);
					}
					attach(menu, this);
				} else {
					//es un archivo o el directorio superior
					if (listModel.getSelectedItem() != null) {
						if (!atRoot) {
							menu.addEntry(Strings.back);
						}
						menu.addEntry(Strings.cancel);
						menu.addEntry(Strings.saveHere);
					} else {
						//  navegando
						if (!atRoot) {
							menu.addEntry(Strings.back);
						}
						menu.addEntry(Strings.cancel);
					}
					attach(menu, this);
				}
			} else if (isFile(s)) {

				//es un archivo
				if (listModel.getSelectedItem() != null) {
					//archivo seleccionado
					if (!atRoot) {
						menu.addEntry(Strings.back);
					}
					menu.addEntry(Strings.cancel);
					menu.addEntry(Strings.loadFile);
				} else {
					//recorriendo
					if (!atRoot) {
						menu.addEntry(Strings.back);
					}
					menu.addEntry(Strings.cancel);
				}

				attach(menu, this);
			} else {
				if (!s.equals("..")) {
					if (listModel.getSelectedItem() != null) {
						//selecciona una carpeta
						if (!atRoot) {
							menu.addEntry(Strings.back);
						}
						menu.addEntry(Strings.cancel);
						menu.addEntry(Strings.open);
					} else {
						//navegando de contenido
						if (!atRoot) {
							menu.addEntry(Strings.back);

						}
						menu.addEntry(Strings.cancel);
					}
					attach(menu, this);
				} else {

					//seleccionando directorio superior
					if (!atRoot) {
						menu.addEntry(Strings.back);
					}
					menu.addEntry(Strings.cancel);
					attach(menu, this);
				}
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * For "..", the parent is cut at the second-to-last '/': "/a/b/" gives "/a/", and "/a/" gives
	 * "/". For "/", lastIndexOf gets a negative start, returns -1, and the result is "/".
	 */
	private void openSelected() {
		String s = (String) names.elementAt(selected);
		if (s.equals("..")) {
			int i;
			if ((i = currentDir.lastIndexOf('/', currentDir.length() - 2)) != -1) {
				String parentDir = currentDir.substring(0, i + 1);
				navigate(parentDir);
			} else {
				navigate("/");
			}
			return;
		}
		// File rows sit at or after dirCount and are ignored here.
		if (selected < dirCount) {
			navigate(currentDir + s);
		}
	}

	/**
	 * True when the name has at least 5 characters and contains a dot anywhere: "a.txt" is true,
	 * "a.jp" is false.
	 */
	private static boolean isFile(String s) {
		int i = s.length() - 4;
		if (i < 1) {
			return false;
		}
		if (s.indexOf('.') != -1) {
			return true;
		}
		return false;
	}

	private String fullPath() {
		return "file://" + currentDir + names.elementAt(selected);
	}

	/**
	 * Only starts the listing thread; currentDir itself is changed only by the back command and
	 * setCurrentDir.
	 */
	private void navigate(String s) {
		(new DirectoryLister(this, s)).start();
	}

	/**
	 * Nulls every field that the handlers dereference, so this must be the last call made on the
	 * browser.
	 */
	private void release() {

		currentDir = null;
		if (names != null) {
			names.removeAllElements();
		}
		names = null;
		folderIcon = null;
		fileIcon = null;
		host = null;
		linked = null;
		target = null;
		label = null;
		destroy();
		if (entries != null) {
			entries.removeAllElements();
		}
		entries = null;
		listModel = null;
		data = null;
		fileName = null;
		unusedImage = null;
		menu = null;
		headerItem = null;
		graphics = null;

	}

	/**
	 * selected is synced from listModel only on -1 and -2, so the open check uses the last synced
	 * index.
	 */
	public final void onKeyPressed(int i) {
		try {
			if ((i == -5 || i == 13 || i == softKeyTwoCode) && listModel.getSelectedItem() != null) {
				if (selected < dirCount) {
					openSelected();
				}
			} else if (i == -1 || i == -2) {
				selected = listModel.getSelectedIndex();

			} else if (ChatConfig.platform.startsWith("sony") && i == -11) {
				String s = Strings.back;
				onMessage((byte) 1, s, (byte) 0, null);
			}
			requestRepaint();
			updateCommands();
			try {
				Thread.sleep(100);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			// The 100 ms pause gives the listing thread time before the header is redrawn.
			paintList();
			int j = UiController.mainCanvas.getGameAction(i);
			// Game actions 1 and 6 are Canvas UP and DOWN; the menu is refreshed again for the
			// moved selection.
			if (j == 1 || j == 6) {

				requestRepaint();
				updateCommands();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Only type 1 is handled, and commands are matched by comparing s with the menu label strings.
	 */
	public final void onMessage(byte type, String s, byte subType, Vector vector) {
		if (type != 1) {
			return;
		}
		if (s.equals(Strings.close)) {

			// With no target, the session list is refreshed; otherwise the target is handed back
			// to the host.
			if (target == null) {
				UiController.instance.refreshSessions();
			} else {
				host.postResult(target);
			}

			release();
		}

		if (s.equals(Strings.open)) {
			if (listModel.getSelectedItem() != null) {
				openSelected();
				paintList();
			}
			return;
		}
		if (s.equals(Strings.back)) {
			// Below the root, currentDir is cut to its parent with the same rule as openSelected,
			// then relisted.
			if (!atRoot) {
				int i;
				if ((i = currentDir.lastIndexOf('/', currentDir.length() - 2)) != -1) {
					currentDir = currentDir.substring(0, i + 1);
				} else {
					currentDir = "/";
				}
				navigate(currentDir);
				try {
					Thread.sleep(100);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				paintList();
				return;
			}

			// At the root, save mode with no target cancels the pending download; any other case
			// returns the target to the host.
			if (saveMode && target == null) {
				host.finishDownload(null, null);
				host.updateDialog(false);
				UiController.instance.showInfo(Strings.saveCancelled);
				UiController.instance.refreshSessions();

			} else {
				host.postResult(target);
			}
			release();
			return;
		}
		if (s.equals(Strings.loadFile)) {
			if (listModel.getSelectedItem() != null) {
				String path = fullPath();
				String selectedName = (String) names.elementAt(selected);
				(new FileLoader(this, path, selectedName)).start();
			}
			return;
		}
		if (s.equals(Strings.saveHere)) {
			if (listModel.getSelectedItem() != null) {
				String targetDir = fullPath().substring(0, fullPath().lastIndexOf('/') + 1);
				if (!ImageDownloader.isWritable(targetDir)) {
					ImageDownloader.showMessage(Strings.folderNotWritable);
					return;
				}
				// Writing bytes keeps the browser open; the download path releases it at once.
				if (data != null) {
					ImageDownloader.writeFile(this, data, fileName, targetDir);
				} else {
					host.finishDownload(targetDir, fileName);
					release();
				}
				UiController.mainCanvas.setQueueAlerts(false);
				UiController.mainCanvas.showNextAlert();
			}
			return;
		}
		if (s.equals(Strings.cancel)) {
			if (saveMode) {

				if (target == null) {
					host.finishDownload(null, null);
					host.updateDialog(false);
					UiController.instance.showInfo(Strings.saveCancelled);
					UiController.instance.refreshSessions();
				} else {
					host.postResult(target);
				}

				UiController.mainCanvas.setQueueAlerts(false);
				UiController.mainCanvas.showNextAlert();
			} else {
				host.postResult(target);
			}

			release();
		}

	}

	/**
	 * Title depends on saveMode; the header is added before the list so it sits above it.
	 */
	public final void buildScreen() {
		try {
			if (saveMode) {
				setTitle(Strings.saveTitle);
			} else {
				setTitle(Strings.openTitle);
			}

			// headerItem must be set through setMenu before this; the list range is set from its
			// height.
			this.addItem(headerItem);

			this.addItem(listModel);
			this.listModel.onPress(0, this.headerItem.lineSpacing);
			// A fresh menu replaces any earlier one; updateCommands fills it later.
			this.menu = new ScrollMenu(null);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void onSizeChanged(int i, int j) {
		super.onSizeChanged(i, j);
		if (listModel != null) {
			// Recompute the list range from headerItem after a resize.
			listModel.onPress(0, headerItem.lineSpacing);
		}

	}

	/**
	 * Static accessors below give package code access to private fields of a given browser.
	 */
	static ImageDownloader getHost(BrowserController browser) {
		return browser.host;
	}

	static Object getLinked(BrowserController browser) {
		return browser.linked;
	}

	static String getLabel(BrowserController browser) {
		return browser.label;
	}

	/**
	 * Returns rowId, the last constructor argument of open mode.
	 */
	static int getMode(BrowserController browser) {
		return browser.rowId;
	}

	static boolean isFirstRun(BrowserController browser) {
		return browser.firstRun;
	}

	/**
	 * Ignores value; always clears firstRun and returns false.
	 */
	static boolean clearFirstRun(BrowserController browser, boolean value) {
		browser.firstRun = false;
		return false;
	}

	/**
	 * Stores the header that buildScreen adds and reads lineSpacing from.
	 */
	static LabelItem setMenu(BrowserController browser, LabelItem labelItem) {
		browser.headerItem = labelItem;
		return labelItem;
	}

	static LabelItem getMenu(BrowserController browser) {
		return browser.headerItem;
	}

	static ListView getListModel(BrowserController browser) {
		return browser.listModel;
	}

	static String setCurrentDir(BrowserController browser, String s) {
		browser.currentDir = s;
		return s;
	}

	static Object getTarget(BrowserController browser) {
		return browser.target;
	}
}
