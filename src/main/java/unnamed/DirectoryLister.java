/*
 * Background thread that lists either the file-system roots (for the path "/") or the entries of
 * one directory, and hands them to a BrowserController for display. On the browser's first run it
 * also builds the menu, label graphics and scroll list before populating. Failures restore the
 * caller's screen, wait 100 ms and show an alert: access denied for a SecurityException, otherwise
 * the error text. An opened FileConnection is closed in every case.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import com.raltelin.ImageDownloader;
import com.raltelin.UiController;

final class DirectoryLister extends Thread
{
	private final String path;
	private final BrowserController browser;
	
	DirectoryLister(final BrowserController browser, final String input)
	{
		this.browser = browser;
		path = input;
	}

	public final void run()
	{
		Enumeration rootsEnum = null;
		FileConnection connection = null;
		
		boolean isRoot = false;
		
		try
		{
			if (path.equals("/"))
			{
				rootsEnum = FileSystemRegistry.listRoots();
				isRoot = true;
			}
			else if ((connection = (FileConnection)Connector.open("file://" + path)) != null)
				rootsEnum = connection.list();
			
			// First-run setup happens once because the flag is cleared at once; the menu draws
			// into an offscreen image one screen wide and one font line high, whose Graphics is
			// kept in browser.graphics.
			if (BrowserController.isFirstRun(browser))
			{
				BrowserController.clearFirstRun(browser, false);
				
				final Image base = Image.createImage(FormCanvas.screenWidth, UiConstants.fontHeight);
				browser.graphics = base.getGraphics();
				
				BrowserController.setMenu(browser, new LabelItem(base, UiController.mainCanvas));
				BrowserController.getMenu(browser).onPress(0, FormCanvas.defaultFontHeight + 2);
				BrowserController.getMenu(browser).select(true);
				BrowserController.getMenu(browser).setVisible(false);
				
				BrowserController.getListModel(browser).onPress(0, BrowserController.getMenu(browser).lineSpacing);
				
				browser.menu = new ScrollMenu(null);
				browser.buildScreen();
				browser.updateCommands();
			}
			
			browser.populate(rootsEnum, isRoot);
			
			BrowserController.getListModel(browser).updateScrollMetrics();
			// The current directory is recorded only after populate succeeds, so an exception
			// while listing leaves the previous directory in place.
			BrowserController.setCurrentDir(browser, path);
			
			browser.paintList();
		}
		catch (final SecurityException e)
		{
			try
			{
				browser.updateCommands();
				
				// With no target the session list is refreshed; otherwise the target is posted
				// back to the host, and only then is the alert shown.
				if (BrowserController.getTarget(browser) == null)
					UiController.instance.refreshSessions();
				else
					BrowserController.getHost(browser).postResult(BrowserController.getTarget(browser));
				
				Thread.sleep(100);
				ImageDownloader.showMessage(Strings.accessDeniedMessage);
				UiController.mainCanvas.setQueueAlerts(false);
				UiController.mainCanvas.showNextAlert();
			}
			catch (final Exception e2) {e2.printStackTrace();}
		}
		catch (final Throwable t)
		{
			try
			{
				browser.updateCommands();
				
				if (BrowserController.getTarget(browser) == null)
					UiController.instance.refreshSessions();
				else
					BrowserController.getHost(browser).postResult(BrowserController.getTarget(browser));
				
				Thread.sleep(100);
				
				// A throwable without a message gets the generic no-details text after the prefix.
				if (t.getMessage() != null)
					ImageDownloader.showMessage(Strings.errorPrefix + t.getMessage());
				else
					ImageDownloader.showMessage(Strings.errorPrefix + Strings.noDetailsText);
				
				UiController.mainCanvas.setQueueAlerts(false);
				UiController.mainCanvas.showNextAlert();
			}
			catch (final Exception e2) {e2.printStackTrace();}
		}
		finally
		{
			try
			{
				// Close errors are ignored so they don't escape run.
				if (connection != null)
					connection.close();
			}
			catch (final Exception e) {}
		}
	}
}
