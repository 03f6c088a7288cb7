/*
 * Declares an empty class with no fields or methods.
 */
package com.renbetro.android.data;

public class ProviderSingleParam {
}
