package com.velnovex.data.managers;

import com.velnovex.data.models.BspMetaData;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.ServiceAgentProgressCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

public class BspManager {

    private velnovexServiceAgent isagt;
    private static BspManager instance;

    private BspManager(){
        isagt = velnovexServiceAgent.sharedInstance();
    }

    /**
     * Lazy singleton; synchronized so that concurrent first calls still create a single instance.
     */
    public synchronized static BspManager sharedInstance() {
        if (instance == null) {
            instance = new BspManager();
        }
        return instance;
    }

    public void getGatewayBspMetaDataFromServer(ServiceAgentCallback callback) {
        isagt.getBspMetadataFromServer(callback);
    }

    /**
     * A null meta never reaches the server; the failure goes straight to progressCallback instead,
     * so that callback must be non-null here.
     */
    public void downloadBspFileFromServer(BspMetaData meta, ServiceAgentProgressCallback progressCallback){
        if(meta != null) {
            isagt.getBspFileFromServer(meta, progressCallback);
        }else{
            progressCallback.onFailure(new Exception("no metadata found"));
        }
    }
}
