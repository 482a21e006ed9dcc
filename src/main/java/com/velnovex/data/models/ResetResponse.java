/*
 * Serializable result of a reset, carrying whether it succeeded and the devices that failed.
 */
package com.velnovex.data.models;

import java.io.Serializable;
import java.util.List;

public class ResetResponse implements Serializable {
    public List<Device> failedBulbs;
    public boolean success;

    public ResetResponse(List<Device> failedBulbs, boolean success) {
        this.failedBulbs = failedBulbs;
        this.success = success;
    }
}
