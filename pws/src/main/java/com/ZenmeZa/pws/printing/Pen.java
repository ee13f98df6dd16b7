package com.ZenmeZa.pws.printing;

import com.ZenmeZa.pws.fom.XFDLColor;

/**
 * This class is used to represent a graphics style used for drawing.  It is
 * used for specifing a style for <b>drawing</b> lines.
 */
public class Pen {
    /**
     * A pen with no color
     */
    public static Pen NULL = new Pen(null);
    
    /**
     * A white pen
     */
    public static Pen WHITE = new Pen(XFDLColor.WHITE);
    
    /**
     * A black pen
     */
    public static Pen BLACK = new Pen(XFDLColor.BLACK);
    
    /**
     * A red pen
     */
    public static Pen RED = new Pen(XFDLColor.RED);
    
    /**
     * A grey brush
     */
    public static Brush GREY = new Brush(XFDLColor.GREY);
    
    /**
     * Solid pen style type
     */
    public static final int PS_SOLID = 0;
    
    /**
     * The color of the pen
     */
    private XFDLColor color;
    
    /**
     * The style of this pen. One of PS_SOLID.
     */
    private int style;
    
    /**
     * The width of the pen stroke
     */
    private int width;
    
    /**
     * Creates a new solid pen with the given color
     * @param color the color
     */
    public Pen(XFDLColor color) {
        this.color = color;
        this.width = 1;
    }
    
    /**
     * Creates a new pen with the given style, with, and color
     * @param style The fill style of the pen, one of PS_SOLID
     * @param width The width of the pen stroke
     * @param color The color of the pen fill
     */
    public Pen(int style, int width, XFDLColor color) {
        this.style = style;
        this.width = width;
        this.color = color;
    }
    
    public XFDLColor getColor() {
        return color;
    }
    
    public int getWidth() {
        return width;
    }
    
    /**
     * Gets the solid style of the pen
     * @return One of PS_SOLID
     */
    public int getStyle() {
        return style;
    }
}
