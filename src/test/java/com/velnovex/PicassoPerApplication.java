/*
 * Replaces Picasso's setSingletonInstance under Robolectric so that each test's Application can
 * install its own Picasso instead of meeting the one an earlier test left.
 */
package com.velnovex;

import com.squareup.picasso.Picasso;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a phone the Application is created once per process; Robolectric creates one per test in the
 * same class loader, where Picasso's process-wide singleton would refuse the second. This shadow
 * (robolectric.properties) lets each Application set its own.
 */
@Implements(Picasso.class)
public class PicassoPerApplication {

    @Implementation
    protected static void setSingletonInstance(Picasso picasso) {
        // Writes Picasso's static field by reflection instead of running the real method, so a
        // later call replaces the earlier instance rather than being refused.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", picasso);
    }
}
