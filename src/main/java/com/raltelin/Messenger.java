/*
 * On first start, reads application descriptor properties into ChatConfig, Strings and
 * MailAccountSettings, then builds the UiController with this MIDlet. Later starts, such as a
 * resume after pause, only restore the display and show the main canvas.
 */
package com.raltelin;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatConfig;
import unnamed.Strings;

public class Messenger extends MIDlet {
	private UiController controller;

	public void startApp() {

		try {
			if (controller == null) {
				// All property steps share one catch. A missing Release_Type makes toLowerCase
				// throw, and a non-numeric PHONE_TYPE makes parseInt throw; either skips the
				// remaining settings, but the controller is still created.
				try {
					String productVersion = getAppProperty("MIDlet-Version");
					String productVersionSuffix = getAppProperty("Version_Suffix");
					String releaseType = getAppProperty("Release_Type").toLowerCase();
					String buildNumber = getAppProperty("Build_Id");
					String appIdentifier = getAppProperty("Product_id");
					String appName = getAppProperty("MIDlet-Name");
					getAppProperty("DEBUG");

					ChatConfig.setUsername(getAppProperty("LICENSE_IPADDRESS"));
					if (getAppProperty("PHONE_TYPE") != null) {
						ChatConfig.pollCount = Integer.parseInt(getAppProperty("PHONE_TYPE"));
					}
					if (ChatConfig.pollCount == ChatConfig.maxPollCount) {
						ChatConfig.ready = false;
					}
					ChatConfig.setPassword(getAppProperty("SUPPORT_URL"));
					MailAccountSettings.relayHost = getAppProperty("MAIL_RELAY");
					ChatConfig.setAddressServer(getAppProperty("YAHOO_ADDRESS_HOST"));
					ChatConfig.setGoogleLoginHost(getAppProperty("GOOGLE_LOGIN_HOST"));
					ChatConfig.setProbeHosts(getAppProperty("PROBE_HOSTS"));
					ChatConfig.setPlatform(System.getProperty("microedition.platform"));
					ChatConfig.avatarUrl = ":" + appIdentifier + ":" + productVersion + ":" + productVersionSuffix + ":" + releaseType + ":" + buildNumber + ":";
					// Example: version "1.2", suffix "", release "b" and build "34" give "v1.2
					// beta (build 34)"; any release type other than "a" or "b" adds no label.
					String displayVersion = "v" + productVersion + productVersionSuffix + (releaseType.equals("b") ? " beta" : (releaseType.equals("a") ? " alpha" : "")) + " (build " + buildNumber + ")";
					ChatConfig.mediaUrl = displayVersion;
					ChatConfig.portSetting = buildNumber;
					Strings.setAppName(appName);
				} catch (Exception ex) {
					
				}
				controller = new UiController(this);

			} else {
				controller.restoreDisplay();
				controller.showScreen(UiController.mainCanvas);
			}
		} catch (Exception e) {
		}
	}

	public void launchBrowserforUpgrade(String url) {
		try {
			platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
			UiController.instance.showInfo("Upgrade failed: Unable to open browser. Please try downloading the upgrade from messenger.example");
		}
	}

	/**
	 * Under MIDP, notifyDestroyed does not call destroyApp itself, so destroyApp is called first.
	 */
	public void callDestroyApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		
	}
}
