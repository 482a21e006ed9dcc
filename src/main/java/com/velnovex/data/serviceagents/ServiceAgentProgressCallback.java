/*
 * Adds an empty progress hook, which takes a count and a target, to the request callback.
 */
package com.velnovex.data.serviceagents;

public abstract class ServiceAgentProgressCallback
    extends ServiceAgentCallback
{
    public void onProgress(int count, String target)
    {

    }

}
