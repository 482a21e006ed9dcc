/*
 * Shows the saved account list in a bottom sheet in one of two modes, picked by factory method:
 * adding or switching accounts, or logging out selected accounts. In onCreateView the "arg"
 * argument, 0 or 1, decides which controls appear and which mode flag goes to the account adapter.
 * onCreateDialog forces the sheet fully open when it is shown. The listener comes only from the
 * host activity and is shared with the adapter, and updateList can be called again later to reload
 * accounts from AccountManager.
 */
package com.velnovex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.velnovex.adapters.AccountAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.models.AccountCred;
import com.velnovex.utils.DividerItemDecoration;

import java.util.List;

public class BottomSheetFragment extends BottomSheetDialogFragment {

    private AccountAdapter adapter;
    private OnAccountBottomSheetListener mListener;
    /**
     * Set in onCreateView before updateList runs, so the adapter gets this instance's mode.
     */
    boolean isAddAccountMode;

    public BottomSheetFragment() {

    }

    /**
     * The mode goes into arguments rather than constructor parameters, so it survives when the
     * system recreates the fragment.
     */
    public static BottomSheetFragment getInstanceForAdd() {
        BottomSheetFragment fragment = new BottomSheetFragment();
        Bundle args = new Bundle();
        args.putInt("arg", 0);
        fragment.setArguments(args);
        return fragment;
    }

    public static BottomSheetFragment getInstanceForLogout() {
        BottomSheetFragment fragment = new BottomSheetFragment();
        Bundle args = new Bundle();
        args.putInt("arg", 1);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        setCancelable(true);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAccountBottomSheetListener) {
            mListener = (OnAccountBottomSheetListener) context;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet view exists only once the dialog is shown, so its state is set in the show
        // listener. STATE_EXPANDED opens it at full height instead of its collapsed peek height.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_account_bottomsheet, container, false);
        RecyclerView rvAccount = (RecyclerView) view.findViewById(R.id.rv_account);
        Button btnLogout = (Button) view.findViewById(R.id.btn_logout);
        // With no arguments, or any value other than 1, the sheet falls back to add mode.
        if (getArguments() != null && getArguments().getInt("arg") == 1) {
            btnLogout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view1).setVisibility(View.VISIBLE);
            isAddAccountMode = false;
            // Passes whatever rows the adapter reports as selected at the moment of the tap.
            btnLogout.setOnClickListener(v -> mListener.onLogOutAccount(adapter.getSelectedList()));
        } else {
            btnLogout.setVisibility(View.GONE);
            isAddAccountMode = true;
        }
        adapter = new AccountAdapter();
        updateList();

        adapter.setListener(mListener);
        rvAccount.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(inflater.getContext(),
                R.drawable.divider_drawable_1dp)));
        rvAccount.setAdapter(adapter);
        return view;
    }

    /**
     * Does nothing until onCreateView has built the adapter, so earlier calls are dropped, not
     * queued. The current account's email is passed along with the list and the mode flag.
     */
    public void updateList() {
        if (adapter != null) {
            List<AccountCred> emailList = AccountManager.sharedInstance().getAccountList();
            String currentEmail = AccountManager.sharedInstance().account.emailAddress;
            adapter.addEmails(emailList, currentEmail, isAddAccountMode);
        }
    }

    public interface OnAccountBottomSheetListener {
        void onChangeAccount(AccountCred account);

        void onLogOutAccount(List<AccountCred> selectedList);

        void onAddAccount();

        void onAddMaxAccountLimit();
    }
}
