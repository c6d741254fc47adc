package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

/**
 * Help (list 1017), as the Help command of the login form and contact list opens it: the topics of
 * HELP_ITEM and About; a topic opens its text (view 1018, text 400 + topic), OK goes back to the
 * list, and About shows the JAD's MIDlet-Version.
 */
public class HelpTopicsTest {

    /** Line n of the text table /lang.xx. */
    private static String lang(int n) throws Exception {
        // Lines count from 1. The loop reads n lines and keeps the last, so n = 0 or past the end
        // gives null.
        BufferedReader in = new BufferedReader(new InputStreamReader(
                HelpTopicsTest.class.getResourceAsStream("/lang.xx"), "UTF-8"));
        try {
            String line = null;
            for (int i = 0; i < n; i++) {
                line = in.readLine();
            }
            return line;
        } finally {
            in.close();
        }
    }

    private static Vector<?> open(int index) throws Throwable {
        Object list = get(controller(), "helpList");
        set(list, "selectedIndex", Integer.valueOf(index));
        // A null screen still reaches the controller's onCommand.
        command(get(type("Resources"), "selectCommand"), null);
        assertEquals("the topic did not open", 1018, screenCode());
        return (Vector<?>) get(get(controller(), "helpView"), "lines");
    }

    @Test
    public void helpListsTheTopicsAndOpensThemAndAbout() throws Throwable {
        // Port 0 keeps the JAD's address. Help needs no server.
        launch(0);
        assertTrue("the service grid was not shown", waitForScreen(1009));

        command(get(type("Resources"), "helpCommand"), null);
        assertEquals("Help did not open the help list", 1017, screenCode());
        Object list = get(controller(), "helpList");
        Vector<?> labels = (Vector<?>) get(list, "labels");
        assertEquals("7 topics (HELP_ITEM) and About", 8, labels.size());

        Vector<?> lines = open(1);
        // A topic shows text 400 + its index, so topic 1 shows 401.
        assertTrue("topic 1 does not show text 401: " + lines, lines.contains(lang(401)));

        command(get(type("Resources"), "okCommand"), null);
        assertEquals("OK on a topic did not return to the list", 1017, screenCode());

        // About is the last row, after the 7 topics at 0 to 6.
        lines = open(7);
        boolean version = false;
        for (int i = 0; i < lines.size(); i++) {
            // About's line is text 390 followed by the MIDlet-Version that launch copies from the
            // JAD.
            version |= String.valueOf(lines.elementAt(i)).equals(lang(390) + " 1.0.0");
        }
        assertTrue("About does not show the MIDlet-Version: " + lines, version);
    }
}
