/*
 * Pairs one page's nodes with the token that asks for the next page; both are set once and never
 * reassigned.
 */
package com.cyvevel.sync.core;

import java.util.List;

/** One page of a folder listing; a blank nextToken marks the last page. */
public final class FilePage {
    public final String nextToken;
    public final List nodes;

    public FilePage(String nextToken, List nodes) {
        this.nextToken = nextToken;
        this.nodes = nodes;
    }
}
