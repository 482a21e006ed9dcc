/*
 * Shows a fixed, vertical list of knowledge base topics in a RecyclerView through
 * KnowledgeItemsAdapter, with a Done button that finishes the host activity. Each onCreateView
 * rebuilds the topic list before handing it to a new adapter, then shows or hides the list
 * depending on whether it has items. The host must implement OnKnowledgeInteractionListener, or
 * attaching throws, and the screen title comes from a string resource through TitleProvider.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.KnowledgeItemsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeBaseFragment extends Fragment implements View.OnClickListener, TitleProvider {

    /**
     * Passed by reference to the adapter, so it must be filled before setWrapperList is called.
     */
    private List<String> mWrappersList = new ArrayList<>();

    private KnowledgeItemsAdapter mKnowledgeItemsAdapter = null;

    private RecyclerView mKnowledgeRecyclerView;

    private Button mKnowledgeDoneButton;

    private OnKnowledgeInteractionListener mListener;

    public KnowledgeBaseFragment() {
    }

    public static KnowledgeBaseFragment newInstance(){
        KnowledgeBaseFragment knowledgeBaseFragment = new KnowledgeBaseFragment();
        Bundle bundle = new Bundle();
        knowledgeBaseFragment.setArguments(bundle);
        return knowledgeBaseFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the adapter is built so the adapter receives the three topics at once.
        initWrapper();
        View parentView = inflater.inflate(R.layout.fragment_knowledge, container, false);
        FontUtil.overrideFonts(inflater.getContext(), parentView);

        mKnowledgeRecyclerView = parentView.findViewById(R.id.kbRecyclerview);
        mKnowledgeRecyclerView.setNestedScrollingEnabled(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(parentView.getContext(), LinearLayoutManager.VERTICAL, false);
        mKnowledgeRecyclerView.setLayoutManager(linearLayoutManager);

        mKnowledgeItemsAdapter = new KnowledgeItemsAdapter(linearLayoutManager);
        mKnowledgeItemsAdapter.setWrapperList(mWrappersList);

        mKnowledgeRecyclerView.setAdapter(mKnowledgeItemsAdapter);
        mKnowledgeDoneButton = (Button) parentView.findViewById(R.id.kbDoneButton);
        mKnowledgeDoneButton.setOnClickListener(this);

        // initWrapper has just filled the list, so this logs 3 and setEmpty below receives false.
        Log.v("KnowledgeBaseFragment", "Items count: " + mWrappersList.size());
        setEmpty(mWrappersList==null||mWrappersList.isEmpty());
        return parentView;
    }

    private void initWrapper() {
        // Clearing first keeps the list at three entries when the view is created again, instead
        // of growing by three each time.
        mWrappersList.clear();
        mWrappersList.add("Getting Started");
        mWrappersList.add("Order Info");
        mWrappersList.add("FAQ");
    }

    /**
     * GONE rather than INVISIBLE, so an empty list also gives up its layout space; only valid
     * after onCreateView has set mKnowledgeRecyclerView.
     */
    public void setEmpty(boolean isEmpty){
        if(isEmpty) {
            ((View) mKnowledgeRecyclerView).setVisibility(View.GONE);
        } else {
            ((View) mKnowledgeRecyclerView).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check fails fast at attach time, naming the offending host in the exception message.
        if (context instanceof OnKnowledgeInteractionListener) {
            mListener = (OnKnowledgeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnKnowledgeInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.kbDoneButton) {
            // Finishes the whole host activity rather than only popping this fragment.
            getActivity().finish();
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.title_knowledge_base);
    }


    /**
     * Declares no methods; host activities implement it only to pass the check in onAttach.
     */
    public interface OnKnowledgeInteractionListener {
    }
}
