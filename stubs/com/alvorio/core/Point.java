/*
 * Stand-in for the vendor image library's Point (com.alvorio.core): a position in pixels.
 */
package com.alvorio.core;

public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
