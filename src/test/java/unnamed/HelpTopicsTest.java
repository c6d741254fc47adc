package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    private static Vector<?> open(MidletRun run, int index) throws Throwable {
        Object list = run.get(run.controller(), "helpList");
        run.set(list, "selectedIndex", Integer.valueOf(index));
        run.command(run.get(run.type("Resources"), "selectCommand"));
        assertEquals("the topic did not open", 1018, run.screenCode());
        return (Vector<?>) run.get(run.get(run.controller(), "helpView"), "lines");
    }

    @Test
    public void helpListsTheTopicsAndOpensThemAndAbout() throws Throwable {
        MidletRun run = MidletRun.start();
        assertTrue("the service grid was not shown", run.waitForScreen(1009));

        run.command(run.get(run.type("Resources"), "helpCommand"));
        assertEquals("Help did not open the help list", 1017, run.screenCode());
        Object list = run.get(run.controller(), "helpList");
        Vector<?> labels = (Vector<?>) run.get(list, "labels");
        assertEquals("7 topics (HELP_ITEM) and About", 8, labels.size());

        Vector<?> lines = open(run, 1);
        assertTrue("topic 1 does not show text 401: " + lines, lines.contains(lang(401)));

        run.command(run.get(run.type("Resources"), "okCommand"));
        assertEquals("OK on a topic did not return to the list", 1017, run.screenCode());

        lines = open(run, 7);
        boolean version = false;
        for (int i = 0; i < lines.size(); i++) {
            version |= String.valueOf(lines.elementAt(i)).equals(lang(390) + " 1.0.0");
        }
        assertTrue("About does not show the MIDlet-Version: " + lines, version);
    }
}
