/*
 * Names the nine main screens the app can show.
 */
package com.cyvevel.sync.core;

public enum MainScreen {
    GATE,
    HOME,
    TRANSFER_MENU,
    EXPORT_GUIDE,
    DIRECTORY,
    RESULTS,
    DETAILS,
    DESTINATION,
    CREATE,
}
