/*
 * Drives a SearchPanel over the shared help base by setting its text field and calling its key
 * handlers directly with built key events. It then reads the keyword list, the topic list or the
 * browser's location. A key release makes the panel select a keyword for the typed text, and Enter
 * runs the query. Each test gets a fresh panel, while the base, viewer and browser are shared.
 */
package com.borland.primetime.help.viewer;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries typed in the search tab: "+" asks for pages holding all words, "," or a space for pages
 * holding any of them. Pages: Introduction (swing, frames, menus), Layout (swing, frames),
 * Class String (string, length).
 */
public class SearchQueryTest
{
  private SearchPanel panel;
  private JTextField field;

  @BeforeClass
  public static void open() throws Exception
  {
    HelpBase.open();
  }

  @Before
  public void createPanel()
  {
    panel = new SearchPanel(HelpBase.viewer);
    panel.initialize();
    field = findField(panel);
  }

  /**
   * Types the query; Enter takes the word the list has located for its last term.
   */
  private void search(String query)
  {
    field.setText(query);
    panel.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
    panel.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
  }

  private List<Object> topics()
  {
    List<Object> names = new ArrayList<Object>();
    ListModel model = panel.topicList.getModel();
    for (int i = 0; i < model.getSize(); i++)
      names.add(model.getElementAt(i));
    return names;
  }

  @Test
  public void typedPrefixLocatesWord()
  {
    field.setText("fra");
    panel.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
    assertEquals("frames", panel.getKeywordList().getSelectedValue());
    // The down arrow moves the selection to the next entry, which here is "holds", a word from the
    // String page.
    panel.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
    assertEquals("holds", panel.getKeywordList().getSelectedValue());
  }

  @Test
  public void plusFindsPagesWithAllWords()
  {
    search("menus + swing");
    // Only the Introduction holds both words; a single match is opened in the browser rather than
    // listed.
    assertEquals("file:" + HelpBase.base + "guide/intro.html", HelpBase.waitForLocation(HelpBase.browser, "intro.html"));
    search("swing + frames");
    // Two pages hold both words, so they are listed, alphabetically by title as in each list these
    // tests expect.
    assertEquals("[Introduction, Layout]", topics().toString());
  }

  @Test
  public void commaOrSpaceFindsPagesWithAnyWord()
  {
    search("menus, length");
    assertEquals("[Class String, Introduction]", topics().toString());
    search("layout length");
    assertEquals("[Class String, Layout]", topics().toString());
  }

  @Test
  public void wordAfterTheLastKeywordAddsNoPages()
  {
    search("menus, length");
    // "zebra" sorts after every indexed word and matches nothing, so only the swing pages remain.
    // The earlier search's pages are not kept.
    search("zebra, swing");
    assertEquals("[Introduction, Layout]", topics().toString());
  }

  @Test
  public void singleWordWithOnePageOpensIt()
  {
    search("characters");
    // substring(9) drops the 9 characters of "jar:file:", leaving the base path and the entry
    // inside ref.jar.
    assertEquals(HelpBase.base + "ref.jar!/ref/String.html", HelpBase.waitForLocation(HelpBase.browser, "String.html").substring(9));
  }

  private static JTextField findField(Container c)
  {
    // Depth-first search that returns the first text field found, or null if there is none.
    for (Component child : c.getComponents())
    {
      if (child instanceof JTextField)
        return (JTextField)child;
      if (child instanceof Container && findField((Container)child) != null)
        return findField((Container)child);
    }
    return null;
  }
}
