/*
 * Lists the account, network and sharing operations as asynchronous calls that report only through
 * the given ServiceAgentCallback. velnovexServiceAgent implements each one as a REST request that
 * returns at once; the callback later receives either the result or the failure.
 */
package com.velnovex.data.serviceagents;

import android.net.Uri;

import com.velnovex.data.models.Account;

/** Account, network and sharing calls AccountManager makes. */
public interface IServiceAccount {
    void getAccountByUID(String uid, ServiceAgentCallback callback);

    void getCurrentAccount(ServiceAgentCallback callback);

    void createAccount(Account account, ServiceAgentCallback callback);

    void deleteAccountByUID(String uid, String password, String url, ServiceAgentCallback callback);

    void checkIfAcountExists(String emailAddress, ServiceAgentCallback callback);

    void deleteMobileDevice(String uid, ServiceAgentCallback callback);

    void addNetwork(String networkName, String description, ServiceAgentCallback callback);

    void renameNetwork(String networkUidEx, String networkName, String id, ServiceAgentCallback callback);

    void deleteNetwork(String networkUidEx, ServiceAgentCallback callback);

    /**
     * In velnovexServiceAgent, rpLevel is sent as "privilegeType" and shareType as "shareType",
     * and a null photoUrl is left out of the body.
     */
    void inviteUser(String email, String networkName, String userName, Uri photoUrl, int rpLevel, int shareType, ServiceAgentCallback callback);

    void acceptInvitation(String uid, String accountId, String accountName, ServiceAgentCallback callback);

    void getReceivedInvitations(ServiceAgentCallback callback);

    void getSharedConfigurations(ServiceAgentCallback callback);

    void getUnAcceptedSharedConfigurations(ServiceAgentCallback callback);

    void deleteSharedConfigurations(int type, String uid, ServiceAgentCallback callback);

    /**
     * In velnovexServiceAgent, uid names the share (networks/{uid}) whose privilege level becomes
     * rpLevel.
     */
    void changePermission(String uid, int rpLevel, ServiceAgentCallback callback);

    void renameUser(String sharedUserId, String userName, ServiceAgentCallback callback);
}
