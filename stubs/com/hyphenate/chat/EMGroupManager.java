package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Hyphenate's EMGroupManager. A blocked group's incoming messages are dropped by
 * EMChatManager.receiveMessage. Called from worker threads, so the set is synchronized.
 */
public class EMGroupManager {

    private final Set<String> blockedGroups = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean offline;

    EMGroupManager() {
    }

    /**
     * While offline (set by a test), block and unblock fail as the SDK's do on a network error.
     */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void blockGroupMessage(String groupId) throws HyphenateException {
        if (offline) throw new HyphenateException(2, "network not available");
        blockedGroups.add(groupId);
    }

    public void unblockGroupMessage(String groupId) throws HyphenateException {
        if (offline) throw new HyphenateException(2, "network not available");
        blockedGroups.remove(groupId);
    }

    boolean isBlocked(String groupId) {
        return blockedGroups.contains(groupId);
    }
}
