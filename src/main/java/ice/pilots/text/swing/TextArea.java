/*
 * Shows read-only text in a Swing text area inside a scroll pane, sending the VisualComponent text
 * and font calls to the inner area rather than the pane.
 */
package ice.pilots.text.swing;

import ice.pilots.text.VisualComponent;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextArea extends JScrollPane implements VisualComponent {
  private JTextArea textArea = new JTextArea();

  public void setTheText(String theText) {
    textArea.setText(theText);
  }

  public void setTheFont(Font theFont) {
    textArea.setFont(theFont);
  }

  public Font getTheFont() {
    return textArea.getFont();
  }

  public TextArea() {
    textArea.setEditable(false);
    // Without this the scroll pane has no view, and the inner area never appears.
    setViewportView(textArea);
  }

}
