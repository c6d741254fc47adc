package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the application's screens and session state and handles their commands and items. Most
 * screens are built on first use and reused afterwards.
 */
public final class AppContext2 implements Runnable, CommandHandler, ItemHandler, ResourceHolder
{
	public boolean busy = false;
	private boolean messageFailed = false;
	private boolean busy2 = false;
	public Contact currentContact = null;
	public String pendingText = null;
	public String replyText = null;
	public boolean enabled = true;
	public int selectedIndex = 0;
	public static App app;
	private BaseScreen loginScreen;
	private BaseScreen menuScreen;
	private BaseScreen aboutScreen;
	public static String[] accountNames = null;
	public static String defaultStatus = null;
	private TextBox inputBox;
	private ImageListMenu commandQueue;
	private BaseScreen optionsScreen;
	private InputField nameField;
	private ImageListMenu statusList;
	private MessagePanel previewPanel;
	public ImageListMenu accountMenu;
	public int activeTab = 0;
	private GridScreen smileyGrid;
	private CheckItem optionCheck;
	private InputField searchField;
	private ImageListMenu backupLink;
	private TextBox messageBox;
	public GridScreen contactGrid;
	public static LabelBar statusBar;
	public static int sessionCount = 0;
	private BaseScreen homeScreen;
	private CheckItem autoLoginCheck;
	public MenuCommand lastCommand;
	public byte[] avatarBytes;
	private InputField addressField;
	public CheckItem cancelIcon;
	private InputField inputField;
	public ContactListScreen chatList;
	public ContactGroups contactStore;
	public Navigator navigator;
	public StringTable stringTable;
	public ConversationStore activeSession;
	public Form mainForm;
	public TextField messageField;
	public ImageListMenu resultList;
	public ConversationItem chatView;
	private Notifier notifier;
	public AlertManager alertManager;
	private CameraView avatarAlert;
	private MessagePanel imageForm;
	private MessagePanel pendingView;
	public Contact currentAccount;
	public ChatStore chatStore;
	public MessageSender messageSender;
	private Vector contactItems;
	public boolean needsRefresh = true;
	private InputField statusField;
	public Messenger messenger;
	public static boolean resetOnOpen = false;
	private BaseScreen backForm = null;
	private InputField noteField = null;
	private CameraView searchScreen = null;
	private MessagePanel pendingPhotoView;
	private boolean suspended;
	public boolean exitRequested = false;
	public BaseScreen cacheForm;
	public boolean flushed = false;
	public int imageCounter = 0;
	public Vector avatarImages = new Vector();
	public Vector imageUrls = new Vector();
	public Vector imageLabels = new Vector();
	public String currentImageName = null;
	public Image bannerImage;
	public static String appVersion = null;
	private boolean started;
	private boolean stopped = false;
	public AppContext2 self = this;

	private void displayMessage(String remoteId, Contact contact)
	{
		ConversationStore connection;
		ChatTranscript conversation;
		if ((conversation = (connection = contact.getConnection()).getConversation(remoteId)) == null)
			return;
		ContactGroups contactList = contact.getMessageList(false);
		boolean pinned = conversation.pinned;
		// A false result leaves no current conversation, so the view and pending message are
		// reset; otherwise connection.current is shown and must be non-null.
		if (!connection.removeConversation(remoteId))
		{
			if (!pinned)
			{
				// messageFailed is raised only while the cache form is on screen; flushed is
				// raised for any unpinned conversation.
				if (cacheForm != null && navigator.currentTarget.equals(cacheForm))
					messageFailed = true;
				flushed = true;
			}
			chatList.cancelPendingMessage();
			connection.current = null;
			notifier.setDisplayName(null, contact);
			chatView.reset();
		}
		else
		{
			chatView.bindConversation(connection.current, contactList, connection, contact);
			connection.current.resetUnread();
			notifier.onFocus(true);
			needsRefresh = true;
			if (contact.isProtocol("ovi"))
			{
				ContactEntry contact2;
				if ((contact2 = contactList.findEntry(connection.current.title)) == null)
					notifier.setAvatar(null);
				else
					notifier.setAvatar(contact2.image);
			}
			chatView.attachToForm(mainForm);
			chatView.requestRepaint();
		}
		// Moves the visible window up by one when it does not start at the top, e.g. first 3 and
		// last 5 become 2 and 4; afterwards last is never below first.
		if (contactList.first > 1)
		{
			contactList.last -= 1;
			contactList.first -= 1;
		}
		if (contactList.last < contactList.first)
			contactList.last = contactList.first;
	}

	private void finishSending()
	{
		selectedIndex = 0;
		if (chatList != null)
		{
			chatList.bind(this, null);
			chatList.listStart = 0;
			chatList.listEnd = 0;
		}
		// Every contact gets both event notifications. Only those with a bad header or status 3 or
		// more are also delivered or re-queued, and of those only the ones below 9 are blocked
		// first.
		for (int loop = 0; loop < contactItems.size(); loop++)
		{
			Contact contact;
			if ((contact = (Contact)contactItems.elementAt(loop)).hasBadHeader()
					|| contact.statusCode >= 3)
			{
				if (contact.statusCode < 9)
					chatStore.blockContact(contact);
				if (chatStore.hasActiveTask(contact))
					contact.setStatusCode((byte)2);
				else
					deliverMessage(contact);
				if (!currentAccount.hasBadHeader() && contact != currentAccount)
					openContact(contact);
				selectedIndex += 1; // keeps the MIDlet from exiting
			}
			EventNotifier.getInstance().notifyEvent(contact.protocol, -1);
			EventNotifier.getInstance().notifyEvent(contact.protocol, false);
		}
		exitRequested = true;
		if (exitRequested && selectedIndex == 0) // nothing left pending, so close the application
			messenger.destroyApp(true);
	}

	public final int screenId(Object w)
	{
		int i;
		// Matches by identity in this order. A null argument matches the first of these fields
		// that is still null, and any other object maps to 1055 whenever a chat view exists.
		if (w == messageBox)
			i = 1023;
		else if (w == inputBox)
			i = 1026;
		else if (w == avatarAlert)
			i = 1024;
		else if (w == searchScreen)
			i = 1057;
		else if (w == mainForm)
			i = 1021;
		else if (chatView != null)
			i = 1055;
		else
			i = -1;
		return i;
	}

	public final void deliverMessage(Contact contact)
	{
		// Every delivery resets the type to 0 and raises the retry count.
		contact.type = 0;
		notifier.setDisplayName(buildScreen(0, contact), contact);
		messageSender.sendOnce(287, contact);
		contact.retryCount += 1;
		contact.requested = false;
		System.currentTimeMillis();
	}

	public final void startSend()
	{
		trySend();
	}

	private boolean trySend()
	{
		return isSupported(0);
	}

	private boolean isSupported(int returnStatus)
	{
		this.chatStore.unblockContact(this.currentAccount);
		// validate we have username and password
		String message;
		// The user name is trimmed, but the password in text2 is used as typed.
		String content = (message = inputField.getText()).trim();
		String text2 = addressField.getText();
		boolean checked = cancelIcon.checked;
		if (!Utils.isEmpty(content) && !Utils.isEmpty(text2))
		{
			notifier.stopAnimation();
			if (currentAccount.isProtocol("msn"))
				content = appendDomainIfMissing(content);
			String text3;
			if ((text3 = getAccountString(47, currentAccount)) != null && text3.length() == 0)
				text3 = ((MIDlet)messenger).getAppProperty(new StringBuffer().append(currentAccount.protocol.toUpperCase()).append("_PROV_URL").toString());
			if (currentAccount.hasBadHeader())
			{
			}
			currentAccount.account = text3;
			currentAccount.online = checked;
			// With returnStatus 1 the account is marked read and typed, but no login starts and
			// false is returned.
			if (returnStatus == 1)
			{
				markRead(currentAccount);
			}
			currentAccount.type = 1;
			if (returnStatus == 1)
				return false;
			messageSender.beginLogin(content, text2.getBytes(), currentAccount);
			currentAccount.showTime = false;
			notifier.setContactName(content, currentAccount);
			currentAccount.expanded = true;
			reopenCurrent();
			if (activeSession.hasConversations())
			{
				activeSession.clear();
				if (!currentAccount.editable)
					currentAccount.getConnection().save(currentAccount);
			}
			if (currentAccount.editable || currentAccount.statusCode >= 9)
			{
				activeSession.loadAll(content);
			}
			activeSession.hasPending = activeSession.hasActiveConversation();
			return true;
		}
		// Empty credentials also clear the cancel checkbox.
		if (checked)
			cancelIcon.checked = false;
		return false;
	}

	private void layoutScreen()
	{
		if (this.currentContact == null)
			return;
		Contact contact = this.currentContact;
		// Cleared before any work, so each assigned contact is processed at most once, even when
		// its credentials turn out empty.
		this.currentContact = null;
		this.chatStore.unblockContact(contact);
		String text;
		String userid = (text = contact.userId).trim();
		String password = contact.password;
		boolean remember = contact.remember;
		boolean current = contact.isCurrent;
		boolean secure = contact.secure;
		if (!Utils.isEmpty(userid) && !Utils.isEmpty(password))
		{
			notifier.stopAnimation();
			if (contact.protocol.equals("msn"))
				userid = appendDomainIfMissing(userid);
			String text3;
			if ((text3 = getAccountString(47, contact)) != null && text3.length() == 0)
				text3 = ((MIDlet)messenger).getAppProperty(new StringBuffer().append(contact.protocol.toUpperCase()).append("_PROV_URL").toString());
			if (contact.hasBadHeader())
			{
			}
			contact.account = text3;
			contact.setCredentials(userid, password, current, remember, secure);
			contact.type = 1;
			messageSender.beginLogin(userid, password.getBytes(), contact);
			contact.showTime = false;
			if (contact == currentAccount)
				openChat(contact, true);
			// Unlike isSupported, the session is cleared only when the contact is the current
			// account.
			if (activeSession.hasConversations())
			{
				if (contact == currentAccount)
					activeSession.clear();
				if (!contact.editable)
					contact.getConnection().save(contact);
			}
			if (contact.editable || contact.statusCode >= 9)
				activeSession.loadAll(userid);
			activeSession.hasPending = activeSession.hasActiveConversation();
			return;
		}
		if (current)
			cancelIcon.checked = false;
	}

	private void showAvatar()
	{
		if (smileyGrid == null)
		{
			smileyGrid = new GridScreen(1014);
			smileyGrid.listener = this;
			Screen2.setAnimating(false);
			app.setupScreen(smileyGrid, null, buildResourcePath("/im_header"));
			smileyGrid.addCommand(Resources.nextCommand, 1);
		}
		else
			smileyGrid.clearAll();
		smileyGrid.setHeader(stringTable.getImage(buildResourcePath("/im_header")), buildScreen(29, currentAccount));
		smileyGrid.setGrid(currentAccount.smileyWidth, currentAccount.smileyHeight);
		int max = currentAccount.scrollMax;
		byte[] mask = new byte[currentAccount.smileyWidth * currentAccount.smileyHeight];
		for (int i = 0; i < mask.length; i += 1)
			mask[i] = 1; // all cells on
		// Clears the last scrollMax cells. With a 4 by 3 grid and scrollMax 2 there are 12 cells,
		// and cells 11 and 10 become 0; a scrollMax of 0 or less clears none, and one at or above
		// the cell count clears them all.
		for (int i = mask.length - 1; i > mask.length - 1 - max; i -= 1)
			mask[i] = 0; // trailing cells off
		smileyGrid.setCellMask(mask);
		smileyGrid.setBackgroundImage(currentAccount.smileyDialogImage, 0);
		busy2 = true;
		navigator.pushTarget(smileyGrid);
	}

	private void refreshList()
	{
		if (resultList == null)
		{
			resultList = new ImageListMenu(1059);
			resultList.addCommand(Resources.backCommand, 1);
			Resources.selectCommand.setLabel(stringTable.getValue(617));
			resultList.setCommandListener(this, Resources.selectCommand);
			resultList.setHeader((Image)null, stringTable.getValue(582));
			resultList.setTopOffset(notifier.rowHeight);
			resultList.listener = this;
		}
		resultList.selectionEnabled = true;
		Vector items = new Vector();
		items.addElement(chatList.loadIcon("/status_online"));
		resultList.addKeyedItem("1", CommandSet.onlineStatus.label);
		if (currentAccount.isProtocol("aim")
				|| currentAccount.isProtocol("icq")
				|| currentAccount.isProtocol("mys"))
		{
			items.addElement(chatList.loadIcon("/status_away"));
			resultList.addKeyedItem("7", CommandSet.awayStatus.label);
		}
		if (currentAccount.isProtocol("msn")
				|| currentAccount.isProtocol("yah")
				|| currentAccount.isProtocol("gta"))
		{
			items.addElement(chatList.loadIcon("/status_busy"));
			resultList.addKeyedItem("3", CommandSet.busyStatus.label);
		}
		if (currentAccount.statusCode != 12 && !currentAccount.isProtocol("gta"))
		{
			items.addElement(chatList.loadIcon("/status_invisible"));
			resultList.addKeyedItem("2", CommandSet.invisibleStatus.label);
		}
		// Icons follow the order the items were added; the custom status item is added afterwards
		// and has no icon entry.
		resultList.setIcons(items, items);
		if (currentAccount.isProtocol("yah") || currentAccount.isProtocol("gta"))
			resultList.addKeyedItem("8", CommandSet.customStatus.label);
		navigator.pushTarget(resultList);
	}

	private void setVisibleFlag(boolean msgReturn)
	{
		if (commandQueue == null)
		{
			commandQueue = new ImageListMenu(1042);
			commandQueue.setListFont(listFont);
			commandQueue.setSize(App.shared.getInstanceRaw(306, 16), App.shared.getInstanceRaw(306, 16));
			commandQueue.addCommand(Resources.backCommand, 1);
			commandQueue.setCommandListener(this, Resources.selectCommand);
			commandQueue.listener = this;
			commandQueue.listener = this;
			commandQueue.selectionEnabled = true;
			// msgReturn picks the label and header only when the menu is first built. Later calls
			// keep what the first call chose and only refill the account names, which must be
			// non-null.
			if (msgReturn)
			{
				Resources.selectCommand.setLabel(stringTable.getValue(602));
				commandQueue.setHeader(stringTable.getImage("/im_header"), stringTable.getValue(568));
			}
			else
			{
				Resources.selectCommand.setLabel(stringTable.getValue(617));
				commandQueue.setHeader(stringTable.getImage("/im_header"), stringTable.getValue(575));
				alertManager.busy = false;
			}
		}
		else
			commandQueue.clearAll();
		for (int i = 0; i < accountNames.length; i++)
			commandQueue.addEntry(accountNames[i]);
		busy2 = true;
		navigator.pushTarget(commandQueue);
	}

	private void setMuted(String text)
	{
		if (inputBox == null)
		{
			inputBox = new TextBox(stringTable.getValue(504), "", 256, TextField.NON_PREDICTIVE);
			inputBox.setCommandListener(Dispatcher.getInstance());
			inputBox.addCommand(CommandSet.okCommand);
			inputBox.addCommand(Resources.backCommand);
		}
		// Clearing and then inserting replaces the contents; text longer than the 256-character
		// limit makes insert throw IllegalArgumentException.
		inputBox.setString("");
		inputBox.insert(text, 0);
		navigator.pushTarget(inputBox);
	}

	private Message2 createRequest(int requestType)
	{
		return ChatStore.createMessage(requestType, currentAccount.sessionId, currentAccount);
	}

	private void selectContact()
	{
		int i = 0;
		if (currentAccount == null)
		{
			// pick the first contact whose header check fails
			for (int y = 0; y < contactItems.size(); y++)
			{
				if (((Contact)contactItems.elementAt(y)).hasBadHeader())
				{
					i = y;
					break;
				}
			}
		}
		else if ((i = contactItems.indexOf(currentAccount)) == -1)
			i = 0;
		Object object;
		if ((object = contactItems.elementAt(i)) instanceof Contact)
		{
			Contact c = (Contact)object;
			statusBar.clear();
			statusBar.setLabel(c.level);
			if (c != null)
				openContact(c);
		}
		contactGrid.updateHeight();
	}

	private void showSelectedItem()
	{
		handleMessageItem(activeSession.current);
	}

	private void handleMessageItem(ChatTranscript convStore2)
	{
		ImageAttachment ia;
		if ((ia = convStore2.getAttachment(convStore2.getSelectedIndex())) != null)
		{
			// Only attachments of type 1 are shown; other types and a null attachment are ignored.
			switch (ia.type)
			{
				case 1:
					showAudioMessage(ia);
					break;
				default:
					break;
			}
		}
	}

	private void showAudioMessage(ImageAttachment imageAttachment)
	{
		if (pendingView == null)
		{
			pendingView = new MessagePanel(1015);
			pendingView.listener = this;
			pendingView.addCommand(Resources.nextCommand, 1);
			pendingView.setCommandListener(this, CommandSet.okCommand);
		}
		pendingView.setHeader(stringTable.getImage(buildResourcePath("/im_header")));
		byte[] bytes = imageAttachment.imageData;
		pendingView.clearAll();
		pendingView.loadImage(bytes, 2, true);
		navigator.pushTarget(pendingView);
	}

	private void sendOviRequest(String g)
	{
		ContactGroups usersList;
		ContactEntry user;
		// request the avatar of a contact whose image is not loaded yet
		if ((user = (usersList = currentAccount.getMessageList(false)).findEntry(g)) != null
				&& user.avatar == null && currentAccount.isProtocol("ovi"))
		{
			user.hidden = true;
			Message2 message;
			(message = createRequest(1042)).setRecipients((Vector)null, g);
			message.waitForReply = true;
			messageSender.sendAndWait(message);
		}
	}

	public final void onCommand(Command command, String content)
	{
		// The avatar request goes out before the chat view is rebuilt.
		if (currentAccount.isProtocol("ovi"))
			sendOviRequest(content);
		// The old view, field and form are dropped before new ones are built around the selected
		// conversation.
		busy = true;
		chatView = null;
		messageField = null;
		mainForm = null;
		ChatTranscript conversation = activeSession.selectConversation(content);
		if (resetOnOpen)
		{
			resetAlert();
			contactStore.last = 0;
			contactStore.first = 0;
		}
		messageField = new TextField(null, "", 256, TextField.NON_PREDICTIVE);
		int i;
		if ((i = stringTable.getIntWithRadix(254, 10)) <= 0)
			Resources.plainFont.getHeight();
		// 18432 is LAYOUT_2 (0x4000) plus LAYOUT_EXPAND (0x800).
		messageField.setLayout(18432);
		mainForm = new Form(null);
		if (!currentAccount.isProtocol("gta"))
			mainForm.addCommand(Resources.nextCommand);
		mainForm.setItemStateListener(Dispatcher.getInstance());
		mainForm.setCommandListener(Dispatcher.getInstance());
		mainForm.append(messageField);
		int i1;
		if ((i1 = stringTable.getIntWithRadix(125, 10)) <= 0)
		{
			// With no positive height in the string table, the chat view takes what the form
			// leaves beside the input field, e.g. 300 minus 40 gives 260.
			i1 = mainForm.getHeight() - messageField.getMinimumHeight();
		}
		chatView = new ConversationItem(content, i1);
		mainForm.insert(0, chatView);
		messageField.setString(conversation.getHint());
		chatView.bindConversation(conversation, contactStore, activeSession, currentAccount);
		chatView.attachToForm(mainForm);
		chatView.isReadOnly = true;
		if (navigator.currentTarget == mainForm)
			chatView.requestRepaint();
		else
			navigator.pushTarget(mainForm);
		navigator.display.setCurrentItem(messageField);
		conversation.opened = true;
		if (command.equals(CommandSet.photoCommand))
		{
			dispatchCommand(CommandSet.photoCommand, mainForm);
			return;
		}
		if (command.equals(CommandSet.cameraCommand) || command.equals(CommandSet.galleryCommand))
		{
			// forward the command once the chat form is shown
			(new Thread() {
				private final Command selectedCommand;
				private final AppContext2 owner;

				{
					owner = AppContext2.this;
					selectedCommand = command;
				}

				public final void run()
				{
					// mainForm is read when the thread runs, not when it is created, so a form
					// rebuilt by a later onCommand is the one that receives the command.
					AppContext2.getInstance().dispatchCommand(selectedCommand, owner.mainForm);
				}
			}).start();
		}
	}

	private void showPhoto(byte[] bytes)
	{
		pendingPhotoView = new MessagePanel(1067);
		pendingPhotoView.setCommandListener(this, null);
		pendingPhotoView.listener = this;
		pendingPhotoView.listener = this;
		pendingPhotoView.setHeader(stringTable.getImage(buildResourcePath("/im_header")));
		avatarBytes = (byte[])bytes;
		pendingPhotoView.clearAll();
		// A null photo leaves the panel empty and not pushed; an image that fails to decode shows
		// an alert instead.
		if (avatarBytes == null)
			return;
		boolean loaded;
		if (!(loaded = pendingPhotoView.loadImage(avatarBytes, 2, true)))
		{
			alertManager.showText(stringTable.getValue(371), 2147483647L, 200);
			return;
		}
		pendingPhotoView.addCommand(Resources.nextCommand, 1);
		navigator.pushTarget(pendingPhotoView);
		Dispatcher.repaintInstance();
	}

	private void showImage(byte[] imageName, String imageUrl, MenuCommand accountId)
	{
		imageForm = new MessagePanel(1016);
		if (accountId == null)
		{
			CommandSet.photoCommand.setLabel(self.stringTable.getValue(619));
			imageForm.setCommandListener(this, CommandSet.photoCommand);
		}
		else
			imageForm.setCommandListener(this, accountId);
		if (imageName == null)
		{
			// With no bytes given, the snapshot comes from the avatar camera when no command was
			// passed and from the search camera otherwise; that view must exist.
			if (accountId == null)
				avatarBytes = avatarAlert.getSnapshot("jpeg");
			else
				avatarBytes = searchScreen.getSnapshot("jpeg");
		}
		else
			avatarBytes = (byte[])imageName;
		imageForm.clearAll();
		if (avatarBytes == null)
			return;
		// A null URL gives a title that starts with " (".
		String title = new StringBuffer().append(imageUrl == null ? "" : imageUrl).append(" (").append(Utils.formatKilobytes(avatarBytes.length)).append(" KB)").toString();
		imageForm.setHeader(stringTable.getImage(buildResourcePath("/im_header")), title);
		boolean loaded;
		if (!(loaded = imageForm.loadImage(avatarBytes, 2, true)))
		{
			alertManager.showText(stringTable.getValue(371), 2147483647L, 200);
			return;
		}
		try
		{
			if (accountId == null)
			{
				if (lastCommand != null)
				{
					if (lastCommand.equals(CommandSet.photoCommand) || lastCommand.equals(CommandSet.galleryCommand)
							|| lastCommand.equals(CommandSet.cameraCommand) || lastCommand.equals(Resources.selectCommand))
						imageForm.addCommand(Resources.nextCommand, 1);
				}
				else
					imageForm.addCommand(Resources.nextCommand, 1);
			}
			else
				imageForm.addCommand(Resources.nextCommand, 1);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		if (Utils.isEmpty(imageUrl))
			currentImageName = new StringBuffer().append("Image").append(++imageCounter).append(".jpg").toString();
		else
			currentImageName = imageUrl;
		navigator.pushTarget(imageForm);
		Dispatcher.repaintInstance();
	}

	private void sendImage()
	{
		decodeImage(this.avatarBytes);
		try
		{
			// If decoding or scaling throws, the unscaled bytes go on to the next step.
			int size = previewSize();
			this.avatarBytes = Utils.encodeBmp(Utils.scaleImage(Image.createImage(this.avatarBytes, 0, this.avatarBytes.length), size, size));
		}
		catch (Exception exception)
		{
		}
		// The encoding comes from the avatar camera when one is open and falls back to appVersion
		// when it is empty.
		String encoding = null;
		if (avatarAlert != null)
			encoding = avatarAlert.encoding;
		if (Utils.isEmpty(encoding))
			encoding = appVersion;
		String localeCode = findLocaleCode(encoding);
		// Narrowing the clock to byte keeps only its low 8 bits, so the id is always between -128
		// and 127; a clock whose low byte is 0xF4 gives "-12".
		String messageId = Integer.toString((byte)(int)System.currentTimeMillis());
		byte[] thumbnail = this.avatarBytes;
		try
		{
			int size = thumbnailSize();
			// The thumbnail is scaled from the preview-sized bytes made above; if either scaling
			// throws, the bytes from the previous step are kept.
			thumbnail = Utils.encodeBmp(Utils.scaleImage(Image.createImage(this.avatarBytes, 0, this.avatarBytes.length), size, size));
		}
		catch (Exception exception)
		{
		}
		// Type 1 is the type handleMessageItem routes to showAudioMessage, so selecting this item
		// opens the picture in the viewer panel.
		ImageAttachment imageAttachment = new ImageAttachment(messageId, 1, thumbnail, localeCode);
		chatView.messageList.selectedItem = imageAttachment;
		navigator.returnTo(mainForm);
		String str = currentAccount.userId;
		messageSender.sendImage(this.avatarBytes,
				str,
				activeSession.current.title,
				localeCode, currentAccount, currentImageName, null);
		if (avatarAlert != null)
			closeAvatarPicker();
		if (this.backupLink != null)
			closeGallery();
		// The bytes and name belong to this send only.
		this.avatarBytes = null;
		currentImageName = null;
	}

	private void showAvatarPicker()
	{
		avatarAlert = null;
		avatarAlert = new CameraView(CameraView.MODE_VIDEO, 1024);
		avatarAlert.addCommands(CommandSet.captureCommand, Resources.nextCommand);
		avatarAlert.setCommandListener(null, null);
		avatarAlert.listener = this;
		avatarAlert.setHeader(stringTable.getImage(buildResourcePath("/im_header")));
		navigator.pushTarget(avatarAlert);
	}

	private void closeAvatarPicker()
	{
		avatarAlert.clearAll();
		avatarAlert = null;
		// imageForm must be non-null here, unlike in closeGallery, which checks it.
		imageForm.clearAll();
		imageForm = null;
		// References are dropped before System.gc() so the camera view and image panel can be
		// reclaimed; an interrupted sleep just ends the method.
		System.gc();
		try
		{
			Thread.sleep(50L);
		}
		catch (Exception exception)
		{
			return;
		}
	}

	private void closeGallery()
	{
		backupLink.clearAll();
		backupLink = null;
		if (imageForm != null)
		{
			imageForm.clearAll();
			imageForm = null;
		}
		bannerImage = null;
		avatarImages.removeAllElements();
		imageUrls.removeAllElements();
		imageLabels.removeAllElements();
		System.gc();
		try
		{
			Thread.sleep(50L);
		}
		catch (Exception exception)
		{
			return;
		}
	}

	private void showGallery(boolean withView)
	{
		if (backupLink == null)
		{
			backupLink = new ImageListMenu(1039);
			backupLink.listener = this;
			Resources.selectCommand.setLabel(stringTable.getValue(617));
			backupLink.setCommandListener(this, Resources.selectCommand);
			backupLink.setHeader(stringTable.getImage(buildResourcePath("/im_header")));
			if (currentAccount.isProtocol("ovi"))
				bannerImage = stringTable.getImage(new StringBuffer().append("/").append(currentAccount.protocol).append("/avatar").toString());
			else
				bannerImage = stringTable.getImage(buildResourcePath("/galleryimg"));
		}
		else
			backupLink.clearAll();
		try
		{
			// collect the image files found under the device's photo folder
			String root = System.getProperty("fileconn.dir.photos").trim();
			Vector folders = new Vector();
			Vector folderFiles = new Vector();
			Utils.listFiles(root, folders, folderFiles, true);
			int size = folders.size();
			for (int i = 0; i < size; i++)
			{
				String folder = ((String)folders.elementAt(i)).trim();
				Vector files;
				int count = (files = (Vector)folderFiles.elementAt(i)).size();
				for (int j = 0; j < count; j++)
				{
					String fileName;
					if (Utils.isImageFile(fileName = ((String)files.elementAt(j)).trim()))
					{
						// imageLabels, imageUrls and avatarImages grow together, so one index
						// refers to the same file in all three.
						String path = new StringBuffer().append(folder).append(fileName).toString();
						imageLabels.addElement(fileName);
						imageUrls.addElement(path);
						backupLink.addEntry(fileName);
						avatarImages.addElement(bannerImage);
					}
				}
			}
			if (avatarImages.size() > 0)
				backupLink.setIcons(avatarImages, avatarImages);
		}
		catch (Exception exception)
		{
		}
		if (avatarImages.size() > 0)
		{
			if (withView)
				backupLink.addCommand(CommandSet.viewCommand, 0);
		}
		else
		{
			backupLink.setCommandListener(this, null);
			backupLink.selectionEnabled = false;
			backupLink.emptyText = stringTable.getValue(436);
		}
		backupLink.addCommand(Resources.nextCommand, 1);
		backupLink.setItemData(imageUrls);
		backupLink.showPaths = true;
		showAbout();
		navigator.pushTarget(backupLink);
	}

	private void showAbout()
	{
		// Nothing is added when the gallery is absent or holds no images.
		if (this.backupLink != null && avatarImages.size() > 0)
		{
			int bk = 0;
			// The return command is added only when backForm is the top screen.
			if (navigator.topScreen() == backForm)
				bk = 1;
			this.backupLink.addCommand((Command)Resources.selectCommand);
			if (bk == 1)
			{
				this.backupLink.addCommand((Command)CommandSet.returnCommand);
				this.backupLink.addCommand((Command)Resources.selectCommand);
			}
			else
				this.backupLink.addCommand((Command)CommandSet.viewCommand);
			if (this.backupLink.isLimitedKeyboard())
			{
				if (bk != 1)
					this.backupLink.addCommand(CommandSet.viewCommand);
				Resources.selectCommand.setLabel(stringTable.getValue(617));
			}
		}
	}
}
