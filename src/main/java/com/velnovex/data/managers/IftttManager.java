package com.velnovex.data.managers;

import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

/**
 * Pass-through to the shared velnovexServiceAgent. Results and errors arrive only through the
 * supplied callback. The singleton is created lazily under the class lock, so concurrent first
 * calls get the same instance.
 */
public class IftttManager {
    private static IftttManager instance;
    private velnovexServiceAgent serviceAgent;

    private IftttManager() {
        serviceAgent = velnovexServiceAgent.sharedInstance();
    }

    public synchronized static IftttManager sharedInstance() {
        if (instance == null) {
            instance = new IftttManager();
        }
        return instance;
    }

    public void getIftttCategories(ServiceAgentCallback callback) {
        serviceAgent.getIftttCategories(callback);
    }

    public void getIftttServices(String categoryId, ServiceAgentCallback callback) {
        serviceAgent.getIftttServices(categoryId, callback);
    }

    public void getIftttApplets(String serviceId, ServiceAgentCallback callback) {
        serviceAgent.getIftttApplets(serviceId, callback);
    }

    public void enableIftttApplets(String appletId, ServiceAgentCallback callback) {
        serviceAgent.enableIftttApplet(appletId, callback);
    }

    public void disableIftttApplets(String appletId, ServiceAgentCallback callback) {
        serviceAgent.disableIftttApplet(appletId, callback);
    }
}
