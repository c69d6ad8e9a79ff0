/*
 * Stand-in for the Google Play licensing client (LVL): the strict policy, which allows only a
 * licensed answer from the store. Here no store answers, so it never allows.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
