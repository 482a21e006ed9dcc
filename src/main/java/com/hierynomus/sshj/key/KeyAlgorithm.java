/*
 * Declares the key algorithm contract: a single method that supplies a Signature.
 */
package com.hierynomus.sshj.key;

import net.schmizz.sshj.signature.Signature;

public interface KeyAlgorithm {
    Signature newSignature();
}
