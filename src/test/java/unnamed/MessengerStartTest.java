package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.ImSession.*;

import org.junit.Test;

/**
 * Starts the MIDlet from its class in a headless MicroEmulator (the JAD's attributes, memory RMS)
 * and waits for the service grid: the shared canvas shows screen 1009, and a right key moves its
 * selection. The project classes run in the emulator's MIDlet class loader (ImSession.launch).
 */
public class MessengerStartTest {

    @Test
    public void startShowsTheServiceGridAndTheSelectionMoves() throws Throwable {
        launch(0);
        // waitFor only reports whether the condition came true, so grid stays null on a timeout
        // and the assertNotNull below fails with its message instead of a NullPointerException.
        final Object grid = waitFor(() -> screenCode() == 1009) ? screen() : null;
        assertNotNull("the service grid (screen 1009) was not shown", grid);
        assertEquals("unnamed.GridPickerCanvas", grid.getClass().getName());
        // one tile per service of the JAD (gta, ovi, yah, msn)
        waitFor(() -> ((Integer) get(grid, "totalCells")).intValue() >= 4);
        // The wait above ignores its own result, so the count is read again; a grid that never
        // reached four tiles fails here showing the count it had.
        assertEquals(4, ((Integer) get(grid, "totalCells")).intValue());

        int before = ((Integer) call(grid, "getSelectedIndex")).intValue();
        pressGameKey(5 /* Canvas.RIGHT */);
        int after = before;
        // Key handling is not synchronous with the test, so the index is polled every 50 ms for up
        // to 3 seconds and compared once it changes or the time runs out.
        long end = System.currentTimeMillis() + 3000;
        while (after == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            after = ((Integer) call(grid, "getSelectedIndex")).intValue();
        }
        assertNotEquals("the right key did not move the grid selection", before, after);
    }
}
