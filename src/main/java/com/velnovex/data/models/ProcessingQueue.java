/*
 * Keeps a list of queue entries and guards it by synchronizing on the list itself. The read
 * methods hand out copies, so callers can iterate without holding the lock while others add or
 * remove.
 */
package com.velnovex.data.models;

import java.util.ArrayList;

public class ProcessingQueue {

    private ArrayList<ProcessingQueueObject> data = new ArrayList<ProcessingQueueObject>();


    public ArrayList<ProcessingQueueObject> allObjects() {
        if (data == null) {
            return null;
        }

        ArrayList<ProcessingQueueObject> returnObjects = new ArrayList<ProcessingQueueObject>();
        synchronized (data) {
            returnObjects.addAll(data);
        }

        return returnObjects;
    }

    /**
     * An entry counts as pending only while it is neither processed nor currently processing.
     */
    public ArrayList<ProcessingQueueObject> pendingObjects() {
        if (data == null) {
            return null;
        }

        ArrayList<ProcessingQueueObject> returnObjects = new ArrayList<ProcessingQueueObject>();

        synchronized (data) {
            for(ProcessingQueueObject object : data){
                if(!object.isProcessed && !object.isProcessing){
                    returnObjects.add(object);
                }
            }
        }

        return returnObjects;
    }

    public void addObject(ProcessingQueueObject object){
        // Recreates the list when it is null, whereas the read methods return null in that case.
        if(data == null){
            data = new ArrayList<ProcessingQueueObject>();
        }

        synchronized (data) {
            data.add(object);
        }
    }

    public void removeObject(ProcessingQueueObject object){

        if(data == null){
            return ;
        }

        synchronized (data){
            // ProcessingQueueObject does not override equals, so this removes the first entry that
            // is the same instance.
            data.remove(object);
        }
    }
}
