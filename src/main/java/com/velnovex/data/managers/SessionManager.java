/*
 * Keeps the app's single login session in memory in `session` and persists it as a JSON string
 * under the "session" settings key through SettingsManager. The constructor restores a cached
 * session when one is stored. `initialize` must supply the Context and service agent before remote
 * calls work: each remote method fails through its callback while `serviceAgent` is null, and
 * broadcasts go to `context`. On a successful remote login the methods replace `session`, set
 * `isLoggedIn`, save the cache, then call back and broadcast. The external provider login falls
 * back to creating an account and retrying, guarded by a static flag.
 */
package com.velnovex.data.managers;

import android.content.Context;

import co.velnovex.logger.Log;

import com.velnovex.data.models.Account;
import com.velnovex.data.models.Session;
import com.velnovex.data.serviceagents.IServiceSession;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;
import com.velnovex.data.utils.ValidationHelper;

public class SessionManager {

    /**
     * Created lazily by sharedInstance; the constructor is still public, so other instances can be
     * made directly.
     */
    private static SessionManager instance;

    /**
     * Null until initialize runs; every remote method checks it first and reports failure to its
     * callback instead of throwing.
     */
    public IServiceSession serviceAgent;

    /**
     * Becomes null after removeLocalSession and is replaced wholesale by each successful remote
     * login.
     */
    public Session session;
    /**
     * Set true by successful logins and false by a successful close; restoring the cached session
     * does not change it.
     */
    public boolean isLoggedIn;

    // Set while an account is being created for an external provider login, so the fallback is tried only once
    static boolean isExternalProviderRecursing;

    /**
     * Target context for all the broadcasts sent here; assigned only by initialize.
     */
    Context context;

    /// Singleton
    public static synchronized SessionManager sharedInstance() {
        // The check and creation run under the class lock, so concurrent first calls share one
        // instance.
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public SessionManager() {
        Log.d("SessionManager", "<constructor>");

        session = null;

        // With no stored value the session stays null here; a blank session is not created.
        if (localSessionExists() == true) {
            loadLocalSession();
        }
    }


    /**
     * Only stores the two references; the session and its cache are left as they are.
     */
    public void initialize(Context context, final IServiceSession serviceAgent) {
        Log.i("SessionManager", "initialize");
        this.context = context;
        this.serviceAgent = serviceAgent;
    }


    /// Cache

    private boolean cacheExists() {
        String string = SettingsManager.sharedInstance().getValue("session");
        // A null or empty stored string both count as no cache, so `""` gives false.
        if (string == null) return false;
        else if (string.equalsIgnoreCase("") == true) return false;
        else                                          return true;
    }

    private void loadCache() {
        Log.d("SessionManager", "loadCache");

        if (cacheExists() == false) {
            Log.w("SessionManager", "Cache does not exist: session");
            return;
        }

        String string = SettingsManager.sharedInstance().getValue("session");
        if (string == null) {
            Log.e("SessionManager", "Cache data not found: session");
            return;
        }

        Log.v("SessionManager", "cache=" + string);

        // Reuses an existing Session object and feeds it the stored JSON; a new object is made
        // only when none exists.
        if (session == null) session = new Session();
        session.updateWithJSON(string);

        // Sent after the session is filled, so receivers see the restored data.
        AppHelper.sendBroadcast(context, "NOTIF_SESSION_MANAGER_CACHE_LOADED", null);
    }

    private void saveCache() {
        Log.d("SessionManager", "saveCache");

        // With no session nothing is written and any previously stored value stays.
        if (session == null) return;

        // Stores the same JSON form that loadCache later passes to updateWithJSON.
        String string = session.jsonRepresentation().toString();

        SettingsManager.sharedInstance().setValue("session", string);
        // setValue alone is followed by save here, so the value is persisted before the broadcast
        // below.
        SettingsManager.sharedInstance().save();

        AppHelper.sendBroadcast(context, "NOTIF_SESSION_MANAGER_CACHE_SAVED", null);
    }

    private void wipeCache() {
        Log.d("SessionManager", "wipeCache");

        // After this, cacheExists returns false until saveCache runs again.
        SettingsManager.sharedInstance().removeValue("session");
        SettingsManager.sharedInstance().save();

        AppHelper.sendBroadcast(context, "NOTIF_SESSION_MANAGER_CACHE_WIPED", null);
    }


    /// Local Crud

    public boolean localSessionExists() {
        // Looks only at the persisted string, not at the in-memory session.
        return cacheExists();
    }

    public void loadLocalSession() {
        Log.i("SessionManager", "loadLocalSession");

        // When no cache exists loadCache returns early, leaving session as it was.
        loadCache();

        // Ensures session is non-null after this call: either loaded from the cache or a blank one
        // created and saved.
        if (session == null) {
            createLocalSession();
        } else {
            Log.d("SessionManager", "session(local)=" + session.jsonRepresentation());
            session.isValid();
        }
    }

    public void saveLocalSession() {
        Log.i("SessionManager", "saveLocalSession");

        if (session == null) return;
        Log.d("SessionManager", "session(local)=" + session.jsonRepresentation());

        saveCache();
    }

    public void createLocalSession() {
        Log.i("SessionManager", "createLocalSession");

        // Discards any current session in favour of a blank one and persists it straight away.
        session = new Session();
        Log.d("SessionManager", "session(local)=" + session.jsonRepresentation());

        saveLocalSession();
    }

    public void removeLocalSession() {
        Log.i("SessionManager", "removeLocalSession");

        // The cache is wiped only when an in-memory session exists; with session already null, any
        // stored value is left in place.
        if (session == null) return;

        session = null;
        wipeCache();
    }


    /// Remote Crud

    public void reestablishOAuthSession(final boolean shouldNotify, final ServiceAgentCallback callback) {
        Log.i("SessionManager", "reestablishOAuthSession");

        if (serviceAgent == null) {
            Log.e("SessionManager", "Session Manager is not configured with a service agent.");
            if (callback != null) callback.onFailure(new Exception("Session Manager is not configured with a service agent."));
            return;
        }

        // Kept so the anonymous callbacks can read this manager's context.
        final SessionManager localThis = this;

        serviceAgent.reestablishOAuthSession(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);

                // A null session here means the user was logged out while the request was in
                // flight, so the result is dropped and failure reported.
                if (session == null) {
                    if (callback != null) callback.onFailure(new Exception("user logged out before reestablishOAuthSession could complete"));
                    return;
                }

                Session result_session = null;

                if (object != null) {
                    result_session = (Session) object;
                }

                if (result_session != null) {
                    Log.d("SessionManager", "session(remote)=" + result_session.jsonRepresentation());

                    // The refreshed session keeps the username of the one it replaces.
                    result_session.username = session.username;

                    session = result_session;
                    isLoggedIn = true;
                    // Persisted before the caller is notified, so the caller already sees the
                    // saved state.
                    saveLocalSession();

                    if (callback != null) callback.onSuccess(session);

                    // Unlike createOAuthSession, the login broadcast is optional here and
                    // controlled by the caller.
                    if(shouldNotify) {
                        AppHelper.sendBroadcast(localThis.context, "com.velnovex.data.reachability.NOTIF_SESSION_LOGIN", "reestablishOAuthSession");
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                if (callback != null) callback.onFailure(exception);
            }
        });
    }

    public void createOAuthSession(String username, String password, final ServiceAgentCallback callback) {
        Log.i("SessionManager", "createOAuthSession");

        if (serviceAgent == null) {
            Log.e("SessionManager", "Session Manager is not configured with a service agent.");
            if (callback != null) callback.onFailure(new Exception("Session Manager is not configured with a service agent."));
            return;
        }

        // Both values must pass isEmptyString before any request is made; either one failing stops
        // the call.
        if (ValidationHelper.isEmptyString(username) == true || ValidationHelper.isEmptyString(password) == true) {
            Log.e("SessionManager", "Cannot create session with invalid credentials.");
            if (callback != null) callback.onFailure(new Exception("Cannot create session with invalid credentials."));
            return;
        }

        final SessionManager localThis = this;

        serviceAgent.createOAuthSession(username, password, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);

                Session result_session = null;

                if (object != null) {
                    result_session = (Session) object;
                }

                if (result_session != null) {
                    Log.d("SessionManager", "session(remote)=" + result_session.jsonRepresentation());

                    // Replaces the session outright; no fields are carried over from the previous
                    // one, unlike reestablishOAuthSession.
                    session = result_session;
                    isLoggedIn = true;
                    saveLocalSession();

                    if (callback != null) callback.onSuccess(session);

                    AppHelper.sendBroadcast(localThis.context, "com.velnovex.data.reachability.NOTIF_SESSION_LOGIN", "createOAuthSession");
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                if (callback != null) callback.onFailure(exception);
            }
        });
    }

    public void closeOAuthSession(final ServiceAgentCallback callback) {
        Log.i("SessionManager", "closeOAuthSession");

        if (serviceAgent == null) {
            Log.e("SessionManager", "Session Manager is not configured with a service agent.");
            if (callback != null) callback.onFailure(new Exception("Session Manager is not configured with a service agent."));
            return;
        }

        // Called before the remote close and outside its callbacks, so it happens whatever the
        // close's outcome.
        AccountManager.sharedInstance().deleteMobileDeviceIfExist();

        serviceAgent.closeOAuthSession(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                isLoggedIn = false;
                removeLocalSession();
                // removeLocalSession has just set session to null, so the caller receives null
                // here.
                if (callback != null) callback.onSuccess(session);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                // On failure the local session, its cache and isLoggedIn are all left unchanged.
                if (callback != null) callback.onFailure(exception);
            }
        });
    }

    public void resetPassword(String emailAddress, final ServiceAgentCallback callback) {
        Log.i("SessionManager", "resetPassword");

        if (serviceAgent == null) {
            Log.e("SessionManager", "Session Manager is not configured with a service agent.");
            if (callback != null) callback.onFailure(new Exception("Session Manager is not configured with a service agent."));
            return;
        }

        // The address must pass isValidEmailAddress; otherwise no request is sent.
        if (ValidationHelper.isValidEmailAddress(emailAddress) == false) {
            Log.e("SessionManager", "Cannot reset password without email address.");
            if (callback != null) callback.onFailure(new Exception("Cannot reset password without email address."));
            return;
        }

        serviceAgent.resetPassword(emailAddress, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                // Passes the current session rather than the service's result object.
                if (callback != null) callback.onSuccess(session);
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                if (callback != null) callback.onFailure(exception);
            }
        });
    }

    /**
     * Logs in with a provider token; if that fails, creates an account from the same provider and
     * token, then retries the login once. The static flag marks that retry, so the nested call
     * skips both the account lookup and a second fallback.
     */
    public void createOAuthSessionWithExternalProvider(final String externalProvider, final String externalToken, final ServiceAgentCallback callback) {
        Log.i("SessionManager", "createFacebookSession");

        if (serviceAgent == null) {
            Log.e("SessionManager", "Session Manager is not configured with a service agent.");
            if (callback != null) callback.onFailure(new Exception("Session Manager is not configured with a service agent."));
            return;
        }

        final SessionManager localThis = this;

        serviceAgent.createOAuthSessionWithExternalProvider(externalProvider, externalToken, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);

                Session result_session = null;

                if (object != null) {
                    result_session = (Session) object;
                }

                if (result_session != null) {
                    Log.d("SessionManager", "session(remote)=" + result_session.jsonRepresentation());

                    session = result_session;
                    isLoggedIn = true;
                    saveLocalSession();

                    // The flag is set only while the fallback at 409 is running, so a true value
                    // means this call is the retry made at 421.
                    if (isExternalProviderRecursing == false) {
                        // Fetches the account for the new login; a missing account leads to the
                        // creation path in onFailure.
                        AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                super.onSuccess(object);

                                Account account = null;

                                if (object != null) {
                                    account = (Account) object;
                                }

                                if (account != null) {
                                    AccountManager.sharedInstance().updateLocalAccount(account, true);
                                    // The caller gets the session stored above, after the account
                                    // has been saved locally.
                                    if (callback != null) callback.onSuccess(session);
                                    AppHelper.sendBroadcast(localThis.context, "com.velnovex.data.reachability.NOTIF_SESSION_LOGIN", "createOAuthSessionWithExternalProvider");
                                }
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                super.onFailure(exception);
                                // Lookup failed: create the account from the same provider and
                                // token, unless a creation is already under way.
                                if (isExternalProviderRecursing == false) {
                                    isExternalProviderRecursing = true;

                                    Account account = new Account();
                                    account.externalProvider = externalProvider;
                                    account.externalToken = externalToken;

                                    AccountManager.sharedInstance().createAccount(account, new ServiceAgentCallback() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            super.onSuccess(object);
                                            isExternalProviderRecursing = false;
                                            // Reports the session obtained before the account was
                                            // created; the created account's data is not used
                                            // here.
                                            if (callback != null) callback.onSuccess(session);
                                            AppHelper.sendBroadcast(localThis.context, "com.velnovex.data.reachability.NOTIF_SESSION_LOGIN", "createOAuthSessionWithExternalProvider");
                                        }

                                        @Override
                                        public void onFailure(Exception exception) {
                                            super.onFailure(exception);

                                            isExternalProviderRecursing = false;

                                            if (callback != null) callback.onFailure(exception);
                                        }
                                    });
                                } else {
                                    // Another fallback already holds the flag, so the failure goes
                                    // straight to the caller.
                                    if (callback != null) callback.onFailure(exception);
                                }
                            }
                        });
                    } else {
                        // This branch is reached on the retry; its callback is the one at 421,
                        // which stores the session again and notifies the original caller.
                        if (callback != null) callback.onSuccess(session);
                        AppHelper.sendBroadcast(localThis.context, "com.velnovex.data.reachability.NOTIF_SESSION_LOGIN", "createOAuthSessionWithExternalProvider");
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // The login itself failed: try creating an account and logging in again, but only
                // once at a time, since the flag is static and shared across calls.
                if (isExternalProviderRecursing == false) {
                    isExternalProviderRecursing = true;

                    Account account = new Account();
                    account.externalProvider = externalProvider;
                    account.externalToken = externalToken;

                    AccountManager.sharedInstance().createAccount(account, new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            super.onSuccess(object);
                            AccountManager.sharedInstance().createLocalAccount("",true);
                            // The retry runs with the flag still true. If it succeeds it reaches
                            // 399 and then 426; if it fails, 409 sees the flag set, goes to 460,
                            // and the failure arrives at 443, which clears the flag.
                            localThis.createOAuthSessionWithExternalProvider(externalProvider, externalToken, new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    super.onSuccess(object);

                                    // Cleared before the result is handled, so a later login can
                                    // use the fallback again.
                                    isExternalProviderRecursing = false;

                                    Session result_session = null;

                                    if (object != null) {
                                        result_session = (Session) object;
                                    }

                                    if (result_session != null) {
                                        session = result_session;
                                        isLoggedIn = true;
                                        saveLocalSession();
                                        if (callback != null) callback.onSuccess(result_session);
                                        AppHelper.sendBroadcast(localThis.context, "com.velnovex.data.reachability.NOTIF_SESSION_LOGIN", "createOAuthSessionWithExternalProvider");
                                    }
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    super.onFailure(exception);
                                    isExternalProviderRecursing = false;
                                    if (callback != null) callback.onFailure(exception);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            super.onFailure(exception);
                            // Account creation failed, so the flag is cleared and no retry
                            // happens.
                            isExternalProviderRecursing = false;
                            if (callback != null) callback.onFailure(exception);
                        }
                    });
                } else {
                    super.onFailure(exception);
                    if (callback != null) callback.onFailure(exception);
                }
            }
        });
    }
}
