package com.hyphenate.easeui.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Stand-in for EaseUI's EaseConversationList: a ListView of conversations, each row showing the
 * conversation id, the last message's text and its time. Rows are built in code.
 */
public class EaseConversationList extends ListView {

    private final ConversationAdapter adapter = new ConversationAdapter();
    private List<EMConversation> conversations;

    public EaseConversationList(Context context) {
        super(context);
    }

    /**
     * Shows the given list; edit it in place and call refresh.
     */
    public void init(List<EMConversation> conversations) {
        this.conversations = conversations;
        setAdapter(adapter);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations == null ? 0 : conversations.size();
        }

        @Override
        public EMConversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each call builds a new row. EaseUI's conversation adapter
            // reuses convertView, and its rows also show an avatar and an unread count, which
            // these rows lack.
            Context context = parent.getContext();
            EMConversation conversation = getItem(position);
            EMMessage last = conversation.getLastMessage();
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            TextView name = new TextView(context);
            name.setTextSize(16);
            name.setText(conversation.conversationId());
            row.addView(name);

            LinearLayout line = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setSingleLine();
            message.setText(last == null ? "" : last.getBody().getMessage());
            line.addView(message, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView time = new TextView(context);
            time.setText(last == null ? "" : DateFormat.format("MM-dd HH:mm", last.getMsgTime()));
            line.addView(time);
            row.addView(line);
            return row;
        }
    }
}
