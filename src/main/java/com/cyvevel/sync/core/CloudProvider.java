/*
 * Lists the supported drives as an enum with fixed per-drive strings and a host allow-list.
 * entries exposes the constants as an unmodifiable list in declaration order. isAllowedHost
 * lowercases a host and accepts it only if it equals a listed domain or ends with a dot plus one.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The cloud drives, in the order QrLoginClient switches on. Each names its page title, the app name
 * shown in prompts, the label of an account without a nick name, the id of its root folder, the
 * page its requests name as referer, and the host names its clients may call.
 */
public enum CloudProvider {
    ALI("阿里云盘", "阿里云盘", "阿里云盘用户", "root", "https://www.alipan.com/",
            new String[]{"alipan.com", "aliyundrive.com", "aliyundrive.net"}),
    QUARK("夸克网盘", "夸克", "夸克用户", "0", "https://pan.quark.cn/",
            new String[]{"quark.cn"}),
    BAIDU("百度网盘", "百度网盘", "百度网盘用户", "/", "https://pan.baidu.com/",
            new String[]{"baidu.com", "baidupcs.com"});

    /**
     * A raw List of the constants in declaration order (ALI, QUARK, BAIDU). It cannot be modified.
     */
    public static final List entries = Collections.unmodifiableList(Arrays.asList(values()));

    public final String title;
    public final String displayName;
    public final String defaultLabel;
    /**
     * Passed as the parent when no folder is chosen, and pushed as the first entry of a fresh
     * folder stack.
     */
    public final String rootId;
    public final String referer;
    public final String[] hosts;

    CloudProvider(String title, String displayName, String defaultLabel, String rootId, String referer, String[] hosts) {
        this.title = title;
        this.displayName = displayName;
        this.defaultLabel = defaultLabel;
        this.rootId = rootId;
        this.referer = referer;
        this.hosts = hosts;
    }

    /** True for one of the drive's domains or any host under one of them. */
    public final boolean isAllowedHost(String host) {
        // Locale.ROOT keeps lowercasing independent of the device language. The listed domains are
        // already lowercase, so the comparison is case-insensitive.
        String h = host.toLowerCase(java.util.Locale.ROOT);
        for (String domain : hosts) {
            // Example: "API.alipan.com" becomes "api.alipan.com" and ends with ".alipan.com", so
            // it passes. "xalipan.com" lacks the dot and fails.
            if (h.equals(domain) || h.endsWith("." + domain)) return true;
        }
        return false;
    }
}
