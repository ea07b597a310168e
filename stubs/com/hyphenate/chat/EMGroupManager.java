package com.hyphenate.chat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Hyphenate's EMGroupManager. A blocked group's incoming messages are dropped by
 * EMChatManager.receiveMessage. Called from worker threads, so the set is synchronized.
 */
public class EMGroupManager {

    private final Set<String> blockedGroups = Collections.synchronizedSet(new HashSet<String>());

    EMGroupManager() {
    }

    public void blockGroupMessage(String groupId) {
        blockedGroups.add(groupId);
    }

    public void unblockGroupMessage(String groupId) {
        blockedGroups.remove(groupId);
    }

    boolean isBlocked(String groupId) {
        return blockedGroups.contains(groupId);
    }
}
