package com.jalmelin.kumpulansholawatterbaru;

/** How the screens play their tracks: through AudioService, streaming remote ones. */
public enum PlayerType {
    STREAM
}
