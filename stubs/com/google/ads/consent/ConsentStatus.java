/*
 * Stand-in for Google's Consent SDK, a service of the ad network that no registry here serves:
 * only the members that the app calls.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
