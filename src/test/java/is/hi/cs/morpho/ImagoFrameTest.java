/*
 * Exercises the workbench frame end to end from the test thread: each test points user.home at a
 * fresh folder, builds the frame on the event thread, then acts only through event-thread calls,
 * menu clicks and the shared channel. Actions that open modal dialogs are clicked from a second
 * thread, because that click stays blocked until the dialog closes, while the test thread polls
 * for the showing dialog and answers it. Results are read back from the pane's text and character
 * colours, the files in the home folder and the channel's state.
 */
package is.hi.cs.morpho;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

// Drives the workbench through its menus and pane, each test in a fresh home

public 
class ImagoFrameTest
  {
  /**
   * start sets user.home to this folder, so the default file is made here and is removed with the
   * folder after the test.
   */
  @Rule
  public TemporaryFolder 
    home = new TemporaryFolder();

  // A dialog that nothing answers would block the event thread for good
  @Rule
  public Timeout
    timeout = Timeout.seconds(60);

  /**
   * Given to the frame, and to the machine in the execute test; canWrite tells whether the frame
   * has sent text or closed the channel.
   */
  Channel
    channel = new Channel();

  ImagoFrame
    frame;

  /**
   * Found in the frame's component tree by start; every read or edit of it goes through edt.
   */
  JTextPane
    pane;

  File
    defaultFile;

  /**
   * Makes the frame as Workbench does, on the event thread, in the fresh home with the given
   * default file, or none.
   */
  void start(String text) throws Exception
    {
    // Set before the frame is built, so the frame's default file is looked for in the fresh folder
    // rather than in the real home.
    System.setProperty("user.home",home.getRoot().getPath());
    defaultFile = new File(home.getRoot(),"workbench.wmorpho");
    // With null no file is written, so the frame must make it from the bundled text.
    if (text != null) Files.writeString(defaultFile.toPath(),text);
    edt(() -> {frame = new ImagoFrame(channel); frame.invalidateHighlighting(); return(null);});
    pane = (JTextPane) find(frame,c -> c instanceof JTextPane);
    // An empty task runs only after everything queued before it, so work queued by the constructor
    // or invalidateHighlighting has finished when start returns.
    edt(() -> null);
    }

  static <T> T edt(Callable<T> c)
    {
    // The FutureTask keeps any failure of c, and get rethrows it wrapped; every exception then
    // becomes an AssertionError, so callers need not declare it.
    FutureTask<T> f = new FutureTask<>(c);
    try {EventQueue.invokeAndWait(f); return(f.get());}
    catch (Exception e) {throw new AssertionError(e);}
    }

  /**
   * Waits until c gives something other than null on the event thread.
   */
  static <T> T until(Callable<T> c) throws Exception
    {
    // Polls every 20 ms for at most 20 seconds (20_000_000_000 ns), well inside the 60-second
    // rule; nanoTime is used because it never jumps back.
    for (long end = System.nanoTime()+20_000_000_000L; System.nanoTime() < end; Thread.sleep(20))
      {
      T t = edt(c);
      if (t != null) return(t);
      }
    throw new AssertionError("timed out");
    }

  /**
   * Depth first: c itself is tested before its children, and the first match is returned, or null
   * when nothing matches.
   */
  static Component find(Component c, Predicate<Component> p)
    {
    if (p.test(c)) return(c);
    if (c instanceof Container) for (Component k : ((Container) c).getComponents())
      {
      Component f = find(k,p);
      if (f != null) return(f);
      }
    return(null);
    }

  /**
   * Opens the menu, so its listener sets which items are enabled, and returns the item.
   */
  JMenuItem item(String menu, String item)
    {
    return(edt(() ->
      {
      JMenuBar bar = frame.getJMenuBar();
      for (int i = 0; i != bar.getMenuCount(); i++) if (bar.getMenu(i).getText().equals(menu))
        {
        JMenu m = bar.getMenu(i);
        // Selecting and then deselecting the menu fires its menu listeners as opening it would,
        // without showing the popup.
        m.setSelected(true);
        m.setSelected(false);
        // Labels are matched exactly; if the first menu of that name lacks the item, later menus
        // are still searched.
        for (int j = 0; j != m.getItemCount(); j++) if (m.getItem(j).getText().equals(item)) return(m.getItem(j));
        }
      throw new AssertionError(menu+" > "+item);
      }));
    }

  /**
   * Clicks the item as a user would (a disabled one does nothing), then lets the queued
   * highlighting run.
   */
  void click(String menu, String item)
    {
    JMenuItem i = item(menu,item);
    edt(() -> {i.doClick(0); return(null);});
    // Lets work queued by the action, such as re-highlighting, finish before the caller checks
    // anything.
    edt(() -> null);
    }

  /**
   * Clicks an item that opens modal dialogs: chooses f in the file chooser when f is given, then
   * presses the button of the option pane when one is given, and returns that pane's message.
   */
  Object clickThrough(String menu, String item, File f, String button) throws Exception
    {
    // Clicked on its own thread, because invokeAndWait cannot return while the modal dialog the
    // action opened is showing.
    Thread t = new Thread(() -> click(menu,item));
    t.start();
    if (f != null)
      {
      // Approving the chooser closes it and lets the action go on with f.
      JFileChooser c = (JFileChooser) dialog(k -> k instanceof JFileChooser);
      edt(() -> {c.setSelectedFile(f); c.approveSelection(); return(null);});
      }
    Object message = button == null ? null : answer(button);
    // Waits until click, including its trailing flush, has returned, so later steps see the
    // action's whole effect.
    t.join();
    return(message);
    }

  static Component dialog(Predicate<Component> p) throws Exception
    {
    return(until(() ->
      {
      Component c = null;
      // Only showing dialogs are searched, and the first match wins; null tells until to keep
      // polling.
      for (Window w : Window.getWindows()) if (c == null && w instanceof JDialog && w.isShowing()) c = find(w,p);
      return(c);
      }));
    }

  /**
   * Clicks the button of the showing option pane and returns the pane's message.
   */
  static Object answer(String button) throws Exception
    {
    JOptionPane p = (JOptionPane) dialog(c -> c instanceof JOptionPane);
    // The button is matched by its exact label, such as "Cancel" or "Yes".
    JButton b = (JButton) find(p,c -> c instanceof JButton && button.equals(((JButton) c).getText()));
    edt(() -> {b.doClick(0); return(null);});
    return(p.getMessage());
    }

  void type(String s)
    {
    // Inserts at the caret or over the selection, as typing would; an empty string deletes the
    // selection.
    edt(() -> {pane.replaceSelection(s); return(null);});
    edt(() -> null);
    }

  void select(int start, int end)
    {
    edt(() -> {pane.select(start,end); return(null);});
    }

  String text()
    {
    return(edt(() -> pane.getText()));
    }

  void assertColour(SimpleAttributeSet style, int offset)
    {
    // Reads the foreground of the character element holding offset; both sides are null when no
    // colour is set.
    Color c = edt(() -> StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(offset).getAttributes()));
    assertEquals("at "+offset,StyleConstants.getForeground(style),c);
    }

  // -------------------- Start, Execute, Channel, Quit --------------------

  @Test
  public void startCreatesTheDefaultFileFromTheBundledText() throws Exception
    {
    start(null);
    String bundled = new String(getClass().getResourceAsStream("/workbench.wmorpho").readAllBytes());
    assertEquals(bundled,Files.readString(defaultFile.toPath()));
    assertEquals(bundled,text());
    }

  @Test
  public void executeSendsTheSelectionAndTheValueLandsAfterIt() throws Exception
    {
    // Neither Execute nor Alt+Enter sends anything while nothing is selected, so canWrite stays
    // true; the Alt+Enter action is looked up through the pane's input and action maps.
    start("1+2*3;\nx;\n");
    click("Edit","Execute");
    assertTrue("nothing selected, nothing sent",channel.canWrite());
    edt(() -> {pane.getActionMap().get(pane.getInputMap().get(KeyStroke.getKeyStroke("alt ENTER"))).actionPerformed(null); return(null);});
    assertTrue("nor by Alt+Enter",channel.canWrite());

    // A daemon, so a machine still waiting in read cannot keep the JVM alive.
    Thread machine = new Thread(() -> {try {new Machine(channel,frame).run();} catch (InterruptedException e) {}});
    machine.setDaemon(true);
    machine.start();
    select(0,6);
    click("Edit","Execute");
    // Machine evaluates "1+2*3;" as 1+(2*3) = 7; as the text does not end in a line break, it
    // writes "\n7", which lands right after the selection, giving "1+2*3;\n7\nx;\n".
    until(() -> pane.getText().equals("1+2*3;\n7\nx;\n") ? true : null);
    assertEquals("the value is selected","\n7",edt(() -> pane.getSelectedText()));
    // Ends the machine's read loop.
    channel.close();
    }

  @Test
  public void channelKeepsTheOrderWrittenAndEndsWhenClosed() throws Exception
    {
    assertTrue(channel.canWrite());
    channel.write("a");
    channel.write("b");
    assertFalse("unread text",channel.canWrite());
    assertEquals("a",channel.read());
    assertEquals("b",channel.read());
    assertTrue(channel.canWrite());
    channel.close();
    assertFalse(channel.canWrite());
    // Once closed and empty, read returns null at once instead of waiting.
    assertNull(channel.read());
    }

  @Test
  public void quitHidesTheWindowAndClosesTheChannel() throws Exception
    {
    start(null);
    edt(() -> {frame.setVisible(true); return(null);});
    click("File","Quit");
    assertFalse(frame.isVisible());
    assertFalse(channel.canWrite());
    assertNull(channel.read());
    }

  @Test
  public void unsavedChangesAreAskedAboutCancelKeepsYesSaves() throws Exception
    {
    start("a\n");
    edt(() -> {frame.setVisible(true); return(null);});
    type("b");

    // Cancel leaves the window showing and the channel open.
    assertEquals("Do you want to save the changes to the file?",clickThrough("File","Quit",null,"Cancel"));
    assertTrue(frame.isVisible());
    assertTrue(channel.canWrite());

    // "b" was typed at offset 0, so Yes writes "ba\n" and then quits.
    clickThrough("File","Quit",null,"Yes");
    assertEquals("ba\n",Files.readString(defaultFile.toPath()));
    assertFalse(frame.isVisible());
    assertFalse(channel.canWrite());
    }

  // -------------------- Undo and Redo --------------------

  @Test
  public void undoAndRedoStepThroughTheEditsOfTheNewDocument() throws Exception
    {
    start("x;\n");
    click("File","New");
    // One replaceSelection call, so a single Undo removes the whole word.
    type("while");
    click("Edit","Undo");
    assertEquals("",text());
    assertFalse("highlighting made no undo step",item("Edit","Undo").isEnabled());
    click("Edit","Redo");
    assertEquals("while",text());
    }

  // -------------------- Highlighting --------------------

  @Test
  public void highlightingColoursEachKindOfToken() throws Exception
    {
    // Mixes a keyword, a name, string and character literals with an escape, a string cut off by a
    // line break, numbers with an exponent, a trailing dot and an exponent without digits, a ";;;"
    // line comment and a span from "{;;;" to ";;;}" across a line break.
    String t = "while x \"ab\" 'a' '\\n' \"cut\n12.5e-3 12. 1.5e ;;; note while\n+ {;;; in\n ;;;} +";
    start(t);
    assertColour(frame.KEYWORD,t.indexOf("while")+4);
    assertColour(frame.blue,t.indexOf("x"));
    assertColour(frame.LITERAL,t.indexOf("\"ab\"")+3);
    assertColour(frame.LITERAL,t.indexOf("'a'")+2);
    assertColour(frame.LITERAL,t.indexOf("'\\n'")+3);
    assertColour(frame.ERROR,t.indexOf("\"cut")+3);
    assertColour(frame.black,t.indexOf("\"cut")+4);
    assertColour(frame.LITERAL,t.indexOf("12.5e-3")+6);
    // The dot of "12." is marked as an error, and the space after it is black again.
    assertColour(frame.ERROR,t.indexOf("12. ")+2);
    assertColour(frame.black,t.indexOf("12. ")+3);
    assertColour(frame.ERROR,t.indexOf("1.5e ")+3);
    assertColour(frame.COMMENT,t.lastIndexOf("while")+5);
    assertColour(frame.black,t.indexOf("+"));
    assertColour(frame.COMMENT,t.indexOf("{"));
    assertColour(frame.COMMENT,t.indexOf("in\n")+2);
    assertColour(frame.COMMENT,t.indexOf("}"));
    assertColour(frame.black,t.lastIndexOf("+"));
    }

  @Test
  public void typingACommentMarkerRecoloursTheRestOfTheLineAndDeletingItRestores() throws Exception
    {
    // Typing ";;;" at offset 2 turns the rest of the first line into comment; "y" on the next line
    // stays a name.
    start("x while a b c d e 1;\ny\n");
    select(2,2);
    type(";");
    type(";");
    type(";");
    String t = text();
    assertColour(frame.blue,0);
    assertColour(frame.COMMENT,t.indexOf("while"));
    assertColour(frame.COMMENT,t.indexOf("\n"));
    assertColour(frame.blue,t.indexOf("y"));
    select(t.indexOf("\n"),t.indexOf("\n"));
    type("z");
    assertColour(frame.COMMENT,t.indexOf("e 1"));
    assertColour(frame.COMMENT,t.indexOf("1"));

    // Deleting ";;;" gives "x while a b c d e 1;z\ny\n": offset 16 is the name "e", 18 the literal
    // "1", 19 the ";", 20 the "z" typed earlier and 22 the "y".
    select(2,5);
    type("");
    assertColour(frame.KEYWORD,2);
    assertColour(frame.blue,16);
    assertColour(frame.LITERAL,18);
    assertColour(frame.black,19);
    assertColour(frame.blue,20);
    assertColour(frame.blue,22);
    }

  // -------------------- New, Save, Open, Save As --------------------

  @Test
  public void newAsksToSaveThenEmptiesThePaneWithNoCurrentFile() throws Exception
    {
    start("a\n");
    type("b");
    // No discards the edit, so the default file keeps "a\n".
    clickThrough("File","New",null,"No");
    assertEquals("",text());
    assertTrue(frame.getTitle().endsWith("New Document"));
    type("c");
    // After New there is no current file, so Save stays disabled even with unsaved text.
    assertFalse("Save has no file to write",item("File","Save").isEnabled());
    assertEquals("a\n",Files.readString(defaultFile.toPath()));
    }

  @Test
  public void saveWritesThePaneToTheCurrentFileOrSaysItFailed() throws Exception
    {
    start("a\n");
    type("b");
    click("File","Save");
    assertEquals("ba\n",Files.readString(defaultFile.toPath()));
    assertFalse("nothing left unsaved",item("File","Save").isEnabled());

    // A folder now stands where the file was, so writing fails
    Files.delete(defaultFile.toPath());
    assertTrue(defaultFile.mkdir());
    type("c");
    // The failed write shows a message and leaves the pane marked unsaved.
    assertEquals("Failed to save the file",clickThrough("File","Save",null,"OK"));
    assertTrue("still unsaved",item("File","Save").isEnabled());
    }

  @Test
  public void openLoadsTheChosenFileAndRefusesAMissingOne() throws Exception
    {
    start("a\n");
    File other = home.newFile("other.wmorpho");
    Files.writeString(other.toPath(),"while 1;\n");
    // Opening shows no option pane, so no button is given.
    clickThrough("File","Open...",other,null);
    assertEquals("while 1;\n",text());
    assertTrue(frame.getTitle().endsWith(other.getPath()));
    assertColour(frame.KEYWORD,0);
    assertColour(frame.LITERAL,6);

    // A missing file changes neither the pane nor the title.
    assertEquals("The file does not exist",clickThrough("File","Open...",new File(home.getRoot(),"missing.wmorpho"),"OK"));
    assertEquals("while 1;\n",text());
    assertTrue(frame.getTitle().endsWith(other.getPath()));
    }

  @Test
  public void saveAsWritesTheChosenFileAndOverwritesOnlyAfterYes() throws Exception
    {
    start("a\n");
    File taken = home.newFile("taken.wmorpho");
    Files.writeString(taken.toPath(),"old");

    // No leaves the existing file untouched and the current file unchanged; Yes overwrites it and
    // makes it current.
    assertEquals("Do you want to overwrite the file?",clickThrough("File","Save As...",taken,"No"));
    assertEquals("old",Files.readString(taken.toPath()));
    assertTrue(frame.getTitle().endsWith(defaultFile.getPath()));

    clickThrough("File","Save As...",taken,"Yes");
    assertEquals("a\n",Files.readString(taken.toPath()));
    assertTrue(frame.getTitle().endsWith(taken.getPath()));
    }

  // -------------------- Cut, Copy, Paste --------------------

  @Test
  public void copiedTextPastedStandsTwiceAndCutRemovesIt() throws Exception
    {
    start("abc\n");
    select(0,3);
    click("Edit","Copy");
    select(4,4);
    // Pasting the copied "abc" at offset 4 gives "abc\nabc"; cutting offsets 0 to 3 then leaves
    // "\nabc".
    click("Edit","Paste");
    assertEquals("abc\nabc",text());
    select(0,3);
    click("Edit","Cut");
    assertEquals("\nabc",text());
    }
  }
