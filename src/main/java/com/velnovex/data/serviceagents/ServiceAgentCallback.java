/*
 * Base request callback whose success and failure hooks do nothing unless a subclass overrides
 * them.
 */
package com.velnovex.data.serviceagents;

public class ServiceAgentCallback
{
    public void onSuccess(Object result)
    {

    }

    public void onFailure(Exception ex)
    {

    }
}
