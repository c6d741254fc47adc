package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Shared UI state, fonts and commands, all created once when the class loads.
 */
public class Resources
{

    public static MenuCommand cancelCommand;
    public static int screenState;
    public static int previousState;
    public static int defaultVolume;
    public static int colorMode;
    public static int volumeLevel;
    public static int maxItems;
    public static int flagSet;
    public static final MenuCommand updateCommand;
    public static final String[] keypadLetters;
    public static final int[] paletteColors;

    public static MenuCommand exitCommand;
    public static MenuCommand quitCommand;
    public static MenuCommand testCommand;
    public static MenuCommand runTestCommand;
    public static MenuCommand startCommand;

    public static MenuCommand acceptCommand;

    public static MenuCommand clearCommand;
    public static MenuCommand declineCommand;

    public static MenuCommand yesCommand;

    public static MenuCommand doneCommand;
    public static MenuCommand helpCommand;

    public static MenuCommand okCommand;
    public static MenuCommand noCommand;
    public static MenuCommand retryCommand;
    public static MenuCommand menuCommand;

    public static MenuCommand selectCommand;
    public static MenuCommand optionsCommand;
    public static MenuCommand checkCommand;
    public static MenuCommand uncheckCommand;

    /**
     * Built by Messenger from the text table once it is loaded.
     */
    public static MenuCommand openCommand;
    public static MenuCommand backCommand;
    public static MenuCommand sendCommand;
    public static MenuCommand editCommand;
    public static MenuCommand deleteCommand;
    public static MenuCommand copyCommand;
    public static MenuCommand saveCommand;
    public static MenuCommand homeCommand;

    /**
     * Key code of the menu (centre select) key.
     */
    public static int menuKeyCode = -5;
    /**
     * BaseCanvas.currentState while an input field is being edited.
     */
    public static final int STATE_EDIT = 1;

    public static String yesLabel;
    public static String noLabel;
    public static String okLabel;

    /**
     * Face 0 is Font.FACE_SYSTEM.
     */
    public static final Font boldFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Despite its name, this font is small and underlined, the same size as the others.
     */
    public static final Font smallFont = Font.getFont(0, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    public static int counter;
    public static final String[] imageMimeTypes;
    public static MenuCommand nextCommand;

    static
    {

        Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
        screenState = 0;
        previousState = 0;
        defaultVolume = 1;
        colorMode = 3;
        // The volume starts at defaultVolume, which is 1.
        volumeLevel = defaultVolume;
        maxItems = 50;
        counter = 0;
        clearCommand = new MenuCommand("Clear", 2, 1);
        selectCommand = new MenuCommand("Select", 2, 1);
        checkCommand = new MenuCommand("Check", 2, 1);
        uncheckCommand = new MenuCommand("Uncheck", 2, 1);
        exitCommand = new MenuCommand("Exit", 2, 1);
        quitCommand = new MenuCommand("Exit", 2, 1);
        testCommand = new MenuCommand("Test", 4, 1);
        runTestCommand = new MenuCommand("Test", 4, 1);
        String[] audioMimeTypes =
        {
            "audio/midi", "audio/wav", "audio/mpeg", "video/3gpp", "video/mpeg"
        };
        flagSet = 1;
        yesLabel = "Yes";
        noLabel = "No";
        okLabel = "Ok";
        okCommand = new MenuCommand(okLabel, 2, 1);
        yesCommand = new MenuCommand(yesLabel, 2, 1);
        noCommand = new MenuCommand(noLabel, 2, 2);
        new MenuCommand("Check for updates", 1, 9);
        updateCommand = new MenuCommand("Update", 2, 1);
        new MenuCommand("Search", 2, 1);
        // The index matches the keypad digit: entry 2 holds "ABC2".
        keypadLetters = new String[]
        {
            " 0", ".,'?!\"1-()@/:_", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
        };
        paletteColors = new int[]
        {
            3109806, 10666203, 673145, 0, 16777215
        };

        imageMimeTypes = new String[]
        {
            "image/jpeg", "image/jpg", "image/gif", "image/png"
        };

        String picturesPath = System.getProperty("fileconn.dir.photos").trim();
    }

    /**
     * previousState is not updated here; callers must set it separately with setPreviousState.
     */
    public static void setScreenState(int newState)
    {
        screenState = newState;
    }

    public static int getScreenState()
    {
        return screenState;
    }

    public static int getPreviousState()
    {
        return previousState;
    }

    public static void setPreviousState(int state)
    {
        previousState = state;
    }
}
