/*
 * Starts the messenger application as a MIDlet and routes its user events. The constructor takes
 * the language part of the device locale, initialises the App engine with the settings and screen
 * tables, and connects the shared ImClient if it is enabled. The first startApp runs initialize,
 * which loads settings, registers this object with the Dispatcher, Splash and CommandMenu, builds
 * the arrow bar and the menu commands, and creates the main screen. Later calls to startApp only
 * restart that screen. Commands are sent to the splash logic while a splash is active, and
 * otherwise to the main screen when the caller's code is in range. Keys are passed on according to
 * the arrow bar's event code.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

import unnamed.App;
import unnamed.AppContext;
import unnamed.AppContext2;
import unnamed.ArrowBar;
import unnamed.ChatEntry;
import unnamed.CommandMenu;
import unnamed.CommandSet;
import unnamed.Dispatcher;
import unnamed.ImClient;
import unnamed.ItemHandler;
import unnamed.ItemListener;
import unnamed.MenuCommand;
import unnamed.ResourceLoader;
import unnamed.Resources;
import unnamed.BaseCanvas;
import unnamed.ScreenConfig;
import unnamed.SettingsTable;
import unnamed.Splash;
import unnamed.Utils;

public class Messenger extends MIDlet implements ItemListener, ItemHandler {
	private App engine;
	public Splash display;

	public ResourceLoader resources;
	public CommandMenu navigator;
	public ArrowBar arrowBar;

	/**
	 * Set only by showMainScreen, so it stays null until the first startApp; pauseApp and
	 * destroyApp check for that.
	 */
	public static AppContext2 mainScreen;
	private static Messenger instance;
	public static AppContext settings;

	public ImClient storage = null;

	/**
	 * Tells the first startApp, which builds everything, apart from a resume after pauseApp, which
	 * only restarts the existing screen.
	 */
	public static boolean started = false;
	private static ImClient storageInstance = null;

	public Messenger() {
		instance = this;
		engine = App.getInstance();

		String locale;

		if (null != (locale = System.getProperty("microedition.locale"))) {
			// keep only the language part of e.g. "en-US"
			locale = locale.indexOf('-') == -1 ? locale : locale.substring(0,
					locale.indexOf('-'));
			// If the property is absent, App.locale keeps whatever value it had.
			App.locale = locale;
		}
		// Must run before lines below read engine.navigator and App.resources, which this call
		// prepares.
		engine.init(this, "IM", SettingsTable.settingValues,
				ScreenConfig.values);
		engine.background = this;

		settings = engine.navigator;
		resources = App.resources;

		// The connection uses settings.value as it stands at construction, before initialize calls
		// settings.load().
		storage = getStorage();
		if (storage.isEnabled())
			storage.connect(settings.value);
	}

	public static Messenger getInstance() {
		return instance;
	}

	public void startApp() {
		if (!started)
			initialize();
		else
			mainScreen.start();

		started = true;
		// Runs on every start, so the Dispatcher always points at the current main screen
		// instance.
		Dispatcher.getInstance().listener = mainScreen;

	}

	private void initialize() {

		if (!Utils.isEmpty(""))
			App.locale = "";

		App.stopped = false;
		settings.load();

		Dispatcher.getInstance().commandHandler = this;
		Dispatcher.getInstance().itemHandler = this;

		display = Splash.getInstance();
		display.listener = this;

		navigator = CommandMenu.getInstance();
		navigator.listener = this;
		navigator.showNumbers = true;

		// The arrow bar setup also builds the Resources commands, so they exist before the main
		// screen is created; it needs display, which is assigned above.
		initArrowBar();
		showMainScreen();
		// Marks canvases ready only after the main screen has started.
		BaseCanvas.setReady(true);

	}

	/**
	 * Each call replaces mainScreen with a new AppContext2.
	 */
	public final void showMainScreen() {
		mainScreen = new AppContext2(this);
		mainScreen.start();
	}

	private void initArrowBar() {
		arrowBar = new ArrowBar();
		arrowBar.setIcons(resources.loadImage("/leftarrow"),
				resources.loadImage("/rightarrow"));
		arrowBar.visible = false;
		loadIcons();
	}

	public void pauseApp() {
		if (mainScreen != null)
			mainScreen.pause();
	}

	public void destroyApp(boolean unconditional) {
		// Releases the screen only when one exists and is running; the MIDlet then always reports
		// itself destroyed.
		if (mainScreen != null && mainScreen.running)
			mainScreen.release();
		notifyDestroyed();
	}

	public final void onItem(Item item) {
		mainScreen.onItem(item);
	}

	public final void handleCommand(Command command, Object caller) {

		int act;

		// While a splash is up, classifyCommand decides: 2 lets mainScreen.dispatch choose the
		// result, and any nonzero result stops the splash. For example, in state 1061 it returns
		// 1, so the splash stops without dispatch.
		if (Splash.isActive()) {
			// 2: let the main screen handle it, 0: nothing to do
			if (((act = classifyCommand(command)) == 2))
				act = mainScreen.dispatch(command, caller);
			if (act != 0) {
				display.resetColors();
				display.stop();

				// If the audio screen is the current target, it is closed as well and the display
				// is refreshed.
				if (mainScreen.audioScreen != null
						&& settings.currentTarget == mainScreen.audioScreen) {
					mainScreen.audioScreen.close();
					Dispatcher.refresh();
				}
				return;
			} else
				return;
		}

		int numCallerCode = 0;

		if (caller instanceof BaseCanvas)
			numCallerCode = ((BaseCanvas) caller).code;
		else
			numCallerCode = mainScreen.resolveCode(caller);

		// only codes in the application event range are forwarded
		if (numCallerCode > 1000
				&& numCallerCode < 1999)
			mainScreen.handleCommand(command, caller);
	}

	public final boolean handleKey(int keyCode) {

		// The main screen is updated before the arrow bar event is read; the key is always
		// reported as consumed.
		mainScreen.update();
		ChatEntry entry;
		switch ((entry = arrowBar.getEvent()).code) {
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
			mainScreen.handleKey(keyCode);
		}
		return true;
	}

	/** ItemListener: commands reach handleCommand. */
	public final void onCommand(Command command, Object caller) {
		handleCommand(command, caller);
	}

	/**
	 * In splash state 1061 any command gives 1, meaning stop the splash. Every other state gives
	 * 2, meaning let the main screen decide.
	 */
	public final int classifyCommand(Command c) {

		switch (display.state) {

		case 1061:
			return c == Resources.commandOk ? 1
					: 1;

		default:
			return 2;
		}
	}

	/**
	 * Each command takes its label from the resource string table by id. The two numbers are
	 * passed through to MenuCommand as given.
	 */
	private void loadIcons() {

		// An exception ends the sequence at the failing command; later commands keep their earlier
		// values and resetColors is not reached.
		try {
			Resources.commandOpen = new MenuCommand(
					resources.getString(538),
					2, 1);
			Resources.commandBack = new MenuCommand(
					resources.getString(589), 2, 2);
			Resources.commandSend = new MenuCommand(
					resources.getString(506), 1, 2);
			Resources.commandClear = new MenuCommand(
					resources.getString(510), 1, 15);
			Resources.commandEdit = new MenuCommand(
					resources.getString(612), 2, 1);
			Resources.commandDelete = new MenuCommand(
					resources.getString(617),
					2, 1);
			Resources.commandCopy = new MenuCommand(
					resources.getString(603), 1, 2);
			Resources.commandCancel = new MenuCommand(
					resources.getString(591), 2,
					2);
			Resources.commandSave = new MenuCommand(
					resources.getString(609), 2, 1);
			Resources.commandOk = new MenuCommand(
					resources.getString(611), 2, 1);

			Resources.commandHelp = new MenuCommand(
					resources.getString(626), 2, 1);

			Resources.commandExit = new MenuCommand(
					resources.getString(610), 2, 2);

			// Its label is fixed rather than read from the string table.
			Resources.commandHome = new MenuCommand(
					"HOME",
					2, 1);
			// The Options soft key of the canvas screens: it opens the screen's command menu.
			Resources.menuCommand = new MenuCommand(
					resources.getString(517), 1, 1);
			// The rest of the code reads these commands under the names below.
			Resources.openCommand = Resources.commandOpen;
			Resources.backCommand = Resources.commandBack;
			Resources.sendCommand = Resources.commandSend;
			Resources.clearCommand = Resources.commandClear;
			Resources.editCommand = Resources.commandEdit;
			Resources.deleteCommand = Resources.commandDelete;
			Resources.copyCommand = Resources.commandCopy;
			Resources.cancelCommand = Resources.commandCancel;
			Resources.saveCommand = Resources.commandSave;
			Resources.okCommand = Resources.commandOk;
			// The service grid's OK soft key (first launch) is the same OK command.
			Resources.confirmCommand = Resources.commandOk;
			// Its right soft key once the services are chosen: Exit, as on the other main screens.
			Resources.continueCommand = Resources.commandExit;
			Resources.helpCommand = Resources.commandHelp;
			Resources.exitCommand = Resources.commandExit;
			Resources.homeCommand = Resources.commandHome;
			// The Options menus' Home entry (AppContext2.addMenuItems) is this command.
			CommandSet.homeCommand = Resources.commandHome;

			display.resetColors();
		} catch (Exception exc) {

		}
	}

	/**
	 * Lazily creates a single shared ImClient. Synchronisation keeps concurrent first calls from
	 * creating two.
	 */
	public static final synchronized ImClient getStorage() {

		if (storageInstance != null)
			return storageInstance;

		storageInstance = new ImClient();
		return storageInstance;
	}
}
