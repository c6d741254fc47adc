package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the account list and the screens. Each screen is created on first use, then cleared and
 * refilled on later visits before being pushed onto backStack.
 */
public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler
{
    public boolean busy = false;
    public String pendingText = null;
    public static App app;
    private FormScreen mainForm;
    private FormScreen optionsForm;
    private TextInput searchField;
    private Panel activePanel;
    private InfoScreen infoView;
    public ListScreen accountList;
    public ListScreen choiceList;
    public Vector contactItems = null;
    /**
     * Fixed at class initialization to 40% of the screen height, so 320 pixels give 128.
     * screenHeight must already be set before this class is first loaded.
     */
    public static final int PANEL_HEIGHT = MainCanvas.screenHeight * 40 / 100;
    private IconItem statusIcon;
    private TextInput messageField;
    public static StatusInfo statusInfo;
    private String[] msnDomainIndexes = null;
    private String[] gtaDomainIndexes = null;
    private String[] oviDomainIndexes = null;
    private TextInput inputField;
    public static int bufferSize = 0;
    private static byte[] readBuffer;
    private static byte[] writeBuffer;
    private static byte[] tempBuffer;
    public ImageStore images;
    public ContactGroups contactGroups;
    public BackStack backStack;
    public Resources resources;
    public AvatarCache avatarCache;
    public Notifier notifier;
    private InfoScreen helpView;
    public Contact currentAccount;
    private Vector allAccounts;
    private Vector enabledAccounts;
    private ListScreen helpList;
    private FormScreen statusForm;
    private TextInput statusField;
    private IconItem busyItem;
    private FormScreen loginForm;
    private TextInput nameField;
    public Messenger messenger;
    public static boolean needsRefresh = false;
    private TextInput promptField = null;
    public static String imsi = null;
    public static String imei = null;
    public Vector storedAccounts = new Vector<>();
    private ContactEntry selectedEntry;
    /**
     * Read while the instance is constructed, so App.settings must be loaded before this object is
     * created.
     */
    private int[] helpColors = { App.settings.getColor(293), 16777215, App.settings.getColor(304), 16777215, App.settings.getColor(294), 13421772,
            App.settings.getColor(295), 0, 13421772, App.settings.getColor(287), 16777113, 0, 16744960, 16777215, 13421772, 12303291,
            16777215 };

    /**
     * Restores avatars from the store named after the protocol plus contact_img_store. It does
     * nothing when there is no avatar cache or the store is missing or empty. Each pass of the
     * loop runs once per cache element and reads three strings: entry id, avatar id and image
     * data. Errors are swallowed, and the store is closed on every path.
     */
    public final void loadContactImages(final Contact account) {
        if (this.avatarCache == null) {
            return;
        }
        final String storeName = new StringBuffer().append(account.protocol).append("contact_img_store").toString();
        final AvatarCache cache = account.getAvatarCache();
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(storeName, false)) == null || store.getNumRecords() <= 0) {
                return;
            }
            final DataBuffer buffer = new DataBuffer();
            final Enumeration enumeration = cache.elements();
            while (enumeration.hasMoreElements()) {
                enumeration.nextElement();
                buffer.load(store.getRecord(1));
                applyContactImage(account, buffer.readString(), buffer.readString(), buffer.readString());
            }
        }
        catch (final Exception ex) {
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex) {}
        }
    }

    /**
     * Unknown entry ids are ignored. The image string is turned into bytes with the platform
     * default encoding.
     */
    private static void applyContactImage(final Contact account, final String entryId, final String avatarId, final String data) {
        final ContactGroups groups = account.getMessageList(false);
        final ContactEntry entry;
        if ((entry = groups.findEntry(entryId)) != null) {
            entry.avatarId = avatarId;
            entry.setAvatarData(data.getBytes());
        }
    }

    public static void setContactImage(final byte[] data, final String entryId, final Contact account) {
        final ContactGroups groups = account.getMessageList(false);
        final ContactEntry entry;
        if ((entry = groups.findEntry(entryId)) != null) {
            entry.setAvatarData(data);
        }
    }

    /**
     * Only ovi accounts record a pending avatar id. updateAvatar later promotes it to avatarId.
     */
    public final void setPendingAvatar(final String entryId, final String pendingAvatarId) {
        if (this.currentAccount.isProtocol("ovi")) {
            final ContactGroups groups = this.currentAccount.getMessageList(false);
            final ContactEntry entry = groups.findEntry(entryId);
            if (entry != null) {
                entry.pendingAvatarId = pendingAvatarId;
            }
        }
    }

    /**
     * Resets the group mode first. When the cache already holds the entry id, the pending avatar
     * id is promoted and the entry redrawn; otherwise a download is requested. avatarCache must be
     * set before this is called.
     */
    public final void updateAvatar(final ContactEntry entry) {
        if (entry != null && this.contactGroups != null) {
            this.contactGroups.setMode(ContactGroups.defaultMode);
            if (this.avatarCache.find(entry.id) != null) {
                entry.avatarId = entry.pendingAvatarId;
                this.refreshEntry(entry);
                return;
            }
            entry.requestAvatar();
        }
    }

    /**
     * Reads record 1 of store name. The array handed to DataBuffer.decode is the same one
     * returned. Returns null when the store is missing or any step throws, and also when the store
     * has no records.
     */
    private static byte[] loadRecord(final String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                final DataBuffer buffer = new DataBuffer();
                buffer.load(record);
                DataBuffer.decode(data = buffer.readBytes());
            }
        }
        catch (final Exception ex) {
            data = null;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex) {}
        }
        return data;
    }

    /**
     * Writes data as the only record of store name. An empty name returns false and touches
     * nothing. Null or empty data only deletes the store and returns false. A failed delete, such
     * as when the store does not exist yet, is ignored. Returns false only when opening or writing
     * the new store throws.
     */
    private static boolean saveRecord(final String name, final byte[] data) {
        if (TextUtil.isEmpty(name)) {
            return false;
        }
        try {
            if (data == null || data.length < 1) {
                RecordStore.deleteRecordStore(name);
                return false;
            }
            // Deleting the whole store before recreating it keeps the store holding a single
            // record, and in a fresh store that record gets id 1, which is the id loadRecord
            // reads.
            RecordStore.deleteRecordStore(name);
        }
        catch (final Exception ex) {}
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            final DataBuffer buffer = new DataBuffer();
            buffer.reset();
            buffer.writeBytes(data, 0, data.length);
            store.addRecord(buffer.getData(), 0, buffer.size());
        }
        catch (final Exception ex) {
            saved = false;
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex) {}
        }
        return saved;
    }

    /**
     * The form is built once and cleared on later visits. The user field is new each time, while
     * nameField is reused and is only overwritten when the account name differs from the user
     * name.
     */
    private void showLoginForm() {
        if (this.loginForm == null) {
            this.loginForm = new FormScreen(1031);
            this.loginForm.listener = this;
            this.loginForm.setHeaderImage(this.resources.getImage(this.buildResourcePath("/im_header")));
            this.loginForm.addCommand(UiConst.backCommand);
            this.loginForm.addCommand(UiConst.okCommand, 1);
            this.loginForm.setListener(this, null);
        }
        else {
            this.loginForm.clear();
        }
        final TextInput userField = new TextInput(this.getAccountText(12, this.currentAccount), 16, UiConst.labelFont, UiConst.textFont);
        userField.setText(this.currentAccount.userName);
        if (this.nameField == null) {
            this.nameField = new TextInput(this.getAccountText(11, this.currentAccount), 2, UiConst.labelFont, UiConst.textFont);
            ((BaseItem) this.nameField).expanded = true;
        }
        if (!this.currentAccount.getAccountName().equals(this.currentAccount.userName)) {
            this.nameField.setText(this.currentAccount.getAccountName());
        }
        this.loginForm.append(userField);
        this.loginForm.append(this.nameField);
        this.backStack.pushTarget(this.loginForm);
    }

    /**
     * The title falls back to string 567 when account text 32 is empty.
     */
    private void showStatusForm() {
        if (this.statusForm == null) {
            this.statusForm = new FormScreen(this, 1005);
            this.statusForm.listener = this;
            String title;
            if ((title = this.getAccountText(32, this.currentAccount)) == null || title.length() == 0) {
                title = this.resources.getLocalizedString(567);
            }
            this.statusForm.setHeader(this.resources.getImage(this.buildResourcePath("/im_header")), title);
            this.statusForm.selectedIndex = 1;
            this.statusForm.addCommand(UiConst.backCommand);
            this.statusForm.addCommand(UiConst.saveCommand);
            this.statusForm.setListener(this, null);
        }
        else {
            this.statusForm.clear();
        }
        if (this.statusField == null) {
            this.statusField = new TextInput(this.getAccountText(7, this.currentAccount), 2, UiConst.labelFont, UiConst.textFont);
            ((BaseItem) this.statusField).expanded = true;
        }
        this.statusField.setText(this.currentAccount.statusText != null ? this.currentAccount.statusText : "");
        this.statusForm.append(this.statusField);
        if (this.currentAccount.isProtocol("yah") || this.currentAccount.isProtocol("gta")) {
            if (this.busyItem == null) {
                this.busyItem = new IconItem(4, this.getAccountText(99, this.currentAccount), this.images.get("/status_busy"));
            }
            this.statusForm.append(this.busyItem);
            // For yah and gta the busy item is shown and the field starts empty, overriding the
            // status text set above.
            this.statusField.setText("");
        }
        this.backStack.pushTarget(this.statusForm);
    }

    /**
     * The list and its names are filled only on the first call. With no stored accounts it shows a
     * notice with the largest int as its duration and returns without pushing the list.
     */
    private void showAccountList() {
        if (this.accountList == null) {
            this.accountList = new ListScreen(1043);
            this.accountList.setPalette(this.listColors);
            this.accountList.setSelectionColors(App.settings.getInt(306, 16), App.settings.getInt(306, 16));
            this.accountList.clear();
            this.accountList.listener = this;
            this.accountList.setHeader(this.resources.getImage(this.buildResourcePath("/im_header")), this.resources.getLocalizedString(574));
            this.accountList.setStyle(this.accountList.style);
            this.accountList.setListener(this, MenuCommands.openCommand);
            this.accountList.addCommand(UiConst.okCommand, 1);
            this.storedAccounts.removeAllElements();
            this.storedAccounts = AccountStore.getInstance().getAccounts(false);
            if (this.storedAccounts.size() <= 0) {
                UiConst.selectCommand.setLabel(this.resources.getLocalizedString(617));
                this.notifier.show(this.resources.getLocalizedString(357), 2147483647L, 1040, 0);
                return;
            }
            this.notifier.dismiss();
            this.notifier.refresh();
            for (int i = 0; i < this.storedAccounts.size(); ++i) {
                final StoredAccount stored = (StoredAccount) this.storedAccounts.elementAt(i);
                final String name = stored.getName();
                this.accountList.addItem(name);
            }
        }
        this.backStack.pushTarget(this.accountList);
    }

    /**
     * items and title are used only when the list is first built. Later calls just push the
     * existing list.
     */
    private void showChoiceList(final Vector items, final String title) {
        if (this.choiceList == null) {
            this.selectedEntry.reset();
            this.choiceList = new ListScreen(1044);
            this.choiceList.clear();
            this.choiceList.listener = this;
            this.choiceList.setHeader(this.resources.getImage(this.buildResourcePath("/im_header")), title);
            this.choiceList.setStyle(this.choiceList.style);
            MenuCommands.actionCommand.setLabel(this.resources.getLocalizedString(590));
            this.choiceList.setListener(this, MenuCommands.actionCommand);
            this.choiceList.addCommand(UiConst.okCommand, 1);
            for (int i = 0; i < items.size(); ++i) {
                final String item = items.elementAt(i).toString();
                this.choiceList.addItem(item);
            }
        }
        this.backStack.pushTarget(this.choiceList);
    }

    /**
     * Built once. Topic i gets key 400+i and label string 474+i, and showHelpTopic shows string
     * 400+i as its body. For example, topic 0 has key "400" and label 474. The last entry, key
     * "6", is the about page.
     */
    private void showHelpList() {
        if (this.helpList == null) {
            this.helpList = new ListScreen(1017);
            this.helpList.setPalette(this.listColors);
            this.helpList.setSelectionColors(App.settings.getInt(306, 16), App.settings.getInt(306, 16));
            this.helpList.listener = this;
            final StringBuffer title = new StringBuffer(this.resources.getLocalizedString(569));
            title.append(" - ").append(this.resources.getLocalizedString(382));
            this.helpList.setHeader(this.resources.getImage("/im_header"), title.toString());
            UiConst.selectCommand.setLabel(this.resources.getLocalizedString(617));
            this.helpList.addCommand(UiConst.okCommand, 1);
            this.helpList.setListener(this, UiConst.selectCommand);
            this.helpList.showIndex = true;
            final int topicCount = this.resources.getInt(252, 10);
            for (int i = 0; i < topicCount; ++i) {
                this.helpList.addItem(Integer.toString(400 + i), this.resources.getLocalizedString(474 + i));
            }
            this.helpList.addItem("6", this.resources.getLocalizedString(473));
        }
        this.backStack.pushTarget(this.helpList);
    }

    /**
     * Reuses one view and clears it and its scroll on each visit. The about page lays out with
     * mode 1 and every other topic with mode 4.
     */
    private void showHelpTopic() {
        if (needsRefresh && this.images != null) {
            this.refreshImages();
        }
        String key = null;
        if (this.helpList != null) {
            key = this.helpList.getSelectedKey();
        }
        if (this.helpView == null) {
            this.helpView = new InfoScreen(1018);
            this.helpView.setPalette(this.helpColors);
            this.helpView.setSelectionColors(App.settings.getInt(306, 16), App.settings.getInt(306, 16));
            this.helpView.listener = this;
            app.setupScreen(this.helpView, null, null);
            this.helpView.setListener(this, null);
            this.helpView.addCommand(UiConst.okCommand, 1);
        }
        else {
            this.helpView.resetScroll();
            this.helpView.clear();
        }
        if (this.helpList != null) {
            this.helpView.setHeader(this.resources.getImage("/im_header"), this.helpList.getSelectedLabel());
        }
        // "6" is the key of the "about" entry
        this.helpView.layoutMode = (key == "6") ? 1 : 4;
        if (key == "6") {
            String appLabel = this.resources.getLocalizedString(382);
            String versionLabel = this.resources.getLocalizedString(390);
            if (TextUtil.isEmpty(appLabel)) {
                appLabel = "Application Name: ";
            }
            this.helpView.addLine("");
            this.helpView.addImage(this.resources.getImage("/help_about"));
            if (TextUtil.isEmpty(versionLabel)) {
                versionLabel = "Client Version: ";
            }
            // For example, label "Client Version: ", MIDlet-Version 2.0 and CVT 15 give "Client
            // Version:  2.0.15". The version key text is then appended after a space. CVT must be
            // a decimal number or parseInt throws.
            String version = new StringBuffer().append(versionLabel).append(" ").append(App.getMidlet().getAppProperty("MIDlet-Version"))
                    .toString();
            if (this.resources.getProperty("CVT") != null) {
                final int build = Integer.parseInt(this.resources.getProperty("CVT"));
                version = new StringBuffer().append(version).append(".").append(build).toString();
            }
            if (this.resources.getProperty(MenuCommands.versionKey) != null) {
                version = new StringBuffer().append(version).append(" ").append(this.resources.getProperty(MenuCommands.versionKey).trim()).toString();
            }
            this.helpView.addLine(version);
            if (imsi != null && imsi.length() != 0) {
                final String line = new StringBuffer().append("IMSI : ").append(imsi).toString();
                this.helpView.addLine(line);
            }
            if (imei != null && imei.length() != 0) {
                final String line = new StringBuffer().append("IMEI : ").append(imei).toString();
                this.helpView.addLine(line);
            }
            // The application name is printed only when no about image exists to show it.
            if (this.resources.getImage("/help_about") == null) {
                final String line = new StringBuffer().append(appLabel).append(" ").append(App.getMidlet().getAppProperty("MIDlet-Name"))
                        .toString();
                this.helpView.addLine(line);
            }
        }
        else {
            // Every other key is the numeric id of its help text string.
            this.helpView.addLine(this.resources.getLocalizedString(Integer.valueOf(key).intValue()));
        }
        this.helpView.relayout();
        this.backStack.pushTarget(this.helpView);
    }

    /**
     * statusInfo must be assigned before this is called.
     */
    public static int getStatusCode() {
        return statusInfo.code;
    }

    /**
     * Builds every account from numbered resources. Slot i reads its base from int resource 1+i,
     * its text base from localized string 1+i (parsed as decimal) and its protocol from text 6+i.
     * All later ids are offsets from these, so with base 1000 the client id comes from text 1046.
     * The three shared byte buffers are reallocated at bufferSize on every call.
     */
    private void loadAccounts() {
        final int count = this.resources.getInt(5, 10);
        bufferSize = this.resources.getInt(148, 10);
        readBuffer = new byte[bufferSize];
        writeBuffer = new byte[bufferSize];
        tempBuffer = new byte[bufferSize];
        this.enabledAccounts = new Vector<>(count);
        this.allAccounts = new Vector<>(count);
        for (int i = 0; i < count; ++i) {
            final int base = this.resources.getInt(1 + i, 10);
            final int textBase = Integer.parseInt(this.resources.getLocalizedString(1 + i), 10);
            final String protocolName = this.resources.getText(6 + i).toUpperCase();
            String provUrl;
            // Only an empty resource falls back to the application property named after the
            // protocol, such as MSN_PROV_URL. A null resource stays null and the slot is skipped.
            if ((provUrl = this.resources.getText(base + 47)) != null && provUrl.length() == 0) {
                provUrl = ((MIDlet) this.messenger).getAppProperty(new StringBuffer().append(protocolName).append("_PROV_URL").toString());
            }
            if (provUrl != null && provUrl.length() != 0) {
                String clientId;
                if ((clientId = this.resources.getText(base + 46)) != null && clientId.length() == 0) {
                    clientId = ((MIDlet) this.messenger).getAppProperty(new StringBuffer().append(protocolName).append("_CLIENT_ID").toString());
                }
                // A slot becomes an account only when both the provisioning URL and the client id
                // are non-empty.
                if (clientId != null && clientId.length() != 0) {
                    int serverIndex;
                    // Negative values pick defaults: server index 0, poll interval 11 and retry
                    // limit 2.
                    if ((serverIndex = this.resources.getInt(base + 45, 10)) < 0) {
                        serverIndex = 0;
                    }
                    int pollInterval;
                    if ((pollInterval = this.resources.getInt(base + 50, 10)) < 0) {
                        pollInterval = 11;
                    }
                    int retryLimit;
                    if ((retryLimit = this.resources.getInt(base + 49, 10)) < 0) {
                        retryLimit = 2;
                    }
                    if (TextUtil.equalsIgnoreCase(protocolName, "msn")) {
                        final int domainCount;
                        // A count of -1 means no domain list. Names are read downwards from
                        // textBase+71, so a count of 3 reads strings textBase+71, +70 and +69.
                        if ((domainCount = this.resources.getInt(base + 9, 10)) != -1) {
                            this.msnDomainIndexes = new String[domainCount];
                            for (int j = 0; j < domainCount; ++j) {
                                this.msnDomainIndexes[j] = this.resources.getLocalizedString(textBase + 71 - j);
                            }
                        }
                    }
                    else if (TextUtil.equalsIgnoreCase(protocolName, "gta")) {
                        final int domainCount;
                        if ((domainCount = this.resources.getInt(base + 9, 10)) != -1) {
                            this.gtaDomainIndexes = new String[domainCount];
                            for (int j = 0; j < domainCount; ++j) {
                                this.gtaDomainIndexes[j] = this.resources.getLocalizedString(textBase + 71 - j);
                            }
                        }
                    }
                    else {
                        final int domainCount;
                        if (TextUtil.equalsIgnoreCase(protocolName, "ovi") && (domainCount = this.resources.getInt(base + 9, 10)) != -1) {
                            this.oviDomainIndexes = new String[domainCount];
                            for (int j = 0; j < domainCount; ++j) {
                                this.oviDomainIndexes[j] = this.resources.getLocalizedString(textBase + 71 - j);
                            }
                        }
                    }
                    final String displayName = this.resources.getLocalizedString(textBase + 86);
                    final Contact account = new Contact(this.resources.getText(6 + i).toLowerCase(), provUrl, clientId, serverIndex, pollInterval, retryLimit, displayName);
                    account.protocolCode = protocolCode(account.protocol);
                    account.maxContacts = this.resources.getInt(base + 25, 10);
                    account.enabled = this.resources.getInt(base + 51, 10) != 0;
                    account.extraConfig = this.resources.getText(base + 23);
                    account.offlineMessages = this.resources.getInt(base + 21, 10) > 0;
                    account.groupChat = this.resources.getInt(base + 43, 10) > 0;
                    account.fileTransfer = this.resources.getInt(base + 7, 10) > 0;
                    account.typingNotify = this.resources.getInt(base + 44, 10) > 0;
                    account.statusMessages = this.resources.getInt(base + 20, 10) > 0;
                    account.customStatus = this.resources.getInt(base + 19, 10) >= 1;
                    // Some flags below are only ever cleared and others only ever set, so each
                    // keeps the Contact default in the direction the resource does not touch.
                    if (this.resources.getInt(base + 41, 10) <= 0) {
                        account.showOffline = false;
                    }
                    if (this.resources.getInt(base + 40, 10) <= 0) {
                        account.showAvatars = false;
                    }
                    if (this.resources.getInt(base + 4, 10) <= 0) {
                        account.allowAdd = false;
                    }
                    account.maxMessageLength = this.resources.getInt(base + 3, 10);
                    if (this.resources.getInt(base + 34, 10) > 0) {
                        account.emailNotify = true;
                    }
                    if (this.resources.getInt(base + 42, 10) <= 0) {
                        account.allowRemove = false;
                    }
                    if (this.resources.getInt(base + 8, 10) > 0) {
                        account.secure = true;
                    }
                    if (this.resources.getInt(base + 39, 10) != 0) {
                        account.autoReconnect = true;
                    }
                    if (this.resources.getInt(base + 22, 10) != 0) {
                        account.smileys = true;
                    }
                    if (this.resources.getInt(base + 37, 10) != 0) {
                        account.history = true;
                    }
                    if (this.resources.getInt(base + 35, 10) != 0) {
                        account.nudge = true;
                    }
                    if (this.resources.getInt(base + 18, 10) != 0) {
                        account.invisible = true;
                    }
                    int timeoutSeconds;
                    // A single timeout is used for every account, taken from resource 353 in
                    // seconds. Zero or negative means 10, which gives 10000 ms.
                    if ((timeoutSeconds = this.resources.getInt(353, 10)) <= 0) {
                        timeoutSeconds = 10;
                    }
                    account.timeoutMillis = timeoutSeconds * 1000;
                    account.setDomain(this.resources.getLocalizedString(textBase + 87));
                    account.retryCount = this.resources.getInt(base + 31, 10);
                    if (account.retryCount < 0) {
                        account.retryCount = 0;
                    }
                    account.retryDelay = this.resources.getInt(base + 30, 10);
                    if (account.retryDelay < 0) {
                        account.retryDelay = 0;
                    }
                    account.keepAlive = this.resources.getInt(base + 29, 10);
                    if (account.keepAlive < 0) {
                        account.keepAlive = 0;
                    }
                    account.loginMode = this.resources.getInt(base + 6, 10);
                    // The order matters here. init runs before the account is listed, registered
                    // and prepared, and only enabled accounts are activated and kept in
                    // enabledAccounts.
                    account.init();
                    this.allAccounts.addElement(account);
                    this.registerAccount(account);
                    prepareAccount(account);
                    if (account.enabled) {
                        this.activateAccount(account);
                        this.enabledAccounts.addElement(account);
                    }
                    account.provisioningUrl = provUrl;
                }
            }
        }
        // currentAccount becomes the first enabled account. It is left unchanged when none are
        // enabled.
        if (this.enabledAccounts != null && !this.enabledAccounts.isEmpty()) {
            this.currentAccount = (Contact) this.enabledAccounts.elementAt(0);
        }
    }

    /**
     * Searches enabled accounts only and returns the first match.
     */
    public final Contact findAccountByData(final byte[] data) {
        for (int i = 0; i < this.enabledAccounts.size(); ++i) {
            final Contact account;
            if ((account = (Contact) this.enabledAccounts.elementAt(i)).matches(data)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Searches all accounts, ignoring case, and returns the first match. Only the argument is
     * trimmed.
     */
    public final Contact findAccount(final String protocol) {
        for (int i = 0; i < this.allAccounts.size(); ++i) {
            final Contact account;
            if (TextUtil.equalsIgnoreCase((account = (Contact) this.allAccounts.elementAt(i)).protocol, protocol.trim())) {
                return account;
            }
        }
        return null;
    }

    /**
     * Returns -1 until loadAccounts has built the list.
     */
    public final byte getAccountCount() {
        if (this.allAccounts != null) {
            return (byte) this.allAccounts.size();
        }
        return -1;
    }

    public final byte getEnabledCount() {
        if (this.enabledAccounts != null) {
            return (byte) this.enabledAccounts.size();
        }
        return -1;
    }

    /**
     * Unlike getAccountCount, this requires loadAccounts to have run.
     */
    public final byte getAccountTotal() {
        return (byte) this.allAccounts.size();
    }

    public final Contact findEnabledByCode(final int code) {
        for (int i = 0; i < this.enabledAccounts.size(); ++i) {
            final Contact account;
            if ((account = (Contact) this.enabledAccounts.elementAt(i)).protocolCode == code) {
                return account;
            }
        }
        return null;
    }

    /**
     * An index at or past the end returns null.
     */
    public final Contact getEnabledAccount(final int index) {
        if (this.enabledAccounts.size() <= index) {
            return null;
        }
        return (Contact) this.enabledAccounts.elementAt(index);
    }

    public final Contact getAccount(final int index) {
        if (this.allAccounts.size() <= index) {
            return null;
        }
        return (Contact) this.allAccounts.elementAt(index);
    }
}
