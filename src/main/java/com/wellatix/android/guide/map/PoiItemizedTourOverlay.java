/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.wellatix.android.guide.map;

public class PoiItemizedTourOverlay
{
}
