/*
 * Mutable double pair; StaticMapView takes it as its start centre.
 */
package com.zenvevia.amp.lib.map;

public class MyPoint {

	public double x;
	public double y;

	public MyPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
