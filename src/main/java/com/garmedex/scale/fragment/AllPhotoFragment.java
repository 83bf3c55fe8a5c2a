/*
 * Declares an empty fragment class with no fields or methods.
 */
package com.garmedex.scale.fragment;

public class AllPhotoFragment {}
