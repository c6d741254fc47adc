/*
 * Stand-in for the JSR-135 video control (javax.microedition.media.control.VideoControl), which
 * MicroEmulator's jars don't have. Only the members the project calls; a player that offers no
 * camera returns no VideoControl, and the camera screen says so.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * JSR-135 has it extend GUIControl, not Control.
 */
public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
