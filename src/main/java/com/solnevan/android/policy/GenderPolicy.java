/*
 * Declares a public class with no fields or methods.
 */
package com.solnevan.android.policy;

public class GenderPolicy {
}
