/*
 * Each call reports asynchronously; velnovexServiceAgent keeps the resulting token itself, so
 * later requests are authorised without the caller passing credentials again.
 */
package com.velnovex.data.serviceagents;

/** Sign-in calls SessionManager makes. Successful sign-ins hand the callback a Session. */
public interface IServiceSession {
    void createOAuthSession(String username, String password, ServiceAgentCallback callback);

    void createOAuthSessionWithExternalProvider(String externalProvider, String externalToken, ServiceAgentCallback callback);

    void reestablishOAuthSession(ServiceAgentCallback callback);

    void closeOAuthSession(ServiceAgentCallback callback);

    void resetPassword(String emailAddress, ServiceAgentCallback callback);
}
