/*
 * Unlike EaseUI's own fragment, this stub never calls the helper's onEnterToChatDetails,
 * onExtendMenuItemClick or onSetCustomChatRowProvider, which EaseUI calls from its title bar,
 * extend menu and list setup.
 */
package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.List;

/**
 * Stand-in for EaseUI's EaseChatFragment: the chat with one user or group, read from the
 * arguments chatType (1 single, 2 group) and userId. Shows the conversation's text messages, each
 * row with the sender's name as its avatar, and an input with a send button. Views are built in
 * code by initView; setUpView shows the messages; messages arriving while it is resumed are shown
 * and marked read.
 */
public class EaseChatFragment extends Fragment {

    public interface EaseChatFragmentHelper {
        void onSetMessageAttributes(EMMessage message);

        void onEnterToChatDetails();

        void onAvatarClick(String username);

        void onAvatarLongClick(String username);

        boolean onMessageBubbleClick(EMMessage message);

        void onMessageBubbleLongClick(EMMessage message);

        boolean onExtendMenuItemClick(int itemId, View view);

        EaseCustomChatRowProvider onSetCustomChatRowProvider();
    }

    protected int chatType;
    protected String toChatUsername;
    protected LinearLayout root;
    protected TextView titleBar;
    protected ListView messageList;
    protected EditText inputView;
    protected Button sendButton;
    protected EaseChatFragmentHelper chatFragmentHelper;
    private ArrayAdapter<EMMessage> adapter;

    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            // Any received message refreshes this view, whatever its conversation; EaseUI's
            // fragment refreshes only for messages of the open chat.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> refreshMessages());
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        chatType = arguments.getInt("chatType", 1);
        toChatUsername = arguments.getString("userId");
        initView();
        setUpView();
    }

    protected void initView() {
        titleBar = new TextView(getContext());
        titleBar.setText(toChatUsername);
        titleBar.setTextSize(18);
        root.addView(titleBar);

        messageList = new ListView(getContext());
        adapter = new ArrayAdapter<EMMessage>(getContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return messageRow(getItem(position));
            }
        };
        messageList.setAdapter(adapter);
        root.addView(messageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputBar = new LinearLayout(getContext());
        inputView = new EditText(getContext());
        inputView.setHint("请输入消息");
        inputBar.addView(inputView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sendButton = new Button(getContext());
        sendButton.setText("发送");
        inputBar.addView(sendButton);
        root.addView(inputBar);
    }

    /**
     * An empty input sends nothing.
     */
    protected void setUpView() {
        sendButton.setOnClickListener(v -> {
            String content = inputView.getText().toString();
            if (content.isEmpty()) {
                return;
            }
            inputView.setText("");
            sendMessage(EMMessage.createTxtSendMessage(content, toChatUsername));
        });
        refreshMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        refreshMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    public void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    public void setChatFragmentHelper(EaseChatFragmentHelper chatFragmentHelper) {
        this.chatFragmentHelper = chatFragmentHelper;
    }

    /**
     * Marks the message as a group message in a group chat, lets the helper set its attributes,
     * sends it through the chat manager and shows it.
     */
    protected void sendMessage(EMMessage message) {
        if (chatType == 2) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        if (chatFragmentHelper != null) {
            chatFragmentHelper.onSetMessageAttributes(message);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        refreshMessages();
    }

    private void refreshMessages() {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
        adapter.clear();
        if (conversation != null) {
            conversation.markAllMessagesAsRead();
            adapter.addAll(conversation.getAllMessages());
        }
        messageList.setSelection(adapter.getCount() - 1);
    }

    /**
     * The sender's name stands for the avatar; the current user's rows sit on the right.
     */
    private View messageRow(EMMessage message) {
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        boolean mine = message.getFrom() != null && message.getFrom().equals(EMClient.getInstance().getCurrentUser());
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(mine ? Gravity.END : Gravity.START);
        row.setPadding(padding, padding, padding, padding);

        TextView avatar = new TextView(getContext());
        avatar.setText(message.getFrom());
        avatar.setPadding(padding, 0, padding, 0);
        avatar.setOnClickListener(v -> {
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onAvatarClick(message.getFrom());
            }
        });
        avatar.setOnLongClickListener(v -> {
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onAvatarLongClick(message.getFrom());
            }
            return true;
        });

        TextView bubble = new TextView(getContext());
        bubble.setText(message.getBody().getMessage());
        bubble.setOnClickListener(v -> {
            if (chatFragmentHelper != null) {
                // The returned value is ignored here; in EaseUI, false lets the fragment's own
                // bubble handling run.
                chatFragmentHelper.onMessageBubbleClick(message);
            }
        });
        bubble.setOnLongClickListener(v -> {
            if (chatFragmentHelper != null) {
                chatFragmentHelper.onMessageBubbleLongClick(message);
            }
            return true;
        });

        if (mine) {
            row.addView(bubble);
            row.addView(avatar);
        } else {
            row.addView(avatar);
            row.addView(bubble);
        }
        return row;
    }
}
