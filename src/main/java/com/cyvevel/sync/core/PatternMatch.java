/*
 * Pairs a regex Matcher with the text it searched, so a match's groups and its source can be read
 * together.
 */
package com.cyvevel.sync.core;

import java.util.regex.Matcher;

/** A match of a pattern found in input; matcher holds the match. */
public final class PatternMatch {
    public final Matcher matcher;
    public final CharSequence input;

    public PatternMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
