/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served): only
 * the scope that InstanceID.getToken is asked for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
