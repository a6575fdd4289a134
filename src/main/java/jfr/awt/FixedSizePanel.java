package jfr.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
A panel with fixed size (or partially fixed size) and with
an optional border.
*/
public class FixedSizePanel extends Panel {
  /**
   * Either dimension may be -1, which means the base class value is used for that dimension only.
   */
  int width;
  int height;
  /**
   * When false, getPreferredSize ignores width and height and returns the base class value.
   */
  boolean fixed_preferred_size;
  int inset_h;
  int inset_v;
  int border_width;

  /**
  Creates panel with fixed minimum size; the preferred size is
  not fixed.
  <p>
  Horizontal and vertical insets are set to 4 and 2 pixels, resp.
  A one pixel wide border is set.

  @param in_width the panel width; -1 value means that width is
   taken from base class.
  @param in_height the panel heigth; -1 value means that height is
   taken from base class.
  */
  public FixedSizePanel(int in_width,int in_height) {
    width=in_width;
    height=in_height;
    fixed_preferred_size=false;
    inset_h=4;
    inset_v=2;
    border_width=1;
  }

  /**
  Creates panel with fixed size.

  @param in_width the panel width; -1 value means that width is
   taken from base class.
  @param in_height the panel heigth; -1 value means that height is
   taken from base class.
  */
  public FixedSizePanel(int in_width,int in_height,
                 boolean in_fixed_preferred_size,
                 int in_inset_h,int in_inset_v,
                 int in_border_width) {
    width=in_width;
    height=in_height;
    fixed_preferred_size=in_fixed_preferred_size;
    inset_h=in_inset_h;
    inset_v=in_inset_v;
    border_width=in_border_width;
  }

  // Overrides Component
  public Dimension getMinimumSize() {
    int result_width=width;
    int result_height=height;
    if(width  == -1 ||
       height == -1) {
      // The base size is asked for only when a dimension is -1. For example, width 200 and height
      // -1 give 200 by the base height.
      Dimension normal=super.getMinimumSize();
      result_width=(width==-1)? normal.width: width;
      result_height=(height==-1)? normal.height: height;
    }
    return new Dimension(result_width,result_height);
  }
  
  // Overrides Component
  public Dimension getPreferredSize() {
    if(!fixed_preferred_size) return super.getPreferredSize();
    else {
      int result_width=width;
      int result_height=height;
      if(width  == -1 ||
        height == -1) {
      Dimension normal=super.getPreferredSize();
      result_width=(width==-1)? normal.width: width;
      result_height=(height==-1)? normal.height: height;
      }
      return new Dimension(result_width,result_height);
    }
  }

  // Overrides Component
  public void paint(Graphics g) {
    super.paint(g);
    if(border_width>0) {
      int x=0;
      int y=0;
      // drawRect covers w+1 by h+1 pixels, so subtracting one keeps the outer rectangle inside the
      // panel.
      int w=getSize().width-1;
      int h=getSize().height-1;
      // Draws border_width rectangles, one per pass, stepping the corner in by one pixel and the
      // size by two, so each edge is one pixel thicker.
      for(int i=0;i<border_width;i++) {
        g.drawRect(x++,y++,w,h);
        w-=2;
        h-=2;
      }
    }
  }

  // Overrides Container
  public Insets getInsets() {
    // The base insets are cloned so the additions below do not modify the object the base class
    // returned.
    Insets result=(Insets)super.getInsets().clone();
    result.top+=inset_v;
    result.bottom+=inset_v;
    result.left+=inset_h;
    result.right+=inset_h;
    return result;
  }
}
