/*
 * Stand-in for the streaming host's player SDK (not served by any registry): base of the SDK's
 * JNI-backed objects, declared only so that the tree's NativeSdkPlayer compiles.
 */
package com.spotify.jni;

public abstract class NativeObject {
    public abstract void destroy();
}
