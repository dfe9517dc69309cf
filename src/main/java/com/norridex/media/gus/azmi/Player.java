package com.norridex.media.gus.azmi;

import android.media.MediaPlayer;

/**
 * The media player of {@link AudioService}: a MediaPlayer that also tells which commands its
 * current source allows (a live stream cannot seek).
 */
public class Player extends MediaPlayer {

    /**
     * Commands that depend on the source
     */
    public enum PlayerCommand {
        SEEK_TO
    }

    /**
     * Whether the current source can seek; set by the service when it sets the source.
     */
    boolean seekable;

    /**
     * Tells whether the current source supports a command
     *
     * @param command The command
     * @return Whether it is supported
     */
    public boolean supportsCommand(PlayerCommand command) {
        return command == PlayerCommand.SEEK_TO && seekable;
    }
}
