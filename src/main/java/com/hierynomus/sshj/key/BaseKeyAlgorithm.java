/*
 * Implements KeyAlgorithm over a named Signature factory given to the constructor, so each
 * newSignature call returns whatever that factory's create produces.
 */
package com.hierynomus.sshj.key;

import net.schmizz.sshj.common.Factory;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.signature.Signature;

public class BaseKeyAlgorithm implements KeyAlgorithm {
    private final Factory.Named<Signature> signature;

    public BaseKeyAlgorithm(String name, Factory.Named<Signature> signature, KeyType keyType) {
        this.signature = signature;
    }

    @Override
    public Signature newSignature() {
        return this.signature.create();
    }
}
