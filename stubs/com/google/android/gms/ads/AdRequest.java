/*
 * Stand-in for the ad service's AdRequest, which no registry here serves: a plain request object
 * with only the members this app calls. It asks nothing of any server.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
