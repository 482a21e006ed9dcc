/*
 * Wraps one Rx2DnssdCommon reference, fixed at construction in a public final field, in a type
 * declared as an RxJava FlowableTransformer.
 */
package com.github.druk.rx2dnssd;

import io.reactivex.FlowableTransformer;

public final class _$$Lambda$Rx2DnssdCommon$hU_boT8zuM7c5A54pDqoS_xSCzY implements FlowableTransformer {
   public final Rx2DnssdCommon f$0;

   public _$$Lambda$Rx2DnssdCommon$hU_boT8zuM7c5A54pDqoS_xSCzY(Rx2DnssdCommon common) {
      this.f$0 = common;
   }
}
