// Stand-in for the Crashlytics kit (crash reporting is a service that can't be had): a plain no-op kit.
package com.crashlytics.android;

public class Crashlytics {
}
