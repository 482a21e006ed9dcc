/*
 * Lists saved accounts in one of two modes chosen by addEmails, which replaces the list, clears
 * the selection and redraws. The mode decides both the row layout and how taps are handled. Add
 * mode reports adds, the account limit and account switches to the sheet's listener. Logout mode
 * only toggles rows in and out of mSelected and redraws them.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.data.models.AccountCred;
import com.velnovex.dialogs.BottomSheetFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved accounts for BottomSheetFragment. In add mode the signed-in account is checked, a tap on
 * another account switches to it, and a last row adds an account (up to MAX_ACCOUNTS). In logout
 * mode each row has a check box and the checked accounts make up getSelectedList().
 */
public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountHolder> {

    /**
     * Compared with the number of saved accounts; once there are 5, the add row reports the limit
     * instead of adding.
     */
    public static final int MAX_ACCOUNTS = 5;

    private final List<AccountCred> mAccounts = new ArrayList<>();
    /**
     * The logout-mode selection, kept in tap order; a second tap on an account removes it.
     */
    private final List<AccountCred> mSelected = new ArrayList<>();
    private String mCurrentEmail;
    private boolean mIsAddAccountMode;
    private BottomSheetFragment.OnAccountBottomSheetListener mListener;

    public void addEmails(List<AccountCred> accounts, String currentEmail, boolean isAddAccountMode) {
        mAccounts.clear();
        mAccounts.addAll(accounts);
        mSelected.clear();
        mCurrentEmail = currentEmail;
        mIsAddAccountMode = isAddAccountMode;
        notifyDataSetChanged();
    }

    public List<AccountCred> getSelectedList() {
        return new ArrayList<>(mSelected);
    }

    public void setListener(BottomSheetFragment.OnAccountBottomSheetListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        // Add mode appends one row for adding an account; for example, 3 accounts give 4 rows,
        // with the add row at position 3.
        return mAccounts.size() + (mIsAddAccountMode ? 1 : 0);
    }

    @Override
    public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both platform layouts contain a CheckedTextView with id text1, which AccountHolder
        // reads.
        int layout = mIsAddAccountMode ? android.R.layout.simple_list_item_checked
                : android.R.layout.simple_list_item_multiple_choice;
        return new AccountHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(AccountHolder holder, int position) {
        // This is reached only in add mode, because position equals the account count only on the
        // extra row.
        if (position == mAccounts.size()) {
            holder.textView.setText("Add account");
            holder.textView.setChecked(false);
        } else {
            AccountCred account = mAccounts.get(position);
            holder.textView.setText(account.getEmail());
            // In add mode the check marks the signed-in email, compared ignoring case; in logout
            // mode it reflects mSelected.
            holder.textView.setChecked(mIsAddAccountMode ? account.getEmail().equalsIgnoreCase(mCurrentEmail)
                    : mSelected.contains(account));
        }
    }

    public class AccountHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final CheckedTextView textView;

        AccountHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A tap made while the row has no adapter position is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (!mIsAddAccountMode) {
                AccountCred account = mAccounts.get(position);
                // remove returns false when the account was not selected, so this single call both
                // tests and toggles the selection.
                if (!mSelected.remove(account)) {
                    mSelected.add(account);
                }
                notifyItemChanged(position);
            } else if (mListener == null) {
                return;
            } else if (position == mAccounts.size()) {
                if (mAccounts.size() >= MAX_ACCOUNTS) {
                    mListener.onAddMaxAccountLimit();
                } else {
                    mListener.onAddAccount();
                }
            } else if (!mAccounts.get(position).getEmail().equalsIgnoreCase(mCurrentEmail)) {
                mListener.onChangeAccount(mAccounts.get(position));
            }
        }
    }
}
