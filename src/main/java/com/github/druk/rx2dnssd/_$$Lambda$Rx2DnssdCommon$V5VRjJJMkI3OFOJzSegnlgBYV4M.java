/*
 * Stores the given Rx2DnssdCommon in a public final field set once in the constructor, and is
 * declared as an RxJava FlowableTransformer.
 */
package com.github.druk.rx2dnssd;

import io.reactivex.FlowableTransformer;

public final class _$$Lambda$Rx2DnssdCommon$V5VRjJJMkI3OFOJzSegnlgBYV4M implements FlowableTransformer {
   public final Rx2DnssdCommon f$0;

   public _$$Lambda$Rx2DnssdCommon$V5VRjJJMkI3OFOJzSegnlgBYV4M(Rx2DnssdCommon common) {
      this.f$0 = common;
   }
}
