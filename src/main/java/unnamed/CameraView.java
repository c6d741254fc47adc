/*
 * Shows a live camera picture, or holds an audio capture player, in the canvas area between the
 * top bar and the bottom bar, and grabs still pictures from the camera. The constructor realizes a
 * capture player at once and puts any failure text in errorMessage. Painting then starts playback,
 * while resize, pause, an active splash screen or clearAll stop it. Because stopping always closes
 * the player, the next paint builds a fresh one through startCapture. A grabbed picture stays in
 * snapshotData until it is released or discarded.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraView extends BaseCanvas {
    private Player player = null;
    private VideoControl videoControl = null;
    /**
     * Set true after every start attempt, even a failed one, so later paints do not retry until
     * stopPlayer clears it.
     */
    private boolean playing = false;
    private byte[] snapshotData = null;
    private int snapshotWidth = 160;
    private int snapshotHeight = 120;
    /**
     * The encoding last asked for in getSnapshot; it is only recorded while a player exists.
     */
    public String encoding = null;
    /**
     * Null until something fails; start, stop and snapshot failures each overwrite it, and the
     * text may itself be null when the exception carries no message.
     */
    public String errorMessage = null;
    public static int MODE_AUDIO = 0;
    public static int MODE_VIDEO = 1;
    public static int MODE_SNAPSHOT = 2;
    public int mode = 0;

    public CameraView(int mode, int viewId) {
        super(viewId);
        this.mode = mode;
        new ByteArrayOutputStream();
        // The player is made here already, so the caller can tell from errorMessage whether there
        // is a camera (AppContext2.showSearch/showAvatarPicker); paint starts it.
        this.startCapture();
    }

    /**
     * Video and snapshot modes share the camera locator and also need a VideoControl bound to the
     * application canvas and sized to the content area; audio mode needs only the player, and any
     * other mode leaves player null. Every failure path closes whatever was created, so player and
     * videoControl end up null together with errorMessage set.
     */
    private void startCapture() {
        try {
            if (this.mode == MODE_VIDEO || this.mode == MODE_SNAPSHOT) {
                this.player = Manager.createPlayer("capture://video");
                this.player.realize();
                this.videoControl = (VideoControl) ((Controllable) this.player).getControl("VideoControl");
                // Without a VideoControl nothing can be shown or captured, so the realized player
                // is closed again.
                if (this.videoControl == null) {
                    this.releasePlayer();
                    this.errorMessage = "Can't get video control";
                } else {
                    // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video straight onto
                    // the given canvas.
                    this.videoControl.initDisplayMode(1, AppContext.getInstance().canvas);
                    this.videoControl.setDisplayFullScreen(false);
                    // The video fills the width between the bars: on a 320-pixel-high screen with
                    // topY 40 and a 30-pixel bottom bar it is 250 high, placed at y = 40.
                    int height = screenHeight - topY - bottomBarHeight;
                    int width = screenWidth;
                    this.videoControl.setDisplaySize(width, height);
                    this.videoControl.setDisplayLocation(0, topY);
                }
            } else if (this.mode == MODE_AUDIO) {
                this.player = Manager.createPlayer("capture://audio");
                this.player.realize();
            }
        } catch (IOException e) {
            this.releasePlayer();
            this.errorMessage = e.getMessage();
        } catch (MediaException e) {
            this.releasePlayer();
            this.errorMessage = e.getMessage();
        } catch (SecurityException e) {
            this.releasePlayer();
            this.errorMessage = e.getMessage();
        } catch (RuntimeException e) {
            // No capture player at all (Manager.createPlayer gives null where there is no camera).
            this.releasePlayer();
            // toString yields non-null text even for an exception without a message, so
            // errorMessage still marks the failure.
            this.errorMessage = e.toString();
        }

    }

    /**
     * Closing the player here makes the next paint rebuild it through startCapture, which reads
     * the new screen size.
     */
    public final void resize(int width, int height) {
        super.resize(width, height);
        this.stopPlayer();
    }

    public final void pause() {
        this.stopPlayer();
    }

    public final void paint(Graphics graphics) {
        if (!this.playing) {
            this.startPlayer();
        }
        super.paint(graphics);
    }

    /**
     * While the splash screen is active the camera is kept stopped; afterwards the camera soft
     * keys are set and playback restarts once, since playing stays true after that.
     */
    public final void paintBackground(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        super.paintContent(graphics);
        if (Splash.isActive()) {
            this.stopPlayer();
        } else {
            if (!this.playing) {
                this.setCommands(CommandSet.cameraCommands, Resources.cameraCommandLabels);
                this.startPlayer();
            }

        }
    }

    /**
     * Synchronized with stopPlayer so a start and a stop on this view cannot interleave. A player
     * closed by an earlier stop is rebuilt first. If that rebuild fails, the call on the null
     * player ends in the general catch.
     */
    private synchronized void startPlayer() {
        if (this.player == null) {
            this.startCapture();
        }

        try {
            this.player.start();
            this.videoControl.setVisible(true);
        } catch (MediaException e) {
            this.errorMessage = e.getMessage();
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        }

        this.playing = true;
    }

    /**
     * The video is hidden before the player stops. Any failure is caught, and the player is closed
     * in every case, so a stopped view holds no capture device.
     */
    private synchronized void stopPlayer() {
        try {
            this.videoControl.setVisible(false);
            this.player.stop();
        } catch (Exception e) {
            this.errorMessage = e.getMessage();
        }

        this.playing = false;
        this.releasePlayer();
    }

    /**
     * Returns the picture bytes, or null after a failed capture. With no player it returns
     * whatever snapshotData still holds, which is null unless an earlier picture was kept.
     */
    public final byte[] getSnapshot(String encoding) {
        boolean failed = false;
        if (this.player != null) {
            this.encoding = encoding;
            StringBuffer params = new StringBuffer();
            params.append("encoding=").append(encoding).append("&");
            params.append("width=").append(this.snapshotWidth).append("&");
            params.append("height=").append(this.snapshotHeight);

            try {
                this.snapshotData = this.videoControl.getSnapshot("encoding=jpeg");
            } catch (MediaException e) {
                this.errorMessage = e.getMessage();
                failed = true;
            } catch (SecurityException e) {
                failed = true;
            } catch (Exception e) {
                failed = true;
            }
        }

        if (failed) {
            // After a failed capture the screen holder is refreshed, then the data and the player
            // are dropped, so the method returns null.
            AppContext2.getInstance().screenHolder.refresh();
            this.releaseSnapshot();
        }

        return this.snapshotData;
    }

    /**
     * Unlike discardSnapshot, this also closes the player; the next paint starts a new one.
     */
    public final void releaseSnapshot() {
        this.snapshotData = null;
        this.releasePlayer();
    }

    public final void discardSnapshot() {
        this.snapshotData = null;
    }

    /**
     * Safe to call repeatedly. The control belongs to the player, so it is cleared together with
     * it.
     */
    private void releasePlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }

        this.videoControl = null;
    }

    // Other names the controller (AppContext2) uses.

    /** Both soft keys at once: left, then right. */
    public final void setCommand(MenuCommand left, MenuCommand right) {
        addCommandAt(left, 0);
        addCommandAt(right, 1);
    }

    // More of the controller's (AppContext2's) and Messenger's calls on the capture screen.

    /** Name of the captured picture's file; empty while there is none (the caller then uses its default). */
    public String fileName = "";

    /** The capture stops and the player and any snapshot are let go. */
    public final void clearAll() {
        this.stopPlayer();
        this.snapshotData = null;
    }

    /** = clearAll(): the capture screen is closed. */
    public final void close() {
        this.clearAll();
    }
}
