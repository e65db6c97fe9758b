/*
 * Empty class with a protected constructor, so it can be created only by subclasses or by code in
 * the same package.
 */
package com.talvetra.dailyaha.views;

public class PrefHelper {

    protected PrefHelper() {

    }
}
