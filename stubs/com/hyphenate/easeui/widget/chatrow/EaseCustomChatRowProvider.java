package com.hyphenate.easeui.widget.chatrow;

/**
 * Stand-in for EaseUI's EaseCustomChatRowProvider. The app supplies none (its chat helper returns
 * null), and the stand-in chat only shows text rows, so the interface has no members.
 */
public interface EaseCustomChatRowProvider {
}
