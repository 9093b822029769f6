// Stand-in for Google Play services Analytics' Tracker: with no analytics service, it sends
// nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
