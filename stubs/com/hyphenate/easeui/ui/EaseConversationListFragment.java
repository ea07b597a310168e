package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.widget.EaseConversationList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for EaseUI's EaseConversationListFragment: a title bar, a search box and the
 * conversations, latest first. Views are built in code by initView; setUpView fills the list;
 * onResume refreshes it. Subclasses may override loadConversationList to choose the rows.
 */
public class EaseConversationListFragment extends Fragment {

    public interface EaseConversationListItemClickListener {
        void onListItemClicked(EMConversation conversation);
    }

    protected LinearLayout root;
    protected TextView titleBar;
    /**
     * Sits in its own bar, so hiding query.getParent() hides the search. The stand-in does not
     * filter by it.
     */
    protected EditText query;
    protected List<EMConversation> conversationList = new ArrayList<>();
    protected EaseConversationList conversationListView;
    private EaseConversationListItemClickListener listItemClickListener;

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
        initView();
        setUpView();
    }

    protected void initView() {
        titleBar = new TextView(getContext());
        titleBar.setText("会话");
        titleBar.setTextSize(18);
        root.addView(titleBar);
        LinearLayout searchBar = new LinearLayout(getContext());
        query = new EditText(getContext());
        query.setHint("搜索");
        searchBar.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(searchBar);
        conversationListView = new EaseConversationList(getContext());
        conversationListView.init(conversationList);
        root.addView(conversationListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Header views added in initView take no click; a row's click reaches the listener.
     */
    protected void setUpView() {
        conversationListView.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (listItemClickListener != null && item instanceof EMConversation) {
                listItemClickListener.onListItemClicked((EMConversation) item);
            }
        });
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    public void setConversationListItemClickListener(EaseConversationListItemClickListener listener) {
        listItemClickListener = listener;
    }

    /**
     * Refills conversationList from loadConversationList and redraws the rows.
     */
    public void refresh() {
        conversationList.clear();
        conversationList.addAll(loadConversationList());
        conversationListView.refresh();
    }

    /**
     * Every conversation that has a message, latest first.
     */
    protected List<EMConversation> loadConversationList() {
        List<Pair<Long, EMConversation>> pairs = new ArrayList<>();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            if (conversation.getLastMessage() != null) {
                pairs.add(new Pair<>(conversation.getLastMessage().getMsgTime(), conversation));
            }
        }
        sortConversationByLastChatTime(pairs);
        List<EMConversation> list = new ArrayList<>();
        for (Pair<Long, EMConversation> pair : pairs) {
            list.add(pair.second);
        }
        return list;
    }

    /**
     * Latest first, by the Long of each pair (the last message's time).
     */
    protected void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        Collections.sort(conversationList, (a, b) -> Long.compare(b.first, a.first));
    }
}
