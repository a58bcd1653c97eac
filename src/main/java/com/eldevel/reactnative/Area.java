/*
 * Holds a width and height as primitive doubles; EldevelModule.getArea builds one for each named
 * region of a crop request.
 */
package com.eldevel.reactnative;

class Area {
    protected double width;
    protected double height;

    /**
     * Null arguments throw NullPointerException on unboxing.
     */
    public Area(Double width, Double height) {
        this.width = width.doubleValue();
        this.height = height.doubleValue();
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width.doubleValue();
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height.doubleValue();
    }
}
