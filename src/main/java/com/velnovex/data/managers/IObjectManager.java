/*
 * Contract for issuing object IDs, switching management of ManagedObject instances on or off, and
 * reporting their changes.
 */
package com.velnovex.data.managers;

import com.velnovex.data.models.ManagedObject;

public interface IObjectManager {

    String newObjectID();

    void enableManagement(ManagedObject managedObject);

    void disableManagement(ManagedObject managedObject);

    boolean isManagementEnabled();

    void notifyObjectChange(ManagedObject obj);
}
