/*
 * Describes one queued job: its type codes, progress flags, error details, timestamps and the
 * model it carries. It also produces a JSON dump of all of these, which toString reuses.
 */
package com.velnovex.data.models;

import co.velnovex.logger.Log;

import java.util.Date;

import org.json.JSONObject;

public class ProcessingQueueObject {
    public int queueObjectType = 0;
    public int queueObjectOperationType = -1;
    /**
     * isProcessing and isProcessed are the flags ProcessingQueue.pendingObjects checks; an entry
     * is pending only while both are false.
     */
    public boolean isProcessing = false;
    public boolean isProcessed = false;
    public boolean isSuccess = false;
    public int errorCode = 0;
    public String errorMessage = null;
    public Date queueDate = null;
    public Date processDate = null;
    public String dataObjectType = null;
    public JSONModel dataObject = null;

    public JSONObject jsonRepresentation() {
        JSONObject json = new JSONObject();
        try {
            json.put("queueObjectType", this.queueObjectType);
            json.put("queueObjectOperationType", this.queueObjectOperationType);
            json.put("isProcessing", this.isProcessing);
            json.put("isProcessed", this.isProcessed);
            json.put("isSuccess", this.isSuccess);
            json.put("errorCode", this.errorCode);
            json.put("errorMessage", this.errorMessage);
            json.put("queueDate", this.queueDate);
            json.put("processDate", this.processDate);
            json.put("dataObjectType", this.dataObjectType);
            // With no dataObject this throws a NullPointerException, which is caught below, so the
            // returned JSON still holds every key written before this line.
            json.put("dataObject", this.dataObject.jsonRepresentation());
        } catch (Exception e) {
            Log.e("ProcessingQueueObject", "Unable to create JSON representation; exception=" + e);
        }
        return json;
    }

    @Override
    public String toString() {
        JSONObject json = this.jsonRepresentation();
        return json.toString();
    }

}
