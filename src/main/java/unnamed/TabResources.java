package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Tab icons of the settings screen (PreferenceUI), from the image archive.
 */
final class TabResources
{
	static final Image MAIN = ImageBank.loadImage(5);
	static final Image LIST = ImageBank.loadImage(10);
	static final Image FOOTER = ImageBank.loadImage(4);
	static final Image ACTION = ImageBank.loadImage(9);

	private TabResources()
	{
	}
}
