/*
 * Holds a mutable pair of double coordinates, both starting at zero.
 */
package com.dralafen.rcforb.client.objects;

public class Point {
	public double x, y;
}
