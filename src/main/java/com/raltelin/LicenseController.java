/*
 * Runs the client's license lifecycle: activation, periodic checks, deactivation, trial requests
 * and upgrade checks, each sent to a license server over a PollingConnection. Each operation sets
 * requestType and mode, builds its query in sendRequest or requestTrial, and onData routes the
 * reply to a handler by requestType. Results are written to two record stores through
 * RecordStoreManager. The write completion comes back through setRange or setEntry, which continue
 * the flow, so the UI update after a save happens only once the write reports back. Outcomes are
 * shown on a MenuScreen through onResult, with a status code and the mode page.
 */
package com.raltelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import unnamed.BrowserTreeScreen;
import unnamed.ChatConfig;
import unnamed.Base64;
import unnamed.Endpoints;
import unnamed.MenuScreen;
import unnamed.PollingConnection;
import unnamed.ProtocolListener;
import unnamed.RecordStoreManager;
import unnamed.StringUtil;
import unnamed.Strings;
import unnamed.ValueSink;

/**
 * Keeps all license and upgrade state in instance fields that are shared between the request,
 * response and store callbacks. It is therefore built for one operation at a time: starting a new
 * request overwrites requestType, mode and statusCode.
 */
public final class LicenseController implements ProtocolListener, ValueSink
{
    /** Screen modes, the same numbers passed as the mode of form.onResult. */
    public static final int HOME = 1, CODE = 2, ERROR = 3, REGISTRATION = 4, UPGRADE = 5;
    private MenuScreen form;
    private Object pendingAction;
    private String deviceInfo;
    /**
     * Status of the last operation: -2 means not yet set, -1 means in progress, 0 to 2 are the
     * results that get saved, and 3, 6 and 7 are the invalid-response, network and parse/request
     * errors that setStatus labels.
     */
    private int statusCode = -2;
    /**
     * Status read back from the license record by loadLicense. It is restored into statusCode when
     * no server check is needed.
     */
    private int storedCode = -2;
    /**
     * Captured once in the constructor. Every expiry, threshold, warn and upgrade comparison uses
     * this single value, not a fresh clock read.
     */
    private int currentDate;
    private char licenseType;
    private int expiryDate;
    private int thresholdDate;
    private int warnDate;
    private String message;
    private String savedMessage;
    /**
     * Static, so the key loaded or received by one instance is what hasDeviceKey and getDeviceKey
     * report everywhere.
     */
    private static String deviceKey;
    private boolean showDateAlert;
    private boolean needsCheck = false;
    private RecordStoreManager licenseStore;
    private int storedTime;
    /**
     * Read from the record slot that saveLicense fills with currentDate, so it holds the date of
     * the last save.
     */
    private int lastCheck;
    public String customerId = "";
    /**
     * Selects the server call and the onData branch: 1 activate, 2 check, 3 deactivate, 4 upgrade
     * info, 5 trial. The default value 0 leads to the account-status branch in onData.
     */
    private int requestType;
    /**
     * Page of the form that results go to, using the HOME to UPGRADE numbers.
     */
    private int mode;
    private String previousKey;
    private String upgradeMessage;
    private String upgradeVersion;
    private String minVersion;
    private int latestVersion = 0;
    private int upgradeLevel = 0;
    private int upgradeCode;
    /**
     * User's choice for the stored upgrade: 0 means none yet, 1 means accepted, 2 means skipped.
     * shouldUpgrade and handleUpgradeCode read it.
     */
    private int upgradeAction;
    private RecordStoreManager upgradeStore;
    private boolean upgradeRequired;
    private final String baseUrl = Endpoints.defaultHost+"/LKM/Webapp/public_html/getupgradeinfo.php";
    private PollingConnection connection;
    private String requestUrl;
    private boolean cancelled;

    /**
     * Builds deviceInfo as ":A:<device info>:", the value later sent as DVCI in every request.
     */
    public LicenseController() {
        super();
        currentDate = StringUtil.getDate();
        final StringBuffer sb = new StringBuffer();
        new StringBuffer().append("Device INFo :::: ").append(ChatConfig.getDeviceInfo()).toString();
        sb.append(":").append('A').append(":").append(ChatConfig.getDeviceInfo()).append(":");
        deviceInfo = sb.toString();
        sb.delete(0, sb.length());
    }

    /**
     * Loads the stored license first, because hasDeviceKey depends on the key that loadLicense
     * restores. With a key, the device is re-checked; without one, the form is opened and
     * activation starts on the HOME page.
     */
    final void start() {
        this.loadLicense();
        UiController.mainCanvas.setFullScreenMode(false);
        UiController.mainCanvas.requestRedraw();
        if (hasDeviceKey()) {
            ChatConfig.setLoggedIn(this.isActivated());
            this.checkLicense();
            return;
        }
        this.ensureForm();
        this.activate(1);
    }
    /**
     * Shows the last saved message, or the activated text when it is empty, on the HOME page. It
     * remembers the action so that continuePending can return to it. Alerts stay queued until
     * resumePending releases them.
     */
    final void setPendingAction(final Object pendingAction) {
        UiController.mainCanvas.setQueueAlerts(true);
        this.ensureForm();
        message = savedMessage;
        statusCode = storedCode;
        if (message.length() == 0) {
            form.onResult(statusCode, 1, Strings.activatedMsg);
        }
        else {
            form.onResult(statusCode, 1, message);
        }
        this.pendingAction = pendingAction;
    }
    /**
     * Forces upgradeRequired before the check, so that codes 3 and 4 in handleUpgradeCode always
     * show the upgrade page, whatever upgradeAction was saved.
     */
    final void deferUpgrade(final Object pendingAction) {
        UiController.mainCanvas.setQueueAlerts(true);
        this.pendingAction = pendingAction;
        this.ensureForm();
        upgradeRequired = true;
        this.startUpgrade();
    }
    /**
     * Clears the stored upgrade record before posting event 11 with the version, so the old offer
     * is not shown again.
     */
    public final void installUpgrade() {
        this.resetUpgradeStore();
        UiController.instance.postEvent((byte)11, new Object[] { upgradeVersion });
    }
    private void ensureForm() {
        if (form == null) {
            form = new MenuScreen(this);
        }
        UiController.instance.showScreen(form);
    }
    /**
     * Only flags the cancel and posts event 4. The actual reset happens at the end of the next
     * setRange call.
     */
    public final void cancel() {
        cancelled = true;
        UiController.instance.postEvent((byte)4, (Object[]) null);
    }
    public final void finish() {
        this.reset();
        UiController.instance.postEvent((byte)14, (Object[]) null);
    }
    /**
     * Status is set to -1 before anything else, so showProgress and any early error start from the
     * in-progress state. The stored key is refreshed from getDeviceKey, which turns null into an
     * empty string.
     */
    public final void activate(final int mode) {
        try {
            statusCode = -1;
            requestType = 1;
            this.mode = mode;
            LicenseController.deviceKey = getDeviceKey();
            this.showProgress(Strings.activatingMsg);
            this.sendRequest();
        }
        catch (Exception ex) {
            statusCode = 7;
            this.showError(Strings.requestErrorMsg);
        }
    }
    /**
     * Accepts only replies with exactly 7 pipes, for example "1|Hi|K|T|x|5|8|9". Any other count,
     * or a parse failure, becomes status 3 through setStatus. Statuses 0 to 2 are persisted, and
     * the UI update then follows in setRange; any other status is shown directly.
     */
    private void handleActivationResponse(final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '|') {
                ++n;
            }
        }
        int parseFields;
        if (n != 7) {
            parseFields = 7;
        }
        else {
            parseFields = this.parseFields('|', 7, s);
        }
        if (parseFields != 0) {
            this.setStatus(3);
            return;
        }
        if (statusCode >= 0 && statusCode <= 2) {
            this.saveLicense();
            return;
        }
        this.showStatusResult();
    }
    /**
     * An expired 'X' license still goes to the server when a customer id exists: needsCheck is set
     * and status stays -1. With no customer id, the user is sent to the trial page (mode 4). Any
     * other expired type stops with an error. Before expiry, checkDates decides whether a server
     * call is needed.
     */
    public final void checkLicense() {
        statusCode = -1;
        try {
            requestType = 2;
            mode = 1;
            if (currentDate > expiryDate) {
                if (licenseType == 'X') {
                    if (customerId == null || customerId.length() == 0) {
                        statusCode = 3;
                        message = Strings.customerIdMissingMsg;
                        mode = 4;
                        this.ensureForm();
                        this.showError(message);
                        return;
                    }
                    statusCode = -1;
                    needsCheck = true;
                }
                else {
                    statusCode = 3;
                    final StringBuffer sb = new StringBuffer(25);
                    sb.append(Strings.checkPrefix).append(" ").append(Strings.licenseExpiredMsg);
                    this.showError(sb.toString());
                    sb.delete(0, sb.length());
                    return;
                }
            }
            this.checkDates();
            // With no server call needed, the stored status is re-saved. The write completion then
            // runs handleCheckResult through setRange, where the upgrade check happens.
            if (!needsCheck) {
                statusCode = storedCode;
                this.saveLicense();
                return;
            }
            this.ensureForm();
            mode = 1;
            this.showProgress(Strings.checkingMsg);
            this.sendRequest();
        }
        catch (Exception ex) {
            statusCode = 7;
            this.showError(Strings.requestErrorMsg);
        }
    }
    /**
     * Runs the same path as checkLicense, including the 'X' and customer-id handling.
     */
    public final void checkTrial() {
        this.checkLicense();
    }
    /**
     * Uses the same 7-pipe format as activation. Statuses 0 to 2 are saved, and handleCheckResult
     * runs later from setRange; other statuses go straight to handleCheckResult.
     */
    private void handleCheckResponse(final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '|') {
                ++n;
            }
        }
        int parseFields;
        if (n != 7) {
            parseFields = 7;
        }
        else {
            parseFields = this.parseFields('|', 7, s);
        }
        if (parseFields != 0) {
            this.setStatus(3);
            return;
        }
        if (statusCode >= 0 && statusCode <= 2) {
            this.saveLicense();
            return;
        }
        this.handleCheckResult();
    }
    /**
     * Reloads the stored license so the request carries the saved key. If the store cannot be
     * read, nothing is sent and the error goes to the deactivate page (mode 3).
     */
    public final void deactivate() {
        statusCode = -1;
        requestType = 3;
        mode = 3;
        this.showProgress(Strings.deactivatingMsg);
        try {
            if (!this.loadLicense()) {
                statusCode = 7;
                final StringBuffer sb = new StringBuffer(25);
                sb.append(Strings.deactivatePrefix).append(" ").append(Strings.storeErrorMsg);
                this.showError(sb.toString());
                sb.delete(0, sb.length());
                return;
            }
            this.sendRequest();
        }
        catch (Exception ex) {
            statusCode = 7;
            this.showError(Strings.requestErrorMsg);
        }
    }
    /**
     * Handles the deactivation reply, which has exactly 2 pipes, such as "0|Done|x", giving status
     * 0 and message "Done". On status 0, both stores are cleared and two closing messages are
     * shown about a second apart before finish. Any other status shows the server message.
     */
    private void handleExtendResponse(final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '|') {
                ++n;
            }
        }
        int parseFields;
        if (n != 2) {
            parseFields = 7;
        }
        else {
            parseFields = this.parseFields('|', 2, s);
        }
        if (parseFields != 0) {
            this.setStatus(3);
            return;
        }
        if (statusCode == 0) {
            this.resetLicenseStore();
            this.resetUpgradeStore();
            this.form.onResult(statusCode, 3, Strings.deactivatedMsg);
            this.form.renderScreen();
            try {
                // The sleeps run on the calling thread, so each message stays on screen for about
                // one second before the next step.
                Thread.sleep(1000L);
                this.form.onResult(statusCode, 3, Strings.closingMsg);
                this.form.renderScreen();
                Thread.sleep(1000L);
                this.finish();
            }
            catch (InterruptedException ex) {}
            return;
        }
        this.showInfo(message);
    }
    /**
     * An expiryDate of 0 means no expiry is known, and such a license is never reported as
     * expired.
     */
    public final boolean isExpired() {
        return expiryDate != 0 && currentDate > expiryDate;
    }
    /**
     * Prefixes the message with the operation name from requestType. For example, requestType 2
     * with status 6 gives the check prefix followed by the network error text. A status other than
     * 3, 6 or 7 gets only the prefix.
     */
    private void setStatus(final int statusCode) {
        this.statusCode = statusCode;
        final StringBuffer sb = new StringBuffer(25);
        if (requestType == 1) {
            sb.append(Strings.activatePrefix).append(" ");
        }
        else if (requestType == 2) {
            sb.append(Strings.checkPrefix).append(" ");
        }
        else if (requestType == 3) {
            sb.append(Strings.deactivatePrefix).append(" ");
        }
        if (this.statusCode == 3) {
            sb.append(Strings.invalidResponseMsg);
        }
        else if (this.statusCode == 7) {
            sb.append(Strings.parseErrorMsg);
        }
        else if (this.statusCode == 6) {
            sb.append(Strings.networkErrorMsg);
        }
        this.showError(sb.toString());
        sb.delete(0, sb.length());
    }
    /**
     * Sends the customer id as ":e:<id>" in CMID, with PRID fixed at 4. The query is built and
     * encrypted here instead of in sendRequest, and openConnection is called directly.
     */
    public final void requestTrial(final String customerId) {
        this.customerId = customerId;
        mode = 4;
        requestType = 5;
        final StringBuffer sb;
        (sb = new StringBuffer()).append("BLID=").append(ChatConfig.getPortNumber()).append("&DVCI=").append(deviceInfo).append("&DSTK=").append(LicenseController.deviceKey).append("&CMID=").append(':').append('e').append(':').append(customerId).append("&PRID=").append(4).append("&LNID=").append(ChatConfig.languageId);
        // The key is a fixed prefix plus two random digits, which are also sent after the data
        final String s = "SECRET_KEY:";
        String string = Integer.toString(StringUtil.randomInt());
        while (string.length() < 2) {
            string = Integer.toString(StringUtil.randomInt());
        }
        final int length;
        // Keeps exactly two digits. For example, "12345" has length 5 and substring(2, 4) gives
        // "34"; a two-digit value such as "42" is used as is. The same two digits are appended in
        // clear after the encoded data so the server can rebuild the key.
        if ((length = string.length()) > 2) {
            string = string.substring(length - 3, length - 1);
        }
        final String string2 = s.concat(string);
        final byte[] encrypted = StringUtil.crypt(sb.toString().getBytes(), string2.getBytes());
        final String s2 = new String(Base64.encode(encrypted));
        final String s3 = StringUtil.urlEncode(s2);
        sb.delete(0, sb.length());
        requestUrl = sb.append(Endpoints.defaultHost).append("/LKM/Webapp/public_html/requestextendedtrial.php").append("?DATA=").append(s3).append(string).toString();
        this.openConnection();
        sb.delete(0, sb.length());
    }
    /**
     * Counts pipes and needs exactly 2. The status is the first character as a digit, and the
     * message runs from the first to the last pipe. For example, "0|Granted|" gives status 0 and
     * message "Granted", shown on the trial page. Only status 0 saves the license.
     */
    private void handleTrialResponse(final String s) {
        int n = 0;
        int indexOf = 0;
        while ((indexOf = s.indexOf('|', indexOf)) != -1) {
            ++indexOf;
            ++n;
        }
        int n2;
        if (n == 2) {
            final int index = s.indexOf('|');
            n2 = s.charAt(0) - 48;
            form.onResult(n2, 4, s.substring(index + 1, s.lastIndexOf('|')));
        }
        else {
            n2 = 7;
            form.onResult(7, 4, Strings.invalidResponseMsg);
        }
        if (n2 == 0) {
            this.saveLicense();
        }
    }
    /**
     * Request types 1 and 2 share the activation endpoint and 3 uses the deactivation one. These
     * three send an encrypted, Base64 and URL-encoded DATA parameter followed by the two clear
     * digits. Type 4 builds a plain query on baseUrl. Type 5 is built by requestTrial and never
     * reaches this method.
     */
    private void sendRequest() {
        System.out.println(new StringBuffer().append("OperationCode      Call to Licesne Server      ").append(requestType).toString());
        String s = "BLID=";
        String s2 = "&DSTK=";
        String s3 = "&DVCI=";
        String s4 = "&PRID=";
        String s5 = "&LNID=";
        String s6 = "&UPID=";
        String s7 = "1";
        final int accountName = ChatConfig.getPortNumber();
        final StringBuffer sb = new StringBuffer();
        switch (requestType) {
            case 1:
            case 2: {
                sb.append(Endpoints.defaultHost).append("/LKM/Webapp/public_html/activatelicense.php");
                break;
            }
            case 3: {
                sb.append(Endpoints.defaultHost).append("/LKM/Webapp/public_html/deactivatelicense.php");
                break;
            }
            case 4: {
                s = "?BLID=";
                sb.append(baseUrl).append(s).append(accountName).append(s3).append(deviceInfo).append(s2).append(LicenseController.deviceKey).append(s6).append(s7).append(s5).append(ChatConfig.languageId);
                requestUrl = sb.toString();
                System.out.println(new StringBuffer().append("url to COnnect = ").append(requestUrl).toString());
                break;
            }
            default:
                break;
        }
        if (requestType != 4) {
            final StringBuffer sb2;
            (sb2 = new StringBuffer()).append(s).append(accountName).append(s3).append(deviceInfo).append(s2);
            // Only activation from the CODE page sends the key given through setPreviousKey. Every
            // other request sends the current device key.
            if (requestType == 1 && mode == 2) {
                sb2.append(previousKey);
            }
            else {
                sb2.append(LicenseController.deviceKey);
            }
            sb2.append(s4).append(4).append(s5).append(ChatConfig.languageId);
            final String s8 = "SECRET_KEY:";
            String string = Integer.toString(StringUtil.randomInt());
            while (string.length() < 2) {
                string = Integer.toString(StringUtil.randomInt());
            }
            final int length;
            if ((length = string.length()) > 2) {
                string = string.substring(length - 3, length - 1);
            }
            new StringBuffer().append("querystring = ").append(sb2).toString();
            requestUrl = sb.append("?DATA=").append(StringUtil.urlEncode(new String(Base64.encode(StringUtil.crypt(sb2.toString().getBytes(), s8.concat(string).getBytes()))))).append(string).toString();
            sb2.delete(0, sb2.length());
        }
        sb.delete(0, sb.length());
        this.openConnection();
    }
    private void openConnection() {
        // Upgrade checks show their progress through showUpgradeInfo, so the form receives
        // upgradeCode rather than statusCode.
        if (requestType == 4) {
            mode = 1;
            this.showUpgradeInfo(Strings.upgradeCheckMsg);
        }
        else {
            this.showProgress(Strings.connectingMsg);
        }
        // A new connection is created per request. Each response or error callback closes it and
        // sets the field to null.
        this.connection = new PollingConnection(this, (byte)1, true);
        System.out.println(new StringBuffer().append("urlToConnect = ").append(requestUrl).toString());
        System.out.println(new StringBuffer().append("url :: ").append(requestUrl).toString());
        this.connection.sendRequest(requestUrl, 80, null);
    }
    /**
     * The status is the single character just before the first pipe. With n of 2, only the message
     * is read. With n of 7, statuses 1 to 3 carry a message field; for other statuses exactly one
     * character is skipped, which assumes an empty message. For example, "1|Hi|K|T|x|5|8|9" gives
     * status 1, message "Hi", key "K", type 'T', warn 5, threshold 8 and expiry 9; the fifth field
     * is passed over. An empty key leaves the dates untouched. It returns 0 on success or 7 on
     * failure.
     */
    private int parseFields(final char c, final int n, final String s) {
        int parseFields = 0;
        int indexOf = s.indexOf('|');
        statusCode = Integer.parseInt(s.substring(indexOf - 1, indexOf));
        ++indexOf;
        try {
            switch (n) {
                case 2: {
                    final int index = s.indexOf('|', indexOf);
                    message = s.substring(indexOf, index);
                    break;
                }
                case 7: {
                    if (statusCode >= 1 && statusCode <= 3) {
                        final int index2 = s.indexOf('|', indexOf);
                        message = s.substring(indexOf, index2);
                        indexOf = index2;
                    }
                    else if (statusCode == 0) {
                        message = "";
                    }
                    final int index3 = s.indexOf('|', indexOf + 1);
                    final String substring = s.substring(indexOf + 1, index3);
                    if (substring.length() != 0) {
                        LicenseController.deviceKey = substring;
                        final int index4 = s.indexOf('|', index3 + 1);
                        licenseType = s.substring(index3 + 1, index4).charAt(0);
                        final int index5 = s.indexOf('|', index4 + 1);
                        final int index6 = s.indexOf('|', index5 + 1);
                        final String substring2 = s.substring(index5 + 1, index6);
                        // Empty warn or threshold fields keep the previous values, but the expiry
                        // field is always parsed.
                        if (substring2.length() != 0) {
                            warnDate = Integer.parseInt(substring2);
                        }
                        final int index7 = s.indexOf('|', index6 + 1);
                        final String substring3 = s.substring(index6 + 1, index7);
                        if (substring3.length() != 0) {
                            thresholdDate = Integer.parseInt(substring3);
                        }
                        expiryDate = Integer.parseInt(s.substring(index7 + 1));
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            statusCode = 7;
            parseFields = statusCode;
        }
        return parseFields;
    }
    /**
     * Expects "code|version|latest|level|min|message". For example, "3|v2|7|1|50|Update" gives
     * code 3, version "v2", latest 7, level 1, minVersion "50" and message "Update". For codes 0
     * and 5, the latest field is not read and the level becomes 0. It returns false on any parse
     * failure.
     */
    private boolean parseUpgradeFields(final char c, final String s) {
        try {
            new StringBuffer().append("upgrade response: ").append(s).toString();
            final int index = s.indexOf('|');
            upgradeCode = Integer.parseInt(s.substring(0, index));
            final int index2 = s.indexOf('|', index + 1);
            upgradeVersion = s.substring(index + 1, index2);
            final int index3 = s.indexOf('|', index2 + 1);
            if (upgradeCode != 0 && upgradeCode != 5) {
                // Unless an upgrade is already required, a latest version that differs from the
                // one held marks the upgrade as required.
                if (!upgradeRequired) {
                    final int parseInt = Integer.parseInt(s.substring(index2 + 1, index3));
                    upgradeRequired = (parseInt != latestVersion);
                    latestVersion = parseInt;
                }
                else {
                    latestVersion = Integer.parseInt(s.substring(index2 + 1, index3));
                }
            }
            final int index4 = s.indexOf('|', index3 + 1);
            if (upgradeCode != 0 && upgradeCode != 5) {
                upgradeLevel = Integer.parseInt(s.substring(index3 + 1, index4));
            }
            else {
                upgradeLevel = 0;
            }
            final int index5 = s.indexOf('|', index4 + 1);
            minVersion = s.substring(index4 + 1, index5);
            upgradeMessage = s.substring(index5 + 1, s.length());
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Base64-decodes the data, applies StringUtil.crypt with the key, and reads the result as
     * UTF-8. It returns null on any failure.
     */
    private static String decrypt(final byte[] array, final byte[] array2) {
        String s = null;
        try {
            final byte[] decoded = Base64.decode(array);
            final byte[] decrypted = StringUtil.crypt(decoded, array2);
            final String s2;
            s = (s2 = new String(decrypted, "UTF-8"));
            System.out.println(new StringBuffer().append("decrypted length = ").append(s2.length()).toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            s = null;
        }
        return s;
    }
    /**
     * Reuses the existing manager by reopening the store; otherwise it creates one bound to this
     * object, which then receives the setRange and setEntry callbacks.
     */
    private void openLicenseStore() {
        final String s = "LMClientRecordStore";
        if (licenseStore != null) {
            licenseStore.openStore(s);
        }
        else {
            licenseStore = new RecordStoreManager(this, s);
        }
    }
    private void closeLicenseStore() {
        if (licenseStore != null) {
            licenseStore.closeStore();
            licenseStore = null;
        }
    }
    private void closeUpgradeStore() {
        if (upgradeStore != null) {
            upgradeStore.closeStore();
            upgradeStore = null;
        }
    }
    /**
     * Reads the fields in the exact order saveLicense writes them; the two must change together.
     * It returns true when no record exists, leaving the fields as they were. The store is always
     * closed afterwards.
     */
    private boolean loadLicense() {
        try {
            this.openLicenseStore();
            final byte[] firstRecord;
            if ((firstRecord = licenseStore.getFirstRecord()) != null) {
                final ByteArrayInputStream in = new ByteArrayInputStream(firstRecord);
                final DataInputStream dataInputStream = new DataInputStream(in);
                storedCode = dataInputStream.readInt();
                storedTime = dataInputStream.readInt();
                warnDate = dataInputStream.readInt();
                thresholdDate = dataInputStream.readInt();
                expiryDate = dataInputStream.readInt();
                // This slot holds the currentDate written at the last save.
                lastCheck = dataInputStream.readInt();
                licenseType = dataInputStream.readChar();
                LicenseController.deviceKey = dataInputStream.readUTF();
                message = dataInputStream.readUTF();
                savedMessage = message;
                customerId = dataInputStream.readUTF();
                dataInputStream.close();
                in.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            this.closeLicenseStore();
            licenseStore = null;
        }
        return true;
    }
    /**
     * Deletes the old record and writes one new record asynchronously. The store is left open so
     * that setRange can match its request id and then close it. Any exception is printed and not
     * passed on, so no completion callback follows.
     */
    private void saveLicense() {
        try {
            this.resetLicenseStore();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(out);
            final int int1 = Integer.parseInt(StringUtil.getTime());
            dataOutputStream.writeInt(statusCode);
            dataOutputStream.writeInt(int1);
            dataOutputStream.writeInt(warnDate);
            dataOutputStream.writeInt(thresholdDate);
            dataOutputStream.writeInt(expiryDate);
            dataOutputStream.writeInt(currentDate);
            dataOutputStream.writeChar(licenseType);
            dataOutputStream.writeUTF(LicenseController.deviceKey);
            dataOutputStream.writeUTF(message);
            savedMessage = message;
            dataOutputStream.writeUTF(customerId);
            licenseStore.writeAsync(out.toByteArray());
            dataOutputStream.close();
            out.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void resetLicenseStore() {
        try {
            this.openLicenseStore();
            licenseStore.deleteAllRecords();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Only type 'R' counts as not activated; any other type, including the default char, counts as
     * activated.
     */
    public final boolean isActivated() {
        return licenseType != 'R';
    }
    /**
     * True only for a non-null key that is not blank after trimming.
     */
    public static boolean hasDeviceKey() {
        return LicenseController.deviceKey != null && (LicenseController.deviceKey == null || LicenseController.deviceKey.trim().length() != 0);
    }
    /**
     * Returns "" when the date is 0. Otherwise it formats the number's decimal digits through
     * StringUtil.formatDate.
     */
    public final String getWarnDate() {
        if (warnDate == 0) {
            return "";
        }
        return StringUtil.formatDate(new StringBuffer(6).append(warnDate).toString());
    }
    public final String getExpiryDate() {
        if (expiryDate == 0) {
            return "";
        }
        return StringUtil.formatDate(new StringBuffer(6).append(expiryDate).toString());
    }
    public static String getDeviceKey() {
        return (LicenseController.deviceKey == null) ? "" : LicenseController.deviceKey;
    }
    /**
     * Routes the error to the page for the current mode. On the HOME page, an expired license with
     * a key shows the expired message instead of the given text. Mode 5 shows nothing.
     */
    private void showError(final String str) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append("setErrorMsg() called msg ").append(str).append(" status :: ").append(statusCode);
        System.out.println(sb.toString());
        if (mode == 2) {
            form.onResult(statusCode, 2, str);
        }
        else if (mode == 1) {
            if (form == null) {
                this.ensureForm();
            }
            if (LicenseController.hasDeviceKey() && this.isExpired()) {
                form.onResult(statusCode, 1, Strings.licenseExpiredMsg);
            }
            else {
                form.onResult(statusCode, 1, str);
            }
        }
        else if (mode == 3) {
            form.onResult(statusCode, 3, str);
        }
        else if (mode == 4) {
            form.onResult(statusCode, 4, str);
        }
    }
    /**
     * On the trial page, the form gets -1 but statusCode is kept. On every other page, statusCode
     * itself is reset to -1.
     */
    private void showProgress(final String str) {
        if (mode != 4) {
            statusCode = -1;
            form.onResult(statusCode, mode, str);
        }
        else {
            form.onResult(-1, mode, str);
        }
    }
    /**
     * A status of 3 or more is treated as an error. A null or blank message becomes the activated
     * text. Results from the CODE page are shown on HOME. Mode 4 shows nothing here.
     */
    private void showInfo(String str) {
        if (statusCode >= 3) {
            this.showError(str);
            return;
        }
        if (str == null) {
            str = Strings.activatedMsg;
        }
        else if (str.trim().equals("")) {
            str = Strings.activatedMsg;
        }
        if (mode == 2) {
            this.ensureForm();
            form.onResult(statusCode, 1, str);
        }
        else if (mode == 1) {
            form.onResult(statusCode, 1, str);
        }
        else if (mode == 3) {
            form.onResult(statusCode, 3, str);
        }
    }
    private void showUpgradeInfo(final String s) {
        if (form == null) {
            this.ensureForm();
        }
        form.onResult(upgradeCode, mode, s);
    }
    /**
     * Releases queued alerts and shows the next one, then hands back the stored action.
     */
    private Object resumePending() {
        UiController.mainCanvas.setQueueAlerts(false);
        UiController.mainCanvas.showNextAlert();
        return pendingAction;
    }
    public final void setPreviousKey(final String previousKey) {
        this.previousKey = previousKey;
    }
    /**
     * Sets cancelled so that the next setRange resets the form. A BrowserTreeScreen action
     * refreshes sessions instead of being shown; with no action, it falls back to cancel.
     */
    public final void continuePending() {
        try {
            if (pendingAction != null) {
                cancelled = true;
                if (resumePending() instanceof BrowserTreeScreen) {
                    UiController.instance.refreshSessions();
                }
                else {
                    UiController.instance.showScreen(resumePending());
                }
            }
            else {
                this.cancel();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void openUpgradeStore() {
        final String s = "UMClientRecordStore";
        if (upgradeStore != null) {
            upgradeStore.openStore(s);
        }
        else {
            upgradeStore = new RecordStoreManager(this, s);
        }
    }
    /**
     * Saves only when the choice changes, so a repeated skip does not rewrite the store.
     */
    public final void skipUpgrade() {
        if (upgradeAction != 2) {
            upgradeAction = 2;
            this.saveUpgrade();
        }
    }
    public final void acceptUpgrade() {
        if (upgradeAction != 1) {
            upgradeAction = 1;
            this.saveUpgrade();
        }
    }
    /**
     * Reads the same field order that saveUpgrade writes. As with loadLicense, a missing record
     * still returns true and keeps the current values.
     */
    private boolean loadUpgrade() {
        try {
            this.openUpgradeStore();
            final byte[] firstRecord;
            if ((firstRecord = upgradeStore.getFirstRecord()) != null) {
                final ByteArrayInputStream in = new ByteArrayInputStream(firstRecord);
                final DataInputStream dataInputStream = new DataInputStream(in);
                upgradeCode = dataInputStream.readInt();
                upgradeVersion = dataInputStream.readUTF();
                latestVersion = dataInputStream.readInt();
                upgradeLevel = dataInputStream.readInt();
                upgradeAction = dataInputStream.readInt();
                minVersion = dataInputStream.readUTF();
                upgradeMessage = dataInputStream.readUTF();
                dataInputStream.close();
                in.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            upgradeStore.closeStore();
            upgradeStore = null;
        }
        return true;
    }
    /**
     * With no contacts, the record is written asynchronously and setRange later runs
     * handleUpgradeCode. With contacts, addRecord is used, and the caller in handleUpgradeResponse
     * runs handleUpgradeCode and closes the store itself.
     */
    private void saveUpgrade() {
        try {
            this.resetUpgradeStore();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(out);
            dataOutputStream.writeInt(upgradeCode);
            if (upgradeVersion != null && !upgradeVersion.equals("")) {
                dataOutputStream.writeUTF(upgradeVersion);
            }
            else {
                dataOutputStream.writeUTF("");
            }
            dataOutputStream.writeInt(latestVersion);
            dataOutputStream.writeInt(upgradeLevel);
            dataOutputStream.writeInt(upgradeAction);
            dataOutputStream.writeUTF(minVersion);
            dataOutputStream.writeUTF(upgradeMessage);
            if (UiController.instance.getContacts().size() == 0) {
                upgradeStore.writeAsync(out.toByteArray());
            }
            else {
                upgradeStore.addRecord(out.toByteArray());
            }
            dataOutputStream.close();
            out.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void resetUpgradeStore() {
        try {
            this.openUpgradeStore();
            upgradeStore.deleteAllRecords();
        }
        catch (Exception ex) {}
    }
    /**
     * If the upgrade store cannot be read, it answers true. For a stored action of none or skip
     * with a minVersion, it answers true only once currentDate reaches that number; for example,
     * minVersion "50" and currentDate 49 give false. Every other case answers true.
     */
    public final boolean shouldUpgrade() {
        if (!this.loadUpgrade()) {
            if (form != null) {
                upgradeCode = -1;
                mode = 1;
                this.showUpgradeInfo(Strings.upgradeStartMsg);
            }
            return true;
        }
        switch (upgradeAction) {
            case 0:
            case 2: {
                if (minVersion != null && minVersion.length() != 0) {
                    if (currentDate >= Integer.parseInt(minVersion)) {
                        return true;
                    }
                    return false;
                }
                break;
            }
            case 1: {
                return true;
            }
            default: {
                break;
            }
        }
        return true;
    }
    /**
     * Code -1 shows the check message as in progress before the request is sent.
     */
    public final void startUpgrade() {
        System.out.println("***************UPGRADE**************************** ");
        upgradeCode = -1;
        requestType = 4;
        mode = 1;
        this.showUpgradeInfo(Strings.upgradeCheckMsg);
        this.sendRequest();
    }
    /**
     * Needs exactly 5 pipes; anything else, or a parse failure, clears the upgrade store and
     * cancels. Codes 0, 3 and 4 are saved first, since they depend on the stored user choice;
     * other codes are acted on at once.
     */
    private void handleUpgradeResponse(final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '|') {
                ++n;
            }
        }
        if (n == 5) {
            if (deviceInfo != null) {
                if (!this.parseUpgradeFields('|', s)) {
                    this.resetUpgradeStore();
                    this.cancel();
                    return;
                }
            }
            else if (!this.parseUpgradeFields('|', s)) {
                this.resetUpgradeStore();
                this.cancel();
                return;
            }
            if (upgradeCode != 0 && upgradeCode != 3 && upgradeCode != 4) {
                this.handleUpgradeCode();
            }
            else {
                this.saveUpgrade();
                if (UiController.instance.getContacts().size() > 0) {
                    this.handleUpgradeCode();
                    this.closeUpgradeStore();
                }
            }
        }
        else {
            this.resetUpgradeStore();
            this.cancel();
        }
    }
    public final String getUpgradeVersion() {
        return upgradeVersion;
    }
    public final int getUpgradeLevel() {
        return upgradeLevel;
    }
    /**
     * Drops the form and the per-request data. A later ensureForm builds a fresh MenuScreen.
     */
    final void reset() {
        if (form != null) {
            form.reset();
            form = null;
        }
        pendingAction = null;
        upgradeVersion = null;
        upgradeMessage = null;
        requestUrl = null;
    }
    /**
     * At or past the threshold, for an activation or check, a server check is needed, and the
     * alert is added only past it. For example, threshold 8 with date 9 sets both flags, while
     * date 8 sets only needsCheck. Before the threshold, a check request also needs the server
     * when the date is below warnDate or the last check. It likewise needs the server when, on the
     * same day as the last check, the time is earlier than the stored time.
     */
    private void checkDates() {
        if ((requestType != 1 && requestType != 2) || currentDate < thresholdDate) {
            if (requestType == 2) {
                if (currentDate < warnDate || currentDate < lastCheck) {
                    needsCheck = true;
                    showDateAlert = true;
                }
                if (showDateAlert && currentDate >= warnDate && currentDate < thresholdDate) {
                    showDateAlert = false;
                }
                final int int1 = Integer.parseInt(StringUtil.getTime());
                if (currentDate == lastCheck && int1 < storedTime) {
                    needsCheck = true;
                    showDateAlert = true;
                }
            }
        }
        else {
            needsCheck = true;
            if (currentDate > thresholdDate) {
                showDateAlert = true;
            }
        }
    }
    /**
     * With no contacts, statuses 0 to 2 show success on HOME and clear retry. An 'X' license
     * outside the CODE page goes to the trial page, and other failures are shown as errors. With
     * contacts, showInfo alone decides. Any pending date alert is shown once and then cleared.
     */
    private void showStatusResult() {
        if (UiController.instance.getContacts().size() == 0) {
            if (statusCode >= 0 && statusCode <= 2) {
                this.ensureForm();
                if (statusCode == 0) {
                    this.showInfo(Strings.activatedMsg);
                }
                else {
                    this.showInfo(message);
                }
                form.clearRetry(false);
            }
            else if (licenseType == 'X' && mode != 2) {
                mode = 4;
                this.showError(message);
            }
            else {
                this.showError(message);
            }
        }
        else {
            this.showInfo(message);
        }
        if (showDateAlert) {
            UiController.instance.showInfo(Strings.dateTimeAlertMsg);
            showDateAlert = false;
        }
    }
    /**
     * Without a needed server check, it either starts the upgrade check or shows any date alert
     * and cancels. After a server check, it shows the server message or, for status 0, the
     * valid-license text.
     */
    private void handleCheckResult() {
        if (!needsCheck) {
            if (this.shouldUpgrade()) {
                this.ensureForm();
                upgradeCode = -1;
                this.showProgress(Strings.upgradeStartMsg);
                form.markConfirmed(true);
                this.startUpgrade();
            }
            else {
                if (showDateAlert) {
                    UiController.instance.showInfo(Strings.dateTimeAlertMsg);
                    showDateAlert = false;
                }
                this.cancel();
            }
        }
        else {
            if (statusCode != 0) {
                this.showInfo(message);
            }
            else {
                this.showInfo(Strings.licenseValidMsg);
            }
            if (showDateAlert) {
                UiController.instance.showInfo(Strings.dateTimeAlertMsg);
                showDateAlert = false;
            }
        }
    }
    /**
     * Code 0 shows the message on HOME. Codes 3 and 4 show the upgrade page unless the user
     * skipped an upgrade that is not required, in which case the pending action resumes. Codes 1
     * and 2 clear the store and show the upgrade page. Code 5 clears it and shows a notice. Any
     * other code clears the store and cancels.
     */
    private void handleUpgradeCode() {
        switch (upgradeCode) {
            default: {
                this.resetUpgradeStore();
                this.cancel();
                break;
            }
            case 0: {
                mode = 1;
                this.showUpgradeInfo(upgradeMessage);
                return;
            }
            case 3:
            case 4: {
                if (upgradeAction == 0 || upgradeAction == 1 || upgradeRequired) {
                    mode = 5;
                    this.showUpgradeInfo(upgradeMessage);
                    return;
                }
                if (upgradeAction == 2 && !upgradeRequired) {
                    this.continuePending();
                    return;
                }
                break;
            }
            case 1:
            case 2: {
                this.resetUpgradeStore();
                mode = 5;
                this.showUpgradeInfo(upgradeMessage);
                return;
            }
            case 5: {
                mode = 1;
                this.resetUpgradeStore();
                final StringBuffer sb;
                (sb = new StringBuffer(60)).append(Strings.upgradeNoticePrefix).append(" ").append(upgradeMessage).append(" ").append(Strings.upgradeNoticeSuffix);
                this.showUpgradeInfo(sb.toString());
                sb.delete(0, sb.length());
                return;
            }
        }
    }
    /**
     * Called when a store write completes. The id tells the license store from the upgrade store.
     * A license write continues activation or a check according to requestType; an upgrade write
     * shows any date alert and acts on the upgrade code. Each store is then closed, and a pending
     * cancel resets the form.
     */
    public final void setRange(final int n, final int n2) {
        if (licenseStore != null && licenseStore.getRequestId() == n) {
            if (requestType == 1) {
                this.checkDates();
                new StringBuffer().append("isShowDateTimeAlert = ").append(showDateAlert).toString();
                ChatConfig.setLoggedIn(this.isActivated());
                this.showStatusResult();
            }
            else if (requestType == 2) {
                this.handleCheckResult();
            }
            this.closeLicenseStore();
        }
        else if (upgradeStore != null && upgradeStore.getRequestId() == n) {
            if (showDateAlert) {
                UiController.instance.showInfo(Strings.dateTimeAlertMsg);
            }
            this.handleUpgradeCode();
            this.closeUpgradeStore();
        }
        if (cancelled) {
            this.reset();
            cancelled = false;
        }
    }
    /**
     * A failed license write shows status 7 for the current operation. A failed upgrade write
     * clears the upgrade store and cancels.
     */
    public final void setEntry(final int n, final String s) {
        if (licenseStore.getRequestId() == n) {
            this.setStatus(7);
            this.closeLicenseStore();
        }
        else if (upgradeStore.getRequestId() == n) {
            this.resetUpgradeStore();
            this.cancel();
            this.closeUpgradeStore();
        }
    }
    public final void onStatus(final int n) {
        connection.markPending();
    }
    /**
     * For encrypted replies, the last two characters are the key digits and the rest is the
     * ciphertext. For example, "abcdef12" gives body "abcdef" and digits "12". A reply of two
     * characters or fewer is status 3. Upgrade replies are plain text.
     */
    public final void onData(final byte[] array, final int n) {
        System.out.println("inside onReceive()");
        final String s = new String(array);
        System.out.println(new StringBuffer().append("server response ::: ").append(s).toString());
        final int length = s.length();
        switch (requestType) {
            case 0: {
                if (length != 0) {
                    final int n2;
                    if ((n2 = s.indexOf(124)) != -1) {
                        final char char1;
                        if ((char1 = s.charAt(0)) == '0') {
                            this.cancel();
                            break;
                        }
                        // Status '2' builds an account-status message. With a second pipe, it
                        // takes the two pipe-separated parts; otherwise it reorders fixed
                        // positions, so "2|12345678" yields "56-78-1234.".
                        if (char1 == '2') {
                            final int n3 = s.indexOf('|', n2 + 1);
                            final StringBuffer sb2;
                            (sb2 = new StringBuffer(50)).append(Strings.accountStatusPrefix).append(ChatConfig.getPortNumber()).append(Strings.accountStatusMiddle);
                            if (n3 != -1) {
                                sb2.append(s.substring(n2 + 1, n3)).append(". ").append(s.substring(n3 + 1));
                            }
                            else {
                                sb2.append(s.substring(6, 8)).append("-").append(s.substring(8, 10)).append("-").append(s.substring(2, 6)).append(".");
                            }
                            UiController.instance.showMessage(StringUtil.formatMessage(sb2.toString()));
                            sb2.delete(0, sb2.length());
                            break;
                        }
                        UiController.instance.showMessage(StringUtil.formatMessage(Strings.accountStatusFailedMsg));
                    }
                    break;
                }
                UiController.instance.showMessage(StringUtil.formatMessage(Strings.accountStatusEmptyMsg));
                break;
            }
            case 1: {
                this.showProgress(Strings.processingMsg);
                if (length > 2) {
                    this.handleActivationResponse(decrypt(s.substring(0, length - 2).getBytes(), "SECRET_KEY:".concat(s.substring(length - 2)).getBytes()));
                }
                else {
                    this.setStatus(3);
                }
                break;
            }
            case 2: {
                this.showProgress(Strings.processingMsg);
                if (length > 2) {
                    this.handleCheckResponse(decrypt(s.substring(0, length - 2).getBytes(), "SECRET_KEY:".concat(s.substring(length - 2)).getBytes()));
                }
                else {
                    this.setStatus(3);
                }
                break;
            }
            case 3: {
                this.showProgress(Strings.processingMsg);
                if (length > 2) {
                    this.handleExtendResponse(decrypt(s.substring(0, length - 2).getBytes(), "SECRET_KEY:".concat(s.substring(length - 2)).getBytes()));
                }
                else {
                    this.setStatus(3);
                }
                break;
            }
            case 4: {
                this.showProgress(Strings.processingMsg);
                this.handleUpgradeResponse(s);
                break;
            }
            case 5: {
                if (length > 2) {
                    this.handleTrialResponse(decrypt(s.substring(0, length - 2).getBytes(), "SECRET_KEY:".concat(s.substring(length - 2)).getBytes()));
                }
                else {
                    this.setStatus(3);
                }
                break;
            }
            default:
                break;
        }
        connection.close();
        connection = null;
    }
    /**
     * Any transport error is reported as status 6 for the current operation.
     */
    public final void onError(final int n, final String s) {
        this.setStatus(6);
        connection.close();
        connection = null;
    }
    /**
     * A SecurityException from the connection raises event 22. For other errors, the status label
     * goes to the account-status message, the upgrade page as code 6, or the current page as
     * status 6.
     */
    public final void onEvent(final byte b, final int n) {
        System.out.println(new StringBuffer().append("LicenseController onNetworkError() called :: p_errorCode :: ").append(b).toString());
        UiController.mainCanvas.setFullScreenMode(false);
        if (connection.getLastError() instanceof SecurityException) {
            UiController.instance.showEvent((byte) 22, (Object) null, (Vector) null);
        }
        else {
            final String statusLabel = ChatConfig.getStatusLabel(b);
            if (requestType == 0) {
                UiController.instance.showMessage(StringUtil.formatMessage(statusLabel));
                return;
            }
            if (requestType == 4) {
                upgradeCode = 6;
                this.showUpgradeInfo(statusLabel);
            }
            else {
                statusCode = 6;
                this.showError(statusLabel);
            }
        }
        connection.close();
        connection = null;
    }
    public final void onStart() {
    }
    public final void onStop() {
    }
    public final void onFinish() {
    }
}
