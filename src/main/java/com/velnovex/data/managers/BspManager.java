/*
 * Lazily creates one shared BspManager that forwards BSP metadata and file requests to the shared
 * velnovexServiceAgent, whose callbacks carry every result.
 */
package com.velnovex.data.managers;

import com.velnovex.data.models.BspMetaData;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.ServiceAgentProgressCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

public class BspManager {

    private velnovexServiceAgent serviceAgent;
    private static BspManager instance;

    private BspManager(){
        serviceAgent = velnovexServiceAgent.sharedInstance();
    }

    public synchronized static BspManager sharedInstance() {
        if (instance == null) {
            instance = new BspManager();
        }
        return instance;
    }

    public void getGatewayBspMetaDataFromServer(ServiceAgentCallback callback) {
        serviceAgent.getBspMetadataFromServer(callback);
    }

    /**
     * A null meta skips the network call and fails progressCallback at once, so progressCallback
     * is dereferenced on that path and must not be null there.
     */
    public void downloadBspFileFromServer(BspMetaData meta, ServiceAgentProgressCallback progressCallback){
        if(meta != null) {
            serviceAgent.getBspFileFromServer(meta, progressCallback);
        }else{
            progressCallback.onFailure(new Exception("no metadata found"));
        }
    }
}
