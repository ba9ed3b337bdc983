package com.cyvevel.sync.core;

/** The base screens of CloudDriveActivity; pages pushed over them are kept on its page stack. */
public enum Screen {
    PROVIDERS,
    DRIVE,
    FILES,
    SEARCH
}
