/*
 * Declares an empty abstract class with one type parameter and no fields or methods.
 */
package com.wellatix.android.guide.map;

public abstract class BalloonItemizedOverlay<Item>
{
}
