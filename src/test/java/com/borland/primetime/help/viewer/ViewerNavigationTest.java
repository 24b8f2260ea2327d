/*
 * Sends the shared viewer to pages by file name, by dotted name, by URL id with an anchor, through
 * history and through the contents tree, and checks where the browser ends up. Reference pages are
 * read from ref.jar and show as jar:file: URLs, while Guide pages show as plain file: URLs. Each
 * check waits through waitFor until the location ends as expected.
 */
package com.borland.primetime.help.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewerNavigationTest
{
  @BeforeClass
  public static void open() throws Exception
  {
    HelpBase.open();
  }

  private String jarPage(String page)
  {
    // For example, "String.html" gives jar:file:<base>ref.jar!/ref/String.html.
    return "jar:file:" + HelpBase.base + "ref.jar!/ref/" + page;
  }

  @Test
  public void archivePageByClassNameOrFileName()
  {
    // The dotted form resolves to ref/String.html in the jar, and a bare file name with an anchor
    // is found as well.
    HelpBase.viewer.navigateTo("ref.String.html");
    assertEquals(jarPage("String.html"), waitFor("String.html"));
    HelpBase.viewer.navigateTo("guide/layout.html");
    // Visiting a guide page in between makes the next wait see a fresh String.html location rather
    // than the one already showing.
    waitFor("layout.html");
    HelpBase.viewer.navigateTo("String.html#length");
    assertEquals(jarPage("String.html#length"), waitFor("String.html#length"));
  }

  @Test
  public void pageByUrlIdAndAnchor()
  {
    // Ids follow HelpBase's page numbering: 2 is the String page and 0 is the introduction.
    HelpBase.viewer.navigateTo(2, "length");
    assertEquals(jarPage("String.html#length"), waitFor("String.html#length"));
    HelpBase.viewer.navigateTo(0, "more");
    assertEquals("file:" + HelpBase.base + "guide/intro.html#more", waitFor("intro.html#more"));
  }

  @Test
  public void urlIdMissingFromTheUrlListOpensNothing()
  {
    final List<String> shown = new ArrayList<String>();
    // A stub browser records the requested URLs instead of loading them. The real browser is
    // restored in finally so that later tests keep it.
    HelpBase.viewer.setBrowser(new HtmlBrowser(new JPanel(), null)
    {
      public void showDocument(String url)
      {
        shown.add(url);
      }
    });
    try
    {
      HelpBase.viewer.navigateTo(0, "");
      HelpBase.viewer.navigateTo(9, "");
    }
    finally
    {
      HelpBase.viewer.setBrowser(HelpBase.browser);
    }
    // Id 0 exists in the URL list and id 9 does not, so only one URL reaches the browser.
    assertEquals(1, shown.size());
  }

  @Test
  public void linkInArchivePageOpensPageOfLooseBook()
  {
    HelpBase.viewer.navigateTo("ref/String.html");
    waitFor("String.html");
    // what a click on <a href="../guide/layout.html#top"> in ref.jar's page renders
    HelpBase.browser.getPilot().getPilotContext().renderContent("jar:file:" + HelpBase.base + "ref.jar!/guide/layout.html#top", null, "_self");
    assertEquals("file:" + HelpBase.base + "guide/layout.html#top", waitFor("layout.html#top"));
  }

  @Test
  public void backAndForward() throws Exception
  {
    HelpBase.viewer.navigateTo("guide/layout.html");
    waitFor("layout.html");
    HelpBase.viewer.navigateTo(0, "");
    waitFor("intro.html");
    HelpBase.viewer.goBack();
    // waitFor returns the location even on timeout, so endsWith turns a wait that gave up into a
    // failure.
    assertTrue(waitFor("layout.html").endsWith("layout.html"));
    HelpBase.viewer.goForward();
    assertTrue(waitFor("intro.html").endsWith("intro.html"));
  }

  @Test
  public void helpFileExistsOnlyWhereTheUrlListPutsIt()
  {
    // With no jar given, the ref page resolves to its jar URL and the guide page to its loose
    // file. A missing page gives null, and so does a named jar entry that is absent.
    assertEquals(jarPage("String.html"), HtmlBrowser.validateJar(HelpBase.base, null, null, "ref/String.html"));
    assertTrue(HtmlBrowser.validateJar(HelpBase.base, null, null, "guide/intro.html").endsWith("guide/intro.html"));
    assertNull(HtmlBrowser.validateJar(HelpBase.base, null, null, "ref/Missing.html"));
    assertNull(HtmlBrowser.validateJar(HelpBase.base, "ref.jar", "ref/Missing.html", null));
  }

  @Test
  public void contentsTreeListsBooksAndOpensTopics() throws Exception
  {
    TocPanel panel = new TocPanel(HelpBase.viewer);
    panel.initialize();
    TreeNode root = (TreeNode)panel.tocTree.getModel().getRoot();
    assertEquals("[Guide, Reference]", children(root).toString());
    TreeNode guide = root.getChildAt(0);
    assertEquals("[Getting started, Layout managers]", children(guide).toString());
    assertEquals("[More things]", children(guide.getChildAt(0)).toString());
    // The Reference book has no file list in the books file, yet the tree still gives it children.
    assertFalse(root.getChildAt(1).isLeaf());

    panel.tocTree.expandRow(0);
    panel.tocTree.expandRow(1);
    // After both rows expand, row 2 is the "More things" entry under "Getting started", and
    // selecting it opens that anchor.
    panel.tocTree.setSelectionRow(2);
    assertEquals("file:" + HelpBase.base + "guide/intro.html#more", waitFor("intro.html#more"));
  }

  private static List<String> children(TreeNode node)
  {
    List<String> names = new ArrayList<String>();
    node.isLeaf(); // loads the children
    for (int i = 0; i < node.getChildCount(); i++)
      names.add(node.getChildAt(i).toString().trim());
    return names;
  }

  private static String waitFor(String end)
  {
    return HelpBase.waitForLocation(HelpBase.browser, end);
  }
}
