/*
 * Keeps one shared account state for the app, made of an in-memory Account, a copy of it cached in
 * SettingsManager under "account", and an encrypted list of saved logins under "account_list" in
 * SharedPrefManager. Local methods move the Account between memory and the cache and send a
 * broadcast after each cache load, save or wipe. Server methods pass each request to an
 * IServiceAccount set by initialize, wrapping the caller's ServiceAgentCallback so a few results
 * can update local state first. The constructor may already load the cache, before initialize has
 * run, so context and serviceAgent are still null at that point.
 */
package com.velnovex.data.managers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Account;
import com.velnovex.data.models.AccountCred;
import com.velnovex.data.serviceagents.IServiceAccount;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
    /**
     * Lazily created by sharedInstance; the constructor itself does not set this field.
     */
    private static AccountManager instance;

    /**
     * The current account, or null when none is loaded; loadLocalAccount, createLocalAccount and
     * updateLocalAccount set it, removeLocalAccount clears it, and addNetwork and renameNetwork
     * change it in place.
     */
    public Account account;
    /**
     * True only after getCurrentAccount passes a server account to updateLocalAccount; every other
     * updateLocalAccount call and removeLocalAccount set it back to false.
     */
    public boolean isPopulatedFromServer;
    /**
     * Set by initialize; every server method except deleteMobileDeviceIfExist checks it for null
     * first and fails the callback at once when it is missing.
     */
    public IServiceAccount serviceAgent;
    /**
     * Held for callers; nothing in this class fills it except through setShares.
     */
    public JSONArray shares;
    public JSONArray unAcceptedShares;
    /**
     * The only share array this class fills itself, from the result of getReceivedInvitations.
     */
    public JSONArray receivedShares;

    /**
     * Used only as the first argument of the broadcasts; null until initialize is called.
     */
    private Context context;

    public AccountManager() {
        Log.d("AccountManager", "<constructor>");
        // When a cache is found, loadLocalAccount always leaves account non-null: it loads the
        // cached JSON or, if that still leaves account null, creates a default account with an
        // empty login and rememberMe false, which is not saved.
        isPopulatedFromServer = false;
        account = null;

        // Check if account is stored locally
        if (localAccountExists())
            loadLocalAccount();
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance, which would
     * read the cache twice and leave two separate account states.
     */
    public static synchronized AccountManager sharedInstance() {
        if (instance == null)
            instance = new AccountManager();

        return instance;
    }

    // Set shares
    public void setShares(JSONArray jsonArray) {
        shares = jsonArray;
    }

    // Set unaccepted shares
    public void setUnAcceptedShares(JSONArray jsonArray) {
        unAcceptedShares = jsonArray;
    }

    // Set received shares
    public void setReceivedShares(JSONArray jsonArray) {
        receivedShares = jsonArray;
    }

    /********************************************************
     *
     * Lifecycle methods
     *
     ********************************************************/

    public void initialize(Context context, IServiceAccount serviceAgent) {
        Log.i("AccountManager", "initialize");
        this.context = context;
        this.serviceAgent = serviceAgent;
    }

    // Checks for cached data
    private boolean cacheExists() {
        Log.i("AccountManager", "CacheExists?");

        // A value of null or of zero length both count as no cache.
        String cachedData = SettingsManager.sharedInstance().getValue("account");
        Log.i("AccountManager", "CacheExists:" + cachedData);
        if (cachedData == null)
            return false;

        if (cachedData.equalsIgnoreCase(""))
            return false;

        return true;
    }

    // Loads cache on init
    private void loadCache() {
        Log.d("AccountManager", "loadCache");

        // The value is read again below, so the null check after this one also covers a value
        // removed between the two reads.
        if (!cacheExists()) {
            Log.w("AccountManager", "Cache does not exist: " + "account");
            return;
        }

        String cache = SettingsManager.sharedInstance().getValue("account");
        if (cache == null) {
            Log.e("AccountManager", "Cache data not found: " + "account");
            return;
        }

        Log.v("AccountManager", "cache=" + cache);

        // An existing account object is kept and merged with the cached JSON, so fields the cache
        // lacks keep their in-memory values.
        if (account == null) {
            // If account has not been created, instantiate account object
            account = new Account();
        }

        account.updateWithJSON(cache);

        // Post to interested observers
        AppHelper.sendBroadcast(context, "NOTIF_ACCOUNT_MANAGER_CACHE_LOADED", null);
    }

    // Saves cache on value / object changes
    private void saveCache() {
        Log.d("AccountManager", "saveCache");

        // With no account there is nothing to write, and no saved broadcast is sent.
        if (account == null)
            return;

        String dataString = account.jsonRepresentation().toString();

        // setValue alone only changes the stored settings; the save call on the next line is what
        // persists them.
        SettingsManager.sharedInstance().setValue("account", dataString);
        SettingsManager.sharedInstance().save();

        // Post to interested observers
        AppHelper.sendBroadcast(context, "NOTIF_ACCOUNT_MANAGER_CACHE_SAVED", null);
    }

    // Deletes cache
    private void wipeCache() {
        Log.d("AccountManager", "wipeCache");

        /* Remove from settings*/
        SettingsManager.sharedInstance().removeValue("account");
        SettingsManager.sharedInstance().save();

        // Post to interested observers
        AppHelper.sendBroadcast(context, "NOTIF_ACCOUNT_MANAGER_CACHE_WIPED", null);
    }

    /***********************************************
    *
    * Local methods
    *
    ***********************************************/
    public void addAccount(String userName, String password) {
        // The saved list is a JSON array of AccountCred objects held as an encrypted string; a
        // null or empty value means no list yet.
        String existingAccounts = SharedPrefManager.sharedManager().getEncryptedData("account_list");
        try {

            AccountCred accountCred = new AccountCred(userName, password);
            JSONArray accountCredArray;
            if (!TextUtils.isEmpty(existingAccounts)) {
                accountCredArray = new JSONArray(existingAccounts);

                // Emails are compared without case, so adding "USER1" when "user1" is stored finds
                // a match and leaves the array as it was, including the old password.
                boolean isExisting = false;
                for (int index = 0; index < accountCredArray.length(); index++) {
                    AccountCred ac = new AccountCred();
                    // optJSONObject yields null for a non-object entry; what updateWithJSON does
                    // with null depends on AccountCred.
                    ac.updateWithJSON(accountCredArray.optJSONObject(index));
                    if (userName.equalsIgnoreCase(ac.getEmail())) {
                        isExisting = true;
                        break;
                    }
                }
                if (!isExisting)
                    accountCredArray.put(accountCred.jsonRepresentation());
            } else {
                accountCredArray = new JSONArray();
                accountCredArray.put(accountCred.jsonRepresentation());
            }

            // The whole array is written back each time, even when a duplicate was found and
            // nothing changed.
            SharedPrefManager.sharedManager().saveEncryptedData("account_list", accountCredArray.toString());
        } catch (JSONException e) {
            // A stored value that is not a JSON array ends here, and the stored list is left
            // untouched.
            Log.e("AccountManager", "Failed to parse data="+e.getMessage());
        }

    }

    /**
     * Drops the first saved login whose email matches userName without case, and also clears the
     * current account when it has the same email.
     */
    public void removeAccount(String userName) {
        String existingAccounts = SharedPrefManager.sharedManager().getEncryptedData("account_list");
        if (!TextUtils.isEmpty(existingAccounts)) {
            try {
                JSONArray accountCredArray = new JSONArray(existingAccounts);
                for (int index = 0; index < accountCredArray.length(); index++) {
                    AccountCred ac = new AccountCred();
                    ac.updateWithJSON(accountCredArray.optJSONObject(index));
                    if (userName.equalsIgnoreCase(ac.getEmail())) {
                        // JSONArray.remove shifts later entries down, so the loop breaks at once
                        // instead of moving on with a changed index.
                        accountCredArray.remove(index);

                        if (account != null && account.emailAddress.equalsIgnoreCase(userName))
                            removeLocalAccount();

                        break;
                    }
                }
                // Written back even when no entry matched, so the stored array is rewritten
                // unchanged.
                SharedPrefManager.sharedManager().saveEncryptedData("account_list", accountCredArray.toString());
            } catch (JSONException e) {
                Log.e("AccountManager", "Failed to parse cache="+e.getMessage());
                return;
            }
        }
    }

    /**
     * Builds the saved-login list with the current account's entry first, for example stored [a,
     * b, c] with current account b gives [b, a, c].
     */
    public List<AccountCred> getAccountList() {
        List<AccountCred> list = new ArrayList<AccountCred>();
        String existingAccounts = SharedPrefManager.sharedManager().getEncryptedData("account_list");
        if (!TextUtils.isEmpty(existingAccounts)) {
            try {
                JSONArray accountCredArray = new JSONArray(existingAccounts);
                for (int index = 0; index < accountCredArray.length(); index++) {
                    AccountCred ac = new AccountCred();
                    ac.updateWithJSON(accountCredArray.optJSONObject(index));
                    if (account != null && account.emailAddress.equalsIgnoreCase(ac.getEmail()))
                        list.add(0, ac);
                    else
                        list.add(ac);
                }
            } catch (JSONException e) {
                Log.e("AccountManager", "Failed to parse cache="+e.getMessage());
            }
        }
        // When nothing is saved or the stored list cannot be parsed but an account is loaded, the
        // current email and the password from SharedPrefManager are saved through addAccount and
        // returned as the only entry.
        if (list.size() == 0 && account != null) {
            addAccount(account.emailAddress, SharedPrefManager.sharedManager().getPassword());
            list.add(new AccountCred(account.emailAddress, SharedPrefManager.sharedManager().getPassword()));
        }
        return list;
    }

    /**
     * Clears the encrypted login list first and then the current account and its settings cache.
     */
    public void removeAllAccount() {
        SharedPrefManager.sharedManager().removeEncryptedData("account_list");
        removeLocalAccount();
    }

    // Check local object storage
    public boolean localAccountExists() {
        // The logged value and the returned value come from two separate reads of the settings.
        Log.i("AccountManager", "localAccountExists:" + cacheExists());
        return cacheExists();
    }

    // Loads local data
    public void loadLocalAccount() {
        Log.i("AccountManager", "loadLocalAccount");
        // loadCache returns early without creating an object when no cache exists, which the null
        // check below covers.
        loadCache();

        // Check if account defaults have to be loaded
        if (account == null)
            createLocalAccount("", false);
        else
            Log.d("AccountManager", "account(local)=" + account.jsonRepresentation());
    }

    // Saves local object
    public void saveLocalAccount() {
        Log.i("AccountManager", "saveLocalAccount");

        // With no account there is nothing to log or save, and no broadcast is sent.
        if (account == null)
            return;

        Log.d("AccountManager", "account(local)=" + account.jsonRepresentation());

        saveCache();
    }

    // Create a default local account cache
    public void createLocalAccount(String login, boolean rememberMe) {
        Log.i("AccountManager", "createLocalAccount");

        // Create the account object
        account = new Account();

        // Populate account details
        account.username = login;
        account.rememberMe = rememberMe;

        Log.d("AccountManager", "account(local)=" + account.jsonRepresentation());

        // Cache local data
        if (account.rememberMe)
            saveLocalAccount();
    }

    // Update local cache with incoming data
    public void updateLocalAccount(Account newAccount, boolean fromServer) {
        // The first call adopts newAccount as the object itself; later calls merge it into the
        // existing account through updateWithObject.
        Log.i("AccountManager", "updateLocalAccount");

        if (account == null)
            account = newAccount;
        else
            account.updateWithObject(newAccount);
        isPopulatedFromServer = fromServer;

        Log.d("AccountManager", "AccountManager.isPopulatedFromServer=" + isPopulatedFromServer);
        Log.d("AccountManager", "account(local)=" + account.jsonRepresentation());
        // rememberMe is read after the merge, so an incoming account can turn saving on or off for
        // this call.
        if (account.rememberMe)
            saveLocalAccount();

        // Post to interested observers
        AppHelper.sendBroadcast(context, "NOTIF_ACCOUNT_MANAGER_CACHE_UPDATED", null);
    }

    // Remove saved objects
    public void removeLocalAccount() {
        Log.i("AccountManager", "removeLocalAccount");

        // Returns before wipeCache when no account is in memory, so a cache still on disk is left
        // in place in that case.
        if (account == null)
            return;

        account = null;
        isPopulatedFromServer = false;
        wipeCache();
    }

    /************************************************
    *
    * Server methods
    *
    ************************************************/

    // Get account by uid
    public void getAccountByUID(String uid, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "getAccountByUID");

        // The missing-agent failure is reported synchronously, before this method returns, while
        // agent results arrive whenever the agent calls back.
        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.getAccountByUID(uid, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                // A null or non-Account result becomes an "Invalid response" failure, so onSuccess
                // only ever receives an Account.
                if (resultObject == null || !(resultObject instanceof Account)) {
                    if (callback != null)
                        callback.onFailure(new Exception("Invalid response"));
                } else {
                    Account newAccount = (Account) resultObject;
                    Log.d("AccountManager", "account(remote)=" + newAccount.jsonRepresentation());

                    // Execute closure
                    if (callback != null)
                        callback.onSuccess(newAccount);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    // create account
    public void createAccount(Account account, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "createAccount");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.createAccount(account, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "account(remote)=empty (normal response)");

                // Execute closure
                if (callback != null)
                    callback.onSuccess(null);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    // delete account
    public void deleteAccountByUID(String uid, String password, String url,
                                   final ServiceAgentCallback callback) {
        Log.i("AccountManager", "deleteAccountByUID");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.deleteAccountByUID(uid, password, url, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(resultObject);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * The one server method that replaces local state: a valid server account goes through
     * updateLocalAccount with fromServer true.
     */
    public void getCurrentAccount(final ServiceAgentCallback callback) {
        Log.i("AccountManager", "getCurrentAccount");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.getCurrentAccount(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                // As in getAccountByUID, a null or non-Account result is reported as an "Invalid
                // response" failure and local state is left unchanged.
                if (resultObject == null || !(resultObject instanceof Account)) {
                    if (callback != null)
                        callback.onFailure(new Exception("Invalid response"));
                } else {
                    Account newAccount = (Account) resultObject;
                    Log.d("AccountManager", "account(remote)=" + newAccount.jsonRepresentation());

                    // Update local account object, save to local storage and mark object as populated from server
                    updateLocalAccount(newAccount, true);

                    // Execute closure
                    if (callback != null)
                        callback.onSuccess(newAccount);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * All parameters go to the agent unchanged; on success the caller receives the invited email,
     * not the server result.
     */
    public void inviteUser(final String email, final String networkName, String userName,
                           Uri photoUrl, int rpLevel, int share_type, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "inviteUser");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.inviteUser(email, networkName, userName, photoUrl, rpLevel, share_type, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "User invited: " + email);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(email);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * Forwards the agent's result to the caller as it is; the share arrays held here are not
     * refreshed.
     */
    public void acceptInvitation(String uid, final String accountId, String accountName, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "acceptInvitation");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.acceptInvitation(uid, accountId, accountName, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "Invitation accepted: " + accountId);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(resultObject);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * The result is only logged and forwarded; this method does not store it in shares, which
     * callers set through setShares.
     */
    public void getSharedConfigurations(final ServiceAgentCallback callback) {
        Log.i("AccountManager", "getSharedConfigurations");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.getSharedConfigurations(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "getSharedConfigurations - onSuccess: " + resultObject);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(resultObject);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * Like getSharedConfigurations, the result is forwarded without being stored; unAcceptedShares
     * changes only through setUnAcceptedShares.
     */
    public void getUnAcceptedSharedConfigurations(final ServiceAgentCallback callback) {
        Log.i("AccountManager", "getSharedConfigurations");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.getUnAcceptedSharedConfigurations(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "getSharedConfigurations - onSuccess: " + resultObject);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(resultObject);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    public void getReceivedInvitations(final ServiceAgentCallback callback) {
        Log.i("AccountManager", "getReceivedInvitations");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.getReceivedInvitations(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);
                // The result is cast to JSONArray and stored before the caller is told, so
                // receivedShares already holds it inside the callback; a null result stores null.
                JSONArray receivedArray = ((JSONArray) resultObject);
                setReceivedShares(receivedArray);

                Log.d("AccountManager", "getReceivedInvitations - onSuccess: " + resultObject);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(resultObject);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * On success the returned JSON object is merged into the in-memory account and the caller
     * receives the network name; the settings cache is not written here, so it changes only on a
     * later save.
     */
    public void addNetwork(final String networkName, String password, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "addNetwork");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.addNetwork(networkName, password, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "Network " + networkName + " added.");
                // This relies on account being set and on the agent returning a JSONObject here;
                // the cast comes before the callback, so any failure here happens before the
                // caller hears back.
                account.updateWithJSON((JSONObject) resultObject);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(networkName);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * The caller receives the same uidEx on success; the in-memory account is not updated here, so
     * it keeps the deleted network until a later refresh.
     */
    public void deleteNetwork(final String uidEx, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "deleteNetwork");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.deleteNetwork(uidEx, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "Network " + uidEx + " deleted.");

                // Execute closure
                if (callback != null)
                    callback.onSuccess(uidEx);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * aesString and id are passed to the agent unchanged; on success the returned JSON object is
     * merged into the account, as in addNetwork, and the caller receives the new name.
     */
    public void renameNetwork(String aesString, final String networkName, String id,
                              final ServiceAgentCallback callback) {
        Log.i("AccountManager", "renameNetwork");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.renameNetwork(aesString, networkName, id, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "Network " + networkName + " renamed.");
                account.updateWithJSON((JSONObject) resultObject);


                // Execute closure
                if (callback != null)
                    callback.onSuccess(networkName);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * On success the caller receives the new name; no local share array or account field is
     * changed.
     */
    public void renameUser(String sharedUserId, final String userName,
                           final ServiceAgentCallback callback) {
        Log.i("AccountManager", "renameNetwork");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.renameUser(sharedUserId, userName, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "User renamed to: " + userName);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(userName);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * type and uid go to the agent unchanged; the caller receives uid back, and the share arrays
     * held here are not edited, so they need a new fetch.
     */
    public void deleteSharedConfigurations(int type, final String uid, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "deleteSharedConfigurations");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.deleteSharedConfigurations(type, uid, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "Shared configuration deleted: " + uid);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(uid);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * The new rpLevel is only sent to the agent; the caller receives the uid on success and no
     * local copy of the share is changed.
     */
    public void changePermission(final String uid, int rpLevel, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "changePermission");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.changePermission(uid, rpLevel, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "Permission changed: " + uid);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(uid);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    /**
     * The agent's result is forwarded as it is; how it signals whether the account exists depends
     * on that result.
     */
    public void checkIfAcountExists(final String emailId, final ServiceAgentCallback callback) {
        Log.i("AccountManager", "checkIfAcountExists");

        if (serviceAgent == null) {
            Log.e("AccountManager", "Account Manager is not configured with a service agent.");
            if (callback != null)
                callback.onFailure(new Exception("Account Manager is not configured with a service agent."));
            return;
        }

        serviceAgent.checkIfAcountExists(emailId, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object resultObject) {
                super.onSuccess(resultObject);

                Log.d("AccountManager", "account fetched: " + emailId);

                // Execute closure
                if (callback != null)
                    callback.onSuccess(resultObject);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Execute closure
                if (callback != null)
                    callback.onFailure(exception);
            }
        });
    }

    public void deleteMobileDeviceIfExist() {
        // The uid under "last_token_uid" decides the call: when it is null or empty no request is
        // made.
        String lastTokenUid = SharedPrefManager.sharedManager().getSharedDataString("last_token_uid");
        if (!TextUtils.isEmpty(lastTokenUid))
            serviceAgent.deleteMobileDevice(lastTokenUid, new ServiceAgentCallback());
    }
}
