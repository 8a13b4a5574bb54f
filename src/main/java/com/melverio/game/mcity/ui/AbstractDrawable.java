/*
 * Base for items drawn onto an Android Canvas, holding a position, a size, an x/y scale and an
 * anchor offset. Subclasses implement drawing and decide how these values are applied.
 */
package com.melverio.game.mcity.ui;

import android.graphics.Canvas;

public abstract class AbstractDrawable {
    
    protected float _x = 0;
    protected float _y = 0;
    
    protected float offsetx = 0;
    protected float offsety = 0;
    
    protected float width = 0;
    protected float height = 0;
    
    protected float _scalex = 1;
    protected float _scaley = 1;
    
    public void setScale(float scalex, float scaley){
        _scalex = scalex;
        _scaley = scaley;
    }
    
    /**
     * The offset is computed from the current width and height, so call this after setting the
     * size. For example, width 100 with percentx 0.5 gives offsetx 50. Later size changes do not
     * update the offset.
     */
    public void aline(float percentx, float percenty){
        offsetx = width * percentx;
        offsety = height * percenty;
    }
    
    public void setOffset(float ox, float oy){
        offsetx = ox;
        offsety = oy;
    }
    
    public float getX() {
        return _x;
    }

    public void setX(float left) {
    	_x = left;
    }

    public float getY() {
        return _y;
    }

    public void setY(float top) {
    	_y = top;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
    
    public void setPosition(float x, float y){
        _x = x;
        _y = y;
    }
    
    abstract public void drawing(Canvas c);

}
