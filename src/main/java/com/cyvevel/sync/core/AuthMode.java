/*
 * Names the four pages AuthActivity can show, so a callback can check that the page its request
 * came from is still the current one.
 */
package com.cyvevel.sync.core;

/**
 * The page AuthActivity shows: the account page, password sign-in, the QR code, registration.
 * Results that arrive for another page than the one showing are dropped.
 */
public enum AuthMode {
    HOME,
    PASSWORD,
    QR,
    REGISTER
}
