package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Command handlers for the settings, contact, status, quick text, insert and profile screens,
// plus a few small helpers for device identity and status text.
public final class AppContext2 implements Runnable, ItemListener, ResourceHolder, ItemHandler {
    public boolean ready = false;
    private boolean busy2 = false;
    public Contact activeContact = null;
    public String pendingText = null;
    public String statusText = null;
    public boolean firstRun = true;
    private FormScreen optionsForm;
    private FormScreen addScreen;
    private FormScreen chatMenu;
    public static String[] accountNames = null;
    public static String lastError = null;
    private TextBox inputBox;
    private ListScreen commandQueue;
    private ListScreen secondaryList;
    private StatusBar statusBar;
    public ListScreen contactsList;
    public ListScreen accountList;
    public Vector pendingItems = null;
    /**
     * Computed once when the class loads, as 40 percent of the display height with integer
     * division, so a height of 321 gives 12840 / 100 = 128.
     */
    public static final int popupHeight = DisplayInfo.height * 40 / 100;
    public int selectedIndex2 = 0;
    private CheckableItem headerCanvas;
    private InputField mobileField;
    private InputField alertDialog;
    private InputField errorScreen;
    private InputField loadingScreen;
    private InputField addressField;
    private InputField birthdayField;
    private CheckableItem avatarView;
    private CheckableItem footerCanvas;
    private ListScreen optionsList;
    public MainScreen baseScreen;
    public static int screenMode = 0;
    public boolean alertsEnabled = true;
    private CheckableItem alertItem;
    public LabeledCommand extraCommand;
    public byte[] avatarBytes;
    private InputField inputField2;
    public CheckableItem autoLogin;
    public CheckableItem cancelIcon;
    public CheckableItem bannerItem;
    private String[] statusLabels = null;
    public byte[] avatarData = null;
    private InputField bannerPanel;
    private InputField chatScreen;
    public ChatList chatList;
    public ContactStore contactStore;
    public Navigator navigator;
    public ResourceLoader stringTable;
    public Session activeSession;
    public TextField inputField;
    public ListScreen resultList;
    public ChatView chatView;
    private HeaderView headerView;
    public AlertManager alertManager;
    private OptionsMenu optionsMenu;
    public Contact currentAccount;
    public ChatStore chatStore;
    public MessageSender messageSender;
    private Vector contacts;
    private Vector accounts2;
    public static boolean ignoreErrors = false;
    public static boolean showSignature = true;
    public static boolean showRoster = false;
    public static boolean fullScreen = true;
    public static boolean autoConnect = true;
    public static int lastKeyCode = 0;
    private ListScreen helpList;
    private InputField notesField;
    public Messenger messenger;
    public static boolean exitRequested = false;
    private InputField avatarField = null;
    private InputField addressItem = null;
    private boolean avatarLoaded = false;
    public String imageTitle;
    private ImageItem avatarGallery = null;
    private byte[] cachedBytes = null;
    public boolean allowAutoSave;
    public static String deviceInfo = null;
    public static String deviceModel = null;
    public static String platformInfo = null;
    private boolean refreshPending;
    private Vector eventQueue;
    private String lastLoginName;
    public Object currentTarget;
    public Vector accountList2 = new Vector<>();
    private boolean syncing = false;
    public FormScreen backTarget;
    private ContactEntry accountInfo;
    private FormScreen menuMore;
    public AppContext2 self = this;
    public boolean closing = false;

    private boolean handleSettingsCommand(Command command) {
        int v = 0;
        String labelText;
        if (command == CommandSet.saveCommand) {
            int count = this.contacts.size();
            this.alertManager.clearCommands();
            labelText = this.stringTable.getValue(368);
            if (getLoginAccountCount() > 0) {
                Contact oviAccount;
                if ((oviAccount = this.findAccountByName("ovi")) != null) {
                    ignoreErrors = this.headerCanvas.checked;
                    oviAccount.saved = ignoreErrors;
                }

                showSignature = this.avatarView.checked;
                showRoster = this.footerCanvas.checked;
                int i;
                Contact account;
                // Only accounts whose server name is not "tspeed" take part below. Each one
                // overwrites v and labelText, so the last such account alone decides whether the
                // settings are persisted.
                for(i = 0; i < count; ++i) {
                    account = (Contact)this.contacts.elementAt(i);
                    if(account.serverName.equals("tspeed")) {}
                }

                for(i = 0; i < count; ++i) {
                    account = (Contact)this.contacts.elementAt(i);
                    if(!account.serverName.equals("tspeed")) {
                        account.editable = true;
                        if(isOnline(account) && this.storeOnlineFlag(account)) {
                            v = 1;
                            labelText = this.stringTable.getValue(454);
                        } else {
                            v = 0;
                            labelText = this.stringTable.getValue(368);
                        }
                    }
                }
            }

            // The flags are written to the string table, and the form is left, only when at least
            // one login account exists and the last checked account is online and its flag was
            // stored. Otherwise the form stays open.
            if(v != 0) {
                this.navigator.goBack();
                this.clearFormRefs();
                if(this.addScreen != null) {
                    this.addScreen = null;
                }

                this.stringTable.setKeyAt(315, ignoreErrors?"1":"0");
                this.stringTable.setKeyAt(32, showSignature?"1":"0");
                this.stringTable.setKeyAt(172, showRoster?"1":"0");
                this.stringTable.setText("AUTOHIDEDIS", autoConnect?"1":"0");
                this.stringTable.setText("TIPSEN", String.valueOf(lastKeyCode));
                this.stringTable.setKeyAt(59, fullScreen?"1":"0");
                this.stringTable.setText("imsi", deviceInfo);
                this.stringTable.setText("imei", deviceModel);
                this.stringTable.setText("deviceModel", platformInfo);
                this.alertManager.showAnimatedText(labelText, 2147483647L, 200, 0);
            }

            // The alert flag and the version notify setting are applied on every save, whether or
            // not the block above ran.
            this.alertsEnabled = this.alertItem.checked;
            if(this.alertsEnabled) {
                // The property key is built from the upper-cased protocol, so protocol "msn" reads
                // "MSN_CLIENT_ID". The same value goes to both Settings fields.
                String clientId = ((MIDlet)this.messenger).getAppProperty(this.currentAccount.protocol.toUpperCase() + "_CLIENT_ID");
                Settings.localeTag = Settings.appTitle = clientId;
                this.stringTable.setText("_CLIENT_ID", Settings.appTitle);
            }

            this.stringTable.setText("NOTIFY_NEW_VERSION", this.alertsEnabled?"1":"0");
        } else if(command == Resources.clearCommand) {
            this.addScreen.clear();
        } else if(command == Resources.nextCommand) {
            if(this.addScreen.busy) {
                this.alertManager.showAnimatedText(this.stringTable.getValue(552), 2147483647L, 1023, 1);
            } else {
                this.releaseAlertBox();
                this.navigator.goBack();
                if(this.addScreen != null) {
                    this.addScreen = null;
                }

                this.clearFormRefs();
            }
        }

        return false;
    }

    private boolean handleAddContactCommand(Command command) {
        String place;
        String textToAdd;
        if (command == CommandSet.addCommand) {
            // The text is lower-cased before trimming, so the lookup and the comparisons below
            // ignore case.
            textToAdd = this.chatScreen.getText().toLowerCase();
            place = textToAdd.trim();
            ContactEntry lastTyped = this.contactStore.getEntry(place);
            // The text must be non-empty. For msn, ovi and gta it must also contain '@' after at
            // least one character and must not equal the user's own id with its domain added. For
            // example, "@x.com" is rejected because '@' is at index 0.
            if (!Utils.isEmpty(place) && (!this.currentAccount.isProtocol("msn") && !this.currentAccount.isProtocol("ovi") && !this.currentAccount.isProtocol("gta") || place.indexOf(64) > 0 && !this.appendDomainIfMissing(this.currentAccount.userId).equals(place))) {
                if (this.currentAccount.isProtocol("gta") && this.currentAccount.userId.equals(place)) {
                    textToAdd = getLocalizedString(93, this.currentAccount);
                    this.alertManager.showText(textToAdd, 2147483647L, 200);
                } else if (lastTyped != null && lastTyped.selected) {
                    textToAdd = getLocalizedString(92, this.currentAccount);
                    this.alertManager.showText(textToAdd, 2147483647L, 200);
                    lastError = null;
                } else {
                    // The form is left before the add command is dispatched with the trimmed
                    // address.
                    this.navigator.goBack();
                    this.onCommand(CommandSet.addContactCommand, place);
                    this.releaseAlertBox();

                    this.chatMenu = null;
                }
            } else {
                this.alertManager.showText(this.stringTable.getValue(346), 2147483647L, 200);
            }
        } else {
            if (command == Resources.clearCommand) {
                this.chatMenu.clear();
            } else if (command == ContactEntry.cancelCommand) {
                return false;
            } else {
                this.releaseAlertBox();
                this.chatMenu = null;
                return true;
            }
        }

        // Reached only after add or clear, so the add label follows the current account.
        CommandSet.addContactCommand.setLabel(getLocalizedString(48, this.currentAccount));
        return false;
    }

    private boolean handleOptionsCommand(Command command) {
        if (command == Resources.okCommand) {
            this.optionsMenu.selectedIndex = 0;
            this.navigator.goBack();
        }

        // Always true. OK also resets the menu selection to the first item.
        return true;
    }

    private boolean handleSelectCommand(Command command) {
        if (command == Resources.selectCommand) {
            this.openHelpItem();
        } else {
            this.navigator.goBack();
            this.helpList = null;
        }

        return false;
    }

    private boolean handleCommandMenu(Command command) {
        if (command == Resources.nextCommand) {
            Resources.selectCommand.setLabel(this.stringTable.getValue(617));
            if (this.currentTarget == this.backTarget) {
                // The selected row of contactsList indexes accountList2, so the two must stay in
                // the same order.
                int selected = this.contactsList.getSelectedIndex();
                this.eventQueue = ((TitledText)this.accountList2.elementAt(selected)).entries;
                Vector rows = this.buildContactRow(this.accountInfo);
                this.showContactEntries(this.accountInfo, rows, this.eventQueue);
            } else {
                this.navigator.pushTarget(this.chatList);
            }
            // The list is dropped after next in both branches.
            this.accountList = null;
        } else if (command == CommandSet.callCommand) {
            int selected = this.accountList.getSelectedIndex();
            this.dialPhone(this.accountList.getItemText(selected));
        }

        return false;
    }

    private boolean handleRenameCommand(Command command) {
        String alertText;
        if (command == Resources.nextCommand) {
            Resources.selectCommand.setLabel(this.stringTable.getValue(617));
            this.navigator.goBack();
            this.contactsList = null;
        } else if (command == CommandSet.linkCommand) {
            // An empty path is used when no account info is set.
            String path = this.accountInfo != null ? this.accountInfo.path : "";
            int selected = this.contactsList.getSelectedIndex();
            TitledText entry;
            String footer = (entry = (TitledText)this.accountList2.elementAt(selected)).footer;
            this.eventQueue = entry.entries;
            this.lastLoginName = entry.getDisplayText();
            // An already linked footer only shows a message, with %0U as the name, %1U as the
            // existing label and %2U as the path. Nothing is stored in that case.
            if (LinkStore.getInstance().containsKey(footer)) {
                String linkedLabel = LinkStore.getInstance().getLabelFor(footer);

                alertText = this.stringTable.getValue(544);
                alertText = ResourceLoader.replaceAll(alertText, "%0U", this.lastLoginName);
                alertText = ResourceLoader.replaceAll(alertText, "%1U", linkedLabel);
                alertText = ResourceLoader.replaceAll(alertText, "%2U", path);
                this.alertManager.showAnimatedText(alertText, 2147483647L, 1036, 1);
            } else {
                Resources.selectCommand.setLabel(this.stringTable.getValue(617));
                // The new link is keyed by the account path.
                LinkStore.getInstance().put(path, entry);
                if (this.currentTarget == this.backTarget) {
                    Vector rows = this.buildContactRow(this.accountInfo);
                    this.showContactEntries(this.accountInfo, rows, this.eventQueue);
                } else {
                    this.navigator.pushTarget(this.currentTarget);
                }

                alertText = this.stringTable.getValue(442);
                alertText = ResourceLoader.replaceAll(alertText, "%U", this.lastLoginName);
                this.alertManager.showAnimatedText(alertText, 2147483647L, 1034, 0);
            }
        }

        return false;
    }

    private boolean handleStatusCommand(Command command) {
        if (command == Resources.selectCommand) {
            String status = null;
            if (this.resultList != null) {
                status = this.resultList.getSelectedValue();
            }

            // Values "1" to "7" map to status codes sent for the current account. Values "4", "5"
            // and "6" all send 13 and differ only in the presence stored locally.
            if (status == "1") {
                this.messageSender.sendStatus(9, this.currentAccount);
            } else if (status == "2") {
                this.messageSender.sendStatus(12, this.currentAccount);
                this.currentAccount.presence = CommandSet.awayStatus.code;
            } else if (status == "3") {
                this.messageSender.sendStatus(11, this.currentAccount);
            } else if (status == "4") {
                this.messageSender.sendStatus(13, this.currentAccount);
                this.currentAccount.presence = CommandSet.busyStatus.code;
            } else if (status == "5") {
                this.messageSender.sendStatus(13, this.currentAccount);
                this.currentAccount.presence = CommandSet.onPhoneStatus.code;
            } else if (status == "6") {
                this.messageSender.sendStatus(13, this.currentAccount);
                this.currentAccount.presence = CommandSet.lunchStatus.code;
            } else if (status == "7") {
                this.messageSender.sendStatus(10, this.currentAccount);
            } else if (status == "8") {
                this.buildNicknameForm();
                return false;
            }
        }

        // Every other command or value closes the list and drops it.
        this.navigator.goBack();
        this.resultList = null;
        return false;
    }

    private boolean handleNameCommand(Command command) {
        if (command == CommandSet.saveCommand) {
            String targetAccount = this.inputBox.getString();

            try {
                // Blank or whitespace-only text keeps the box open and shows a message.
                if (targetAccount.trim().length() <= 0) {
                    this.alertManager.showText(this.stringTable.getValue(353), 2147483647L, 200);
                    return false;
                }

                this.navigator.goBack();
                this.alertManager.musicActive = false;
                this.alertManager.showText(this.stringTable.getValue(445), 2147483647L, 200);
                int index = 0;

                // The slot is found by matching lastError. If nothing matches, slot 0 is
                // overwritten.
                for(int i = 0; i < accountNames.length; ++i) {
                    if(accountNames[i].equals(lastError)) {
                        index = i;
                        break;
                    }
                }

                // Stored trimmed with newlines turned into spaces. The same text becomes the
                // command label and is saved under "QTJ_WVIM_LIST_QTEXT_" plus the slot, for
                // example "QTJ_WVIM_LIST_QTEXT_2".
                accountNames[index] = targetAccount.trim().replace('\n', ' ');
                lastError = null;
                CommandSet.quickTextCommands[index].setLabel(accountNames[index]);
                this.stringTable.putText("QTJ_WVIM_LIST_QTEXT_" + index, accountNames[index]);
                this.stringTable.saveAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String peerAddress = this.activeSession.peer.address;
            String entryText = this.contactStore.resolveName(peerAddress);
            lastError = targetAccount;
            // A pending redraw flag is consumed here instead of showing the chat view and input.
            if (this.chatView.needsRedraw) {
                this.chatView.needsRedraw = false;
            } else {
                this.navigator.show(this.chatView);
                this.inputBox = null;
                this.showTextInput(entryText);
            }
        } else if (command == Resources.backCommand) {
            this.inputBox = null;
            // Back leaves lastError as an empty string rather than null.
            lastError = "";
            this.navigator.goBack();
        }

        return false;
    }

    private boolean handleInsertCommand(Command command) {
        // Commands are ignored unless the insert list is active. The flag is cleared first, so a
        // second command cannot insert twice.
        if (!this.busy2) {
            return false;
        } else {
            this.busy2 = false;
            this.navigator.goBack();
            if (command == Resources.selectCommand) {
                lastError = this.commandQueue.getSelectedText();
                if (this.chatView.needsRedraw) {
                    // While the chat view needs a redraw, the text goes into a new input box.
                    // Otherwise it is inserted at the current caret.
                    this.showInputBox(lastError);
                } else {
                    this.selectedIndex2 = this.inputField.getCaretPosition();
                    this.inputField.insert(lastError, this.selectedIndex2);
                }
            }

            this.commandQueue = null;
            Resources.selectCommand.setLabel(this.stringTable.getValue(617));
            return false;
        }
    }

    private boolean handleProfileCommand(Command command) {
        if (command == CommandSet.saveCommand) {
            Message2 message;
            // The extra profile fields are copied only for ovi accounts.
            if (this.currentAccount.isProtocol("ovi")) {
                this.currentAccount.partial = true;
                this.currentAccount.birthday = this.mobileField.getText();
                this.currentAccount.location = this.alertDialog.getText();
                this.currentAccount.website = this.errorScreen.getText();
                this.currentAccount.bio = this.loadingScreen.getText();
                this.currentAccount.language = this.addressField.getText();
                this.currentAccount.timezone = this.birthdayField.getText();
            }

            (message = this.messageSender.buildStatusMessage(this.currentAccount.statusCode, this.currentAccount)).profileUpdate = true;
            String nickname = this.addressItem.getText().trim();
            message.setNickname(nickname, false);
            this.currentAccount.proxy = nickname;
            String displayName;
            // A blank display name falls back to the account's user id.
            if (Utils.isEmpty(displayName = this.avatarField.getText().trim())) {
                displayName = this.currentAccount.userId;
            }

            message.setDisplayName(displayName);
            // The avatar is sent and saved only when one was loaded and cached bytes exist. The
            // record name is the protocol followed by "myprofile", for example "ovimyprofile".
            if (this.avatarLoaded) {
                if (this.cachedBytes != null) {
                    message.setAvatar(this.avatarData, this.imageTitle);
                    this.currentAccount.keyMap = this.avatarBytes;
                    this.saveRecordBytes(this.currentAccount.protocol + "myprofile", this.currentAccount.keyMap);
                    if (this.currentAccount.isProtocol("ovi")) {
                        Image avatar = Image.createImage(this.currentAccount.keyMap, 0, this.currentAccount.keyMap.length);
                        this.headerView.setAvatar(avatar);
                    }
                }
            } else {
                // Without a loaded avatar, the default image is shown again and the stored avatar
                // bytes are cleared.
                if (this.currentAccount.isProtocol("ovi")) {
                    this.avatarGallery.setImage(this.stringTable.getImage("/" + this.currentAccount.protocol + "/avatar"));
                } else {
                    this.avatarGallery.setImage(this.stringTable.getImage(this.buildResourcePath("/galleryimg")));
                }

                this.currentAccount.keyMap = null;
            }

            // The message is sent before the screen is left.
            this.messageSender.sendAndWait(message);
            CommandSet.saveCommand.setLabel(this.stringTable.getValue(616));
            this.navigator.goBack();
        } else {
            // Search, mute, reset and view return early and keep the profile screen. Only save and
            // back reach releaseAvatarScreen, and other commands do nothing.
            if (command == CommandSet.searchCommand) {
                this.showSearch();
                return false;
            }

            if (command == CommandSet.muteCommand) {
                this.setMuted(false);
                return false;
            }

            if (command == CommandSet.resetAvatarCommand) {
                this.avatarLoaded = false;
                if (this.currentAccount.isProtocol("ovi")) {
                    this.avatarGallery.setImage(this.stringTable.getImage("/" + this.currentAccount.protocol + "/avatar"));
                } else {
                    this.avatarGallery.setImage(this.stringTable.getImage(this.buildResourcePath("/galleryimg")));
                }

                return false;
            }

            if (command == CommandSet.viewPhotoCommand) {
                // Viewing prefers the newly cached bytes over the stored avatar.
                if (this.cachedBytes != null) {
                    this.showPhoto(this.cachedBytes);
                    return false;
                }

                this.showPhoto(this.currentAccount.keyMap);
                return false;
            }

            if (command != Resources.backCommand) {
                return false;
            }

            this.navigator.goBack();
            CommandSet.saveCommand.setLabel(this.stringTable.getValue(616));
        }

        this.releaseAvatarScreen();
        return false;
    }

    private boolean handleNewContactCommand(Command command) {
        boolean flag = false;
        if (command == Resources.okCommand) {
            String v;
            InputField textField = (InputField)this.menuMore.getItem(0);
            // Blank input keeps the form open with a message.
            if (Utils.isEmpty(v = textField.getText().trim())) {
                this.alertManager.showAnimatedText(this.stringTable.getValue(385), 2147483647L, 200, 0);
                return false;
            }

            // An address already in the store sets flag, which keeps the form open. Any command
            // other than OK just closes it.
            if (this.contactStore.find(v) == null) {
                Message2 payload;
                (payload = this.buildScreen(1032)).addContact(v, v);
                this.messageSender.sendAndWait(payload);
                // The counter grows by one for each contact add that is sent.
                ++this.currentAccount.retryCount;
                EntryTable record;
                (record = this.contactStore.getRecord(v)).locked = false;
            } else {
                flag = true;
                this.alertManager.showAnimatedText(this.stringTable.getValue(350), 2147483647L, 200, 0);
            }
        }

        if(!flag) {
            this.navigator.goBack();
            this.menuMore = null;
        }

        return false;
    }

    private boolean handleMenuCommand(Command command, int screenId) {
        if (command == Resources.nextCommand) {
            this.navigator.goBack();
        } else if (command == Resources.acceptCommand) {
            this.handleAccept();
        } else if (command == CommandSet.openCommand) {
            // Only for screen 1009 does the selected item become the current account before the
            // list opens.
            if(screenId == 1009) {
                this.currentAccount = (Contact)this.baseScreen.getSelectedItem();
            }
            this.showContactList();
        } else if (command == CommandSet.optionsCommand) {
            this.showOptions();
        } else if (command == CommandSet.menuCommand) {
            this.buildMainMenu();
            // The base screen is pushed only when auto save is off.
            if(!this.allowAutoSave) {
                this.navigator.pushTarget(this.baseScreen);
            }
        } else if (command == CommandSet.blockCommand) {
            this.chatStore.blockContact(this.currentAccount);
            this.deliverMessage(this.currentAccount);
        } else if (command == CommandSet.disconnectCommand) {
            exitRequested = false;
            this.currentAccount.hasAvatar = true;
            LinkStore.reset();
            if (this.chatList != null) {
                this.chatList.selectItem(this.self, null);
                this.chatList.scrollTop = 0;
                this.chatList.selectedIndex = 0;
            }

            // An account with an active task is only given status code 2. Otherwise the message is
            // delivered now.
            if (this.chatStore.hasActiveTask(this.currentAccount)) {
                this.currentAccount.setStatusCode((byte)2);
            } else {
                this.deliverMessage(this.currentAccount);
            }
        } else if (command == CommandSet.finishCommand) {
            exitRequested = false;
            this.finishSending();
        }

        // Always true, unlike most handlers here.
        return true;
    }

    private void requestContactInfo(ContactEntry e) {
        // The entry is marked hidden before the info request is sent.
        e.hidden = true;
        Message2 msg;
        (msg = this.buildScreen(1042)).setRecipients((Vector)null, e.path);
        msg.infoRequest = true;
        this.messageSender.sendAndWait(msg);
    }

    /**
     * Falls back to a fixed placeholder when the property is missing, empty or unreadable.
     */
    private static String readImsi() {
        String imsi = "unassinged";

        try {
            if (Utils.isEmpty(imsi = System.getProperty("com.nokia.mid.imsi"))) {
                imsi = "unassinged";
            }
        } catch (Exception e) {
            ;
        }

        return imsi;
    }

    /**
     * Returns null when the property is missing or reading it throws.
     */
    private static String readImei() {
        String imei = null;

        try {
            imei = System.getProperty("com.nokia.mid.imei");
        } catch (Exception e) {
            ;
        }

        return imei;
    }

    /**
     * closing becomes true if any account reports a bad header, and the loop stops at the first
     * one. The status and exit labels follow that flag.
     */
    public final void refreshStatusText() {
        this.closing = false;

        for(int i = 0; i < this.accounts2.size(); ++i) {
            Contact account;
            if((account = (Contact)this.accounts2.elementAt(i)).hasBadHeader()) {
                this.closing = true;
                break;
            }
        }

        if (this.closing) {
            CommandSet.statusCommand.setLabel(this.stringTable.getValue(511));
            Resources.exitCommand.setLabel(this.stringTable.getValue(605));
        } else {
            CommandSet.statusCommand.setLabel(this.stringTable.getValue(533));
            Resources.exitCommand.setLabel(this.stringTable.getValue(603));
        }

    }

    public final boolean isScreenShown() {
        // Assumes the display already has a current displayable.
        return this.navigator.display.getCurrent().isShown();
    }

    private void saveAccountCredentials() {
        String userName = this.bannerPanel.getText();
        String password = this.inputField2.getText();
        boolean autoLogin = this.autoLogin.checked;
        boolean cancelChecked = this.cancelIcon.checked;
        boolean bannerChecked = this.bannerItem.checked;
        // The argument order is cancel, then autoLogin. This differs from the order the fields are
        // read in.
        this.currentAccount.setCredentials(userName, password, cancelChecked, autoLogin, bannerChecked);
    }

    private int getListLimit() {
        // Both limits are parsed as base-10 integers from string table entries.
        return this.stringTable.getIntWithRadix(354, 10);
    }

    public final int getPageLimit() {
        return this.stringTable.getIntWithRadix(355, 10);
    }
}
