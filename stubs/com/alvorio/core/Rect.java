/*
 * Stand-in for the vendor image library's Rect (com.alvorio.core): x, y, width and height in
 * pixels.
 */
package com.alvorio.core;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
