/*
 * Stand-in for Google Mobile Ads' AdListener (not served by the registries here; ad services are
 * not rebuilt): empty callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
}
