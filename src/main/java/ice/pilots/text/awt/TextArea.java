/*
 * Shows text read-only in an AWT text area, passing the VisualComponent text and font calls
 * straight to the inherited AWT setters and getters.
 */
package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

import java.awt.Font;

public class TextArea extends java.awt.TextArea implements VisualComponent {

  public void setTheText(String theText) {
    setText(theText);
  }

  public void setTheFont(Font theFont) {
    setFont(theFont);
  }

  public Font getTheFont() {
    return getFont();
  }

  public TextArea() {
    setEditable(false);
  }
}
