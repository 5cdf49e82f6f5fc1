/*
 * Provides a Swing editor window for Morpho source text that loads and saves files, colours the
 * text as it changes, sends a selected region to a Channel for execution, and inserts text passed
 * to write into the document. Each insertion or removal marks the text as changed and calls
 * invalidate, which drops stale token boundaries from the sorted starts list and queues an
 * InvalidRegion. A highlight pass then runs on the event thread, re-scanning token by token until
 * a token ends on a boundary that is already known or at the end of the text. Output written from
 * any thread is buffered under the frame's lock and moved into the document by flush, either on
 * write(null) or through the kicker thread's 100 ms calls to kick. Loading a file or starting a
 * new one replaces the pane's document, so doc, the document listener, the undo bindings and the
 * boundary list are renewed each time.
 */
package is.hi.cs.morpho;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

// The file editor window

public 
class ImagoFrame
extends
  JFrame
implements
  DocumentListener,
  WindowListener
  {

  /**
   * Destination for executed text: execute writes the selection to it after checking canWrite, and
   * close closes it once the window is hidden.
   */
  Channel 
    channel;

  /**
   * Stores the channel before initComponents runs, since the menus and key bindings built there
   * lead to execute and close, which both use it.
   */
  public 
  ImagoFrame(
    Channel c
    )
    {    
    channel = c;
    
    /*** Build the frame components */
    
      initComponents();
      
    /*** Display maximized */
    
      this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH);
    }
   
   /**
    * The frame uses DO_NOTHING_ON_CLOSE, so a close request from the window system only reaches
    * close here, and the save prompt there can still cancel it.
    */
   public void windowClosing(WindowEvent e) {
     this.close();
     }
     
   /**
    * The remaining WindowListener callbacks do nothing; the windowClosed event is also handled by
    * the separate adapter registered in initComponents.
    */
   public void windowClosed(WindowEvent e) {
     }
     
   public void windowOpened(WindowEvent e) {
     }
     
   public void windowIconified(WindowEvent e) {
     }
     
   public void windowDeiconified(WindowEvent e) {
     }
     
   public void windowActivated(WindowEvent e) {
     }
     
   public void windowDeactivated(WindowEvent e) {
     }
     
    /**
     * Always refers to the pane's current document; it must be fetched again after every read,
     * because read installs a new document in the pane.
     */
    StyledDocument
      doc = null;
      
    /**
     * Character styles built by makeStyle in initComponents; KEYWORD, NAME, COMMENT, LITERAL and
     * ERROR are the roles the highlighter applies, and all of them stay null until initComponents
     * has run.
     */
    SimpleAttributeSet 
      red = null, // colors
      green = null, // colors
      blue = null, // colors
      darkred = null, // colors
      darkgreen = null, // colors
      darkblue = null, // colors
      black = null, // colors
      gray = null,//colors
      brown = null,//colors
      darkbrown = null,
      
      KEYWORD = null,  // styles
      NAME = null,
      COMMENT = null,
      LITERAL = null,
      ERROR = null;

    /**
     * Set by insertUpdate and removeUpdate, cleared after a load or successful save; it decides
     * whether savePerhaps prompts and whether the Save item is enabled.
     */
    boolean
      changed = false;

    /**
     * Returns a fresh attribute set with the same font family, size, weight and white background
     * as every other style, differing only in foreground. Because highlighting replaces a run's
     * attributes wholesale, this keeps every token in the same font as the pane and only changes
     * its colour.
     */
    public static
    SimpleAttributeSet
    makeStyle(
      Color c
      )
      {
      SimpleAttributeSet 
        s = new SimpleAttributeSet();
      
      StyleConstants.setFontFamily(s,"Monospaced");
      StyleConstants.setFontSize(s,18);
      StyleConstants.setBackground(s,Color.white);
      StyleConstants.setForeground(s,c);
      StyleConstants.setBold(s, true);
      StyleConstants.setItalic(s, false);
      
      return 
        s;
      }

  // -------------------- GUI initialiser --------------------------------------------------------
  
  private void initComponents() 
    {    
      // A missing or unreadable icon resource makes ImageIO throw, and the exception is ignored so
      // the frame simply keeps its default icon.
      try
        {
        setIconImage(ImageIO.read(this.getClass().getResource("/Morpho Absoloni.png")));
        } 
      catch (Exception e) 
        {
        }
    
    // GUI components

      jScrollPane = new JScrollPane();
      // The document taken here only gives doc a value early; it is fetched again after the file
      // is read, because reading installs a new document.
      jTextPane = new JTextPane();
      doc = jTextPane.getStyledDocument();
      jMenuBar = new JMenuBar();
      jMenuFile = new JMenu();
      jMenuItemOpen = new JMenuItem();
      jMenuItemSaveAs = new JMenuItem();
      jMenuItemSave = new JMenuItem();
      jMenuItemNew = new JMenuItem();
      jMenuItemQuit = new JMenuItem();
      jMenuEdit = new JMenu();
      jMenuItemCut = new JMenuItem();
      jMenuItemCopy = new JMenuItem();
      jMenuItemPaste = new JMenuItem();
      jMenuItemUndo = new JMenuItem();
      jMenuItemRedo = new JMenuItem();
      jMenuItemExecute = new JMenuItem();

    // Window setup
  
      setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
      // theFile is set by its field initializer, which runs before the constructor body, so it is
      // non-null here and names the workbench file in the user's home directory.
      setTitle("Morpho Workbench - "+theFile.getAbsolutePath());
      setMinimumSize(new java.awt.Dimension(200, 200));
      // This adapter and the windowClosing method both lead to close, which asks about unsaved
      // changes before hiding the window.
      addWindowListener(new java.awt.event.WindowAdapter() {
        public void windowClosed(java.awt.event.WindowEvent evt) {
          formWindowClosed(evt);
        }
      });

    // Styles
    
      this.red = makeStyle(java.awt.Color.RED);
      this.green = makeStyle(java.awt.Color.GREEN);
      this.blue = makeStyle(java.awt.Color.BLUE);
      this.darkred = makeStyle(new java.awt.Color(235,50,50));
      this.darkgreen = makeStyle(new java.awt.Color(0,127,0));
      this.darkblue = makeStyle(new java.awt.Color(50,50,235));
      this.brown = makeStyle(new java.awt.Color(155,96,59));
      this.darkbrown = makeStyle(new java.awt.Color(78,48,29));
      this.black = makeStyle(java.awt.Color.BLACK);
      this.gray = makeStyle(java.awt.Color.GRAY);

      // These roles are the styles passed to setCharacterAttributes by highlight(int), so changing
      // one here recolours that kind of token everywhere.
      this.KEYWORD = this.brown;
      this.NAME = this.darkblue;
      this.COMMENT = makeStyle(java.awt.Color.MAGENTA);
      this.LITERAL = this.darkgreen;
      this.ERROR = this.red;

    // Text area

      jTextPane.setFont(new java.awt.Font("Monospaced", java.awt.Font.BOLD, 18)); // NOI18N
      jTextPane.setMinimumSize(new java.awt.Dimension(200, 200));
      jTextPane.setMargin(new java.awt.Insets(5, 5, 5, 5));

      // If the default file in the user's home did not exist yet, it is created, filled from the
      // bundled workbench resource and saved. A failed save is reported; any other failure is
      // ignored and the editor opens with whatever was read.
      try
        {
        if (theFile.createNewFile())
          {
          java.io.InputStreamReader 
            r = new java.io.InputStreamReader(this.getClass().getResourceAsStream("/workbench.wmorpho"));
          
          jTextPane.read(r,"jTextPane");
          
          r.close();
          
          this.save();
          this.changed = false;
          } 
        else
          {
          java.io.FileReader
            r = new java.io.FileReader(theFile);
          
          jTextPane.read(r,"jTextPane");
          
          r.close();
          
          this.changed = false;
          }
        } 
      catch (Exception e) 
        {
        }

      // read replaced the pane's document, so doc is fetched again; the earlier reference belongs
      // to the discarded empty document.
      this.doc = jTextPane.getStyledDocument();

      jScrollPane.setViewportView(jTextPane);

      // Undo is tied to the document just loaded; later loads call setupUndoRedo again for their
      // own documents.
      this.setupUndoRedo(jTextPane);

      getContentPane().add(jScrollPane, java.awt.BorderLayout.CENTER);

    // menus
    
      jMenuFile.setText("File");

      // Menu accelerators use the platform's menu shortcut modifier, so these items answer
      // whichever key the platform uses for menu shortcuts.
      jMenuItemOpen.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemOpen.setMnemonic('o');
      jMenuItemOpen.setText("Open...");
      jMenuItemOpen.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemOpenActionPerformed(evt);
        }
      });
      jMenuFile.add(jMenuItemOpen);

      jMenuItemNew.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemNew.setMnemonic('n');
      jMenuItemNew.setText("New");
      jMenuItemNew.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemNewActionPerformed(evt);
        }
      });
      jMenuFile.add(jMenuItemNew);

      jMenuItemSaveAs.setMnemonic('a');
      jMenuItemSaveAs.setText("Save As...");
      jMenuItemSaveAs.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemSaveAsActionPerformed(evt);
        }
      });
      jMenuFile.add(jMenuItemSaveAs);

      jMenuItemSave.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemSave.setMnemonic('s');
      jMenuItemSave.setText("Save");
      jMenuItemSave.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemSaveActionPerformed(evt);
        }
      });
      jMenuFile.add(jMenuItemSave);

      jMenuItemQuit.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemQuit.setText("Quit");
      jMenuItemQuit.setMnemonic('q');
      jMenuItemQuit.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemQuitActionPerformed(evt);
        }
      });
      jMenuFile.add(jMenuItemQuit);
      jMenuFile.setMnemonic('f');

      jMenuBar.add(jMenuFile);

      jMenuEdit.setText("Edit");
      jMenuEdit.setMnemonic('E');

      jMenuItemCut.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemCut.setText("Cut");
      jMenuItemCut.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemCutActionPerformed(evt);
        }
      });
      jMenuEdit.add(jMenuItemCut);

      jMenuItemCopy.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemCopy.setText("Copy");
      jMenuItemCopy.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemCopyActionPerformed(evt);
        }
      });
      jMenuEdit.add(jMenuItemCopy);

      jMenuItemPaste.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemPaste.setText("Paste");
      jMenuItemPaste.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemPasteActionPerformed(evt);
        }
      });
      jMenuEdit.add(jMenuItemPaste);

      jMenuItemUndo.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemUndo.setText("Undo");
      jMenuItemUndo.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemUndoActionPerformed(evt);
        }
      });
      jMenuEdit.add(jMenuItemUndo);

      jMenuItemRedo.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Y, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      jMenuItemRedo.setText("Redo");
      jMenuItemRedo.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemRedoActionPerformed(evt);
        }
      });
      jMenuEdit.add(jMenuItemRedo);

      // Execute uses Alt+Enter instead of the shortcut modifier; the same keystroke is also bound
      // directly on the text pane in setupUndoRedo.
      jMenuItemExecute.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, java.awt.event.InputEvent.ALT_MASK));
      jMenuItemExecute.setText("Execute");
      jMenuItemExecute.setToolTipText("Execute the selected text");
      jMenuItemExecute.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          jMenuItemExecuteActionPerformed(evt);
        }
      });
      jMenuEdit.add(jMenuItemExecute);

      jMenuBar.add(jMenuEdit);

      setJMenuBar(jMenuBar);
      
      jMenuEdit.addMenuListener(new javax.swing.event.MenuListener() 
        {
        // Item states are recomputed each time the menu opens: cut, copy and execute need a
        // non-empty selection, paste needs string data on the system clipboard, and undo and redo
        // follow the shared UndoManager.
        public void menuSelected(javax.swing.event.MenuEvent evt) 
          {
          boolean 
            sel = jTextPane.getSelectionStart() != jTextPane.getSelectionEnd();
          jMenuItemCut.setEnabled(sel);
          jMenuItemCopy.setEnabled(sel);
          jMenuItemExecute.setEnabled(sel);
          jMenuItemPaste.setEnabled(java.awt.Toolkit.getDefaultToolkit().
            getSystemClipboard().isDataFlavorAvailable(java.awt.datatransfer.DataFlavor.stringFlavor));
          jMenuItemUndo.setEnabled(undoManager.canUndo());
          jMenuItemRedo.setEnabled(undoManager.canRedo());
          }

        public void menuDeselected(javax.swing.event.MenuEvent evt) {
        }

        public void menuCanceled(javax.swing.event.MenuEvent evt) {
        }
        });
  
      jMenuFile.addMenuListener(new javax.swing.event.MenuListener() 
        {
        public void menuSelected(javax.swing.event.MenuEvent evt) 
          {
          // Save is offered only for a modified document that already has a file; a new document
          // has to go through Save As.
          jMenuItemSave.setEnabled(changed && theFile != null);
          }

        public void menuDeselected(javax.swing.event.MenuEvent evt) {
        }

        public void menuCanceled(javax.swing.event.MenuEvent evt) {
        }
        });

      setSize(new java.awt.Dimension(400, 400));
      
      // The kicker thread calls kick about ten times a second, so output that write has buffered
      // is moved into the document in batches rather than one call at a time.
      kicker = 
        new Thread() 
          {
          public 
          void 
          run()
            {
            while(true)
              {
              try
                {
                // An interrupted sleep is ignored and the loop just kicks early.
                sleep(100);
                } 
              catch (Exception e)
                {
                }
              ImagoFrame.this.kick();
              }
            }
          };
      
      // As a daemon the kicker does not keep the JVM running once the other threads have finished.
      kicker.setDaemon(true);
      
      // Tab stops and the black base style cover the text loaded above; both are attribute
      // changes, which only reach changedUpdate and so never mark the text as changed.
      this.setTabs(4);
      this.doc.setCharacterAttributes(0,this.doc.getLength(), black, true);        
      // From here on every insertion or removal sets changed and queues re-highlighting.
      this.doc.addDocumentListener(this);
      this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH);
      this.addWindowListener(this);
      this.pack();
      // The kicker starts last, after the pane and its document exist, because each kick may call
      // flush, which reads the pane's selection.
      kicker.start();
      }
  
    /**
     * Switches the text pane's cursor between the wait and text cursors; the change is posted to
     * the event thread, so any thread may call it and the calls take effect in the order made.
     */
    public
    void
    setWaiting(
      boolean b
      )
      {
      if (b)
        EventQueue.invokeLater(
            new Runnable()
              {
              public void run()
                {
                jTextPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                }
              }
          );
      else
        EventQueue.invokeLater(
            new Runnable()
              {
              public void run()
                {
                jTextPane.setCursor(new Cursor(Cursor.TEXT_CURSOR));
                }
              }
          );
      }
    
    /**
     * Connects the component's current document to the shared UndoManager and binds Ctrl+Z, Ctrl+Y
     * and Alt+Enter on the component. It is called again after each document replacement, because
     * the edit listener belongs to the document, not the pane; the action and key bindings are
     * simply overwritten.
     */
    private void setupUndoRedo(JTextComponent component)
        {
      // Undo starts afresh with each document the pane holds.
      undoManager.discardAllEdits();
      component.getDocument().addUndoableEditListener(
              new UndoableEditListener() {

                  public void undoableEditHappened(UndoableEditEvent e) {
                      // Attribute changes made by the highlighter arrive as edits named style
                      // change; skipping them limits undo and redo to text changes, so an undo
                      // never only reverts colouring.
                      if (e.getEdit().getPresentationName().equals("style change")) {
                          return;
                      }
                      undoManager.addEdit(e.getEdit());
                  }
              });

      // Bindings on the pane give Ctrl+Z and Ctrl+Y alongside the menu accelerators, and both
      // routes drive the same UndoManager.
      component.getActionMap().put("Undo",
              new AbstractAction("Undo") {

                  public void actionPerformed(ActionEvent evt) {
                      try {
                          // canUndo covers the normal case; the catch covers an edit that refuses
                          // to undo, and the keystroke is then ignored.
                          if (undoManager.canUndo()) {
                              undoManager.undo();
                          }
                      } catch (CannotUndoException e) {
                      }
                  }
              });

      component.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");

      component.getActionMap().put("Redo",
              new AbstractAction("Redo") {

                  public void actionPerformed(ActionEvent evt) {
                      try {
                          if (undoManager.canRedo()) {
                              undoManager.redo();
                          }
                      } catch (CannotRedoException e) {
                      }
                  }
              });

      component.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
      
      component.getActionMap().put("Execute",
              new AbstractAction("Execute") {

                  public void actionPerformed(ActionEvent evt) {
                    ImagoFrame.this.execute();
                  }
              });

      component.getInputMap().put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER,java.awt.event.InputEvent.ALT_MASK), "Execute");
    }

  /**
   * Returns true when the caller must stop (Cancel, closing the dialog, or a failed save) and
   * false when it may go on: nothing changed, No was chosen, or the save succeeded.
   */
  private
  boolean
  savePerhaps()
    {
    if (!this.changed) return(false);
    
    { Object [] o = new Object[3];
    
    o[0] = "Yes";
    o[1] = "No";
    o[2] = "Cancel";
    
    switch(JOptionPane.showOptionDialog(
      this,
      "Do you want to save the changes to the file?",
      "Save file?",
      JOptionPane.YES_NO_CANCEL_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      o,
      o[2]
      ))
      {
      case 0: // yes  
        // A document without a file has to get one first; the result of save or saveAs passes
        // straight through, so a cancelled or failed save also stops the caller.
        if (this.theFile == null) return(saveAs());
        else                      return(save());
        
      case 1: // no
        return(false);
        
      case 2: // Cancel
      // showOptionDialog gives -1 when the dialog is closed without a choice, which lands here and
      // is treated like Cancel.
      default:
        return(true);
      }
    }   
    }

   /**
    * If savePerhaps says to stop, the window stays open; otherwise it is hidden, not disposed, and
    * then the channel is closed, with any failure printed.
    */
   private void close()
     {
     if (savePerhaps()) return;
     
     this.setVisible(false);
     
     try 
       {
       channel.close();
       }
     catch (Exception e)
       {
       e.printStackTrace();
       }
     }
     
  private void formWindowClosed(java.awt.event.WindowEvent evt) {
      this.close();
  }

  private void jMenuItemQuitActionPerformed(java.awt.event.ActionEvent evt) {
      this.close();
  }

  /**
   * Offers to save first, then loads a chosen .wmorpho or .morpho file; the chooser starts in the
   * current file's folder when there is one.
   */
  private void jMenuItemOpenActionPerformed(java.awt.event.ActionEvent evt) 
    {
    if (savePerhaps()) return;

    JFileChooser 
      jc = new JFileChooser();
      
    jc.setFileFilter(new FileNameExtensionFilter("Morpho files","wmorpho","morpho"));
          
    File f = null;
    
    if (this.theFile != null) f = this.theFile.getParentFile();

    if (f != null) jc.setCurrentDirectory(f);

    if (jc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
      f = jc.getSelectedFile();
        
      // A typed name that does not exist is rejected instead of opening an empty document under
      // that name.
      if (!f.exists())
        {
        JOptionPane.showMessageDialog(this,"The file does not exist","Error",JOptionPane.ERROR_MESSAGE);
        
        return;
        }
      
      try
        {
        java.io.FileReader 
          fr = new java.io.FileReader(f); 
            
        // read installs a fresh document, so everything tied to the old one is rebuilt below: doc,
        // the boundary list, the document listener, undo and tab stops.
        jTextPane.read(fr, "jTextPane");
          
        fr.close();
          
        this.theFile = f;
        this.setTitle("Morpho Workbench - "+theFile.getAbsolutePath());
          
        this.doc = jTextPane.getStyledDocument();
        // The old boundary Positions belong to the discarded document and would give offsets into
        // the wrong text.
        this.starts.clear();
        this.doc.addDocumentListener(this);
        this.setupUndoRedo(jTextPane);
        this.setTabs(4);
        // The whole new text is queued for highlighting, and a freshly loaded document counts as
        // unchanged.
        this.invalidate(0,this.doc.getLength());
        this.changed = false;
        } 
      catch (Exception e)
        {
        JOptionPane.showMessageDialog(this,"Failed to open the file","Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    }

   /**
    * Writes the pane's text to theFile and returns false on success and true on failure, the same
    * convention as savePerhaps and saveAs, so their results can be returned directly. Expects
    * theFile to be non-null; savePerhaps and the Save item's enabling send file-less documents to
    * saveAs.
    */
   private
   boolean
   save()
     {
     try 
       {
       // createNewFile does nothing when the file already exists; FileWriter then truncates and
       // rewrites it.
       theFile.createNewFile();
       
       java.io.FileWriter 
         fw = new java.io.FileWriter(theFile);
       
       jTextPane.write(fw);
       
       fw.close();
       
       this.changed = false;
       
       return(false);
       } 
     catch(Exception e)
       {
       JOptionPane.showMessageDialog(this,"Failed to save the file","Error",JOptionPane.ERROR_MESSAGE);

       return(true);
       }
     }
   
   private 
   void 
   jMenuItemSaveActionPerformed(
     java.awt.event.ActionEvent evt
     ) 
     {
     this.save();
     }
   
   private
   void 
   jMenuItemSaveAsActionPerformed
     (
     java.awt.event.ActionEvent evt
     ) 
     {
     this.saveAs();
     }
   
   /**
    * Asks for a target file, confirms before overwriting an existing one, writes the text and
    * makes the chosen file the current one. Returns true when nothing was saved (chooser
    * cancelled, overwrite refused, creation or write failure) and false on success.
    */
   private
   boolean 
   saveAs()
     {
     JFileChooser 
       jc = new JFileChooser();
    
     jc.setFileFilter(new FileNameExtensionFilter("Morpho files","wmorpho","morpho"));
    
     { File
         f = null;
       
       if (this.theFile != null) f = this.theFile.getParentFile();
       
       if (f != null) jc.setCurrentDirectory(f);
       
       { int
           action = jc.showOpenDialog(this);
       
       // Any outcome other than approval, including closing the chooser, counts as not saved.
       if (action != JFileChooser.APPROVE_OPTION) return(true);

        
        // Ask for confirmation if the file exists
        
       { f = jc.getSelectedFile();
       
       if (f.exists())
         {
         Object [] o = new Object[2];
         
         o[0] = "Yes";
         o[1] = "No";
         
         // Only the No button stops the save; closing this dialog returns -1, which matches
         // neither case and falls through to writing.
         switch(JOptionPane.showOptionDialog(
           this,
           "Do you want to overwrite the file?",
           "Overwrite file?",
           JOptionPane.YES_NO_OPTION,
           JOptionPane.QUESTION_MESSAGE,
           null,
           o,
           o[1]
           ))
           {
           case 0: // yes
             break;
             
           case 1: // no
            return(true);
           }
         }
         
       try
         {
         // A file that neither exists nor can be created is reported, and nothing is written.
         if (f.exists() || f.createNewFile())
           {
           java.io.FileWriter 
             fw = new java.io.FileWriter(f);
           
           jTextPane.write(fw);
           
           fw.close();
           
           // From here on the title and plain Save refer to the chosen file.
           theFile = f;
          
           this.setTitle("Morpho Workbench - "+theFile.getAbsolutePath());
           
           this.doc = jTextPane.getStyledDocument();
           this.doc.addDocumentListener(this);
           this.setTabs(4);
           this.invalidate(0,this.doc.getLength());
           this.changed = false;
            
           return(false);
           }
         else
           {
           JOptionPane.showMessageDialog(this,"Failed to create the file","Error",JOptionPane.ERROR_MESSAGE);

           return(true);
           }
         }
       catch (Exception e)
         {
         JOptionPane.showMessageDialog(this,"Failed to save the file","Error",JOptionPane.ERROR_MESSAGE);

         return(true);
         }
       }}}
     }
    
  /**
   * After the save prompt, replaces the pane's document with an empty one and clears theFile, so
   * the Save item stays disabled and savePerhaps later routes a save through saveAs.
   */
  private void jMenuItemNewActionPerformed(java.awt.event.ActionEvent evt) {
    if (savePerhaps()) return;
    
    this.theFile = null;
    this.setTitle("Morpho Workbench - New Document");
    
    try
      {
      java.io.StringReader r = new java.io.StringReader("");
        
      jTextPane.read(r,"jTextPane");
        
      r.close();
      
      this.doc = jTextPane.getStyledDocument();
      this.starts.clear();
      this.doc.addDocumentListener(this);
      this.setupUndoRedo(jTextPane);
      this.setTabs(4);
      this.changed = false;    
      // invalidate(0,0) still queues a region and a highlight call, which finds no text to colour.
      this.invalidate(0,0);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
  }

  /**
   * Clipboard actions delegate to the pane; their edits reach the document listener and the undo
   * manager just as typing does.
   */
  private void jMenuItemCutActionPerformed(java.awt.event.ActionEvent evt) {
      jTextPane.cut();
  }

  private void jMenuItemCopyActionPerformed(java.awt.event.ActionEvent evt) {
      jTextPane.copy();
  }

  private void jMenuItemPasteActionPerformed(java.awt.event.ActionEvent evt) {
      jTextPane.paste();
  }

  private void jMenuItemUndoActionPerformed(ActionEvent evt) {
      try {
          if (undoManager.canUndo()) {
              undoManager.undo();
          }
      } catch (CannotUndoException e) {
      }
  }


  private void jMenuItemRedoActionPerformed(ActionEvent evt) {
      try {
          if (undoManager.canRedo()) {
              undoManager.redo();
          }
      } catch (CannotUndoException e) {
      }
  }
  
  /**
   * Sends the selected text to the channel as one string, and does nothing when the channel
   * refuses writes or the selection is empty. Failures while sending are printed.
   */
  private
  void
  execute()
    {
    try
      {
      if (!channel.canWrite()) return;
      
      int 
        start = jTextPane.getSelectionStart(),
        end = jTextPane.getSelectionEnd();
      
      if (start == end) return;
      
      String
        s = jTextPane.getSelectedText();
      
      // Collapsing the selection to its end matters for flush: with start equal to end, the
      // inserted output becomes exactly the new selection. For example, code selected over 20..35
      // leaves the caret at 35, and output of length 4 is inserted at 35 and selected as 35..39.
      jTextPane.select(end,end);
      
      channel.write(s);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  private void jMenuItemExecuteActionPerformed(java.awt.event.ActionEvent evt) {
    this.execute();
  }

  /**
   * Moves buffered output into the document. Under the frame's lock it records the time, takes the
   * buffer and starts a new one, so writers never wait on Swing; the insertion itself is posted to
   * the event thread.
   */
  public
  synchronized
  void
  flush()
    {
    this.lastFlush = System.nanoTime();
    
    // lastFlush is refreshed even when nothing is pending, and this is what keeps kick flushing
    // while no output arrives.
    if (this.theOutput.length() == 0) return;
  
    final String 
      s = theOutput.toString();
    
    theOutput = new StringBuffer();
      
    EventQueue.invokeLater(
      new Runnable()
         {
         public void run()
           {
           int
             start = jTextPane.getSelectionStart(),
             end = jTextPane.getSelectionEnd();
           
           try
             {
             // Output goes in at the selection end with null attributes; the insertion fires
             // insertUpdate, which marks the text changed and queues it for highlighting.
             jTextPane.getStyledDocument().insertString(end, s, null);
             }
           catch(Exception e) {}
           
           // The selection is widened over the new text while keeping its old start, so successive
           // flushes after one execute grow a single selection, e.g. 35..39 and then 35..45 after
           // six more characters.
           jTextPane.select(start,end+s.length());
           }
         }
      );
    }
  
  /**
   * Called by the kicker thread every 100 ms. It flushes only while the previous flush is less
   * than one second old (a nanoTime difference under 1,000,000,000); once that gap is exceeded it
   * returns, and output waits in the buffer until write(null) calls flush and starts the cycle
   * again.
   */
  public
  synchronized
  void
  kick()
    {
    if (1000000000L + lastFlush < System.nanoTime()) return;
    
    this.flush();
    }
    
  /**
   * Output buffered by write and drained by flush; every access happens inside a synchronized
   * method, so appends and the swap to a new buffer never interleave.
   */
  StringBuffer theOutput = new StringBuffer();
  Thread kicker;
  
  /**
   * nanoTime of the last flush call, empty or not; kick only compares it against the current
   * nanoTime and never treats it as a clock time.
   */
  long lastFlush = 0;
  
  /**
   * Appends the text form of any non-null object to the output buffer; a null argument flushes the
   * buffer at once instead. Nothing reaches the document until a flush happens, either from here
   * or from kick.
   */
  public
  synchronized
  void
  write(
    Object o
    )       
    {  
    final String
      s = (o != null)?o.toString():null;
    
    if (s == null)
      {
      this.flush();
      }
    else
      {
      theOutput.append(s);
      }
    }

  /**
   * Sets tab stops every charactersPerTab widths of the letter w in the pane's font across the
   * text present now, which is why it runs again after each new document. For example, if w is 11
   * pixels wide and charactersPerTab is 4, the 100 stops fall at 44, 88 and so on up to 4400
   * pixels. The attributes are merged into the paragraphs rather than replacing them.
   */
  public 
  void 
  setTabs(
    int charactersPerTab
    ) 
    {
    int 
      tabWidth = jTextPane.getFontMetrics(jTextPane.getFont()).charWidth('w')*charactersPerTab;

    TabStop[] 
      tabs = new TabStop[100];

    for (int j = 0; j<tabs.length; j++) 
      tabs[j] = new TabStop((j+1)*tabWidth);

    TabSet
      tabSet = new TabSet(tabs);

    SimpleAttributeSet 
      attributes = new SimpleAttributeSet();

    StyleConstants.setTabSet(attributes, tabSet);

    int 
      length = jTextPane.getDocument().getLength();

    jTextPane.getStyledDocument().setParagraphAttributes(0, length, attributes, false);
    }

    /**
     * A pending re-highlight range held as document Positions, which shift with later insertions
     * and removals, so a region queued before more typing still points at the same text when
     * highlight polls it.
     */
    class InvalidRegion
      {
      public final Position start, end;
      
      public InvalidRegion(Position s,Position e)
        {
        start = s; end = e;
        }
      }
        
    /**
     * Re-highlighting starts a few boundaries before the insertion, found by findStartBefore, and
     * reaches at least its end; invalidate then widens both ends to the surrounding token
     * boundaries.
     */
    public void insertUpdate(DocumentEvent e) 
      {
      changed = true;
      try 
        {
        int
          offset = e.getOffset(),
          length = e.getLength();
        
        this.invalidate(this.findStartBefore(offset),offset + length);
        } 
      catch(Exception ex)
        {
        ex.printStackTrace();
        }
      }
  
    /**
     * For a removal, offset+length lies past the removed text; invalidate uses it only to discard
     * boundaries up to that offset and then widens to the next surviving boundary or the text's
     * end, so the region it queues is still valid.
     */
    public void removeUpdate(DocumentEvent e) 
      {
      changed = true;
      try 
        {
        int
          offset = e.getOffset(),
          length = e.getLength();

        this.invalidate(this.findStartBefore(offset),offset + length);
        }
      catch(Exception ex)
        {
        ex.printStackTrace();
        }
      }
    
    /**
     * Attribute changes, including the highlighter's own, arrive here; ignoring them stops
     * highlighting from triggering itself or marking the text changed.
     */
    public void changedUpdate(DocumentEvent e)                                     
      {
      }
   
    /**
     * Queues the whole text for re-highlighting without marking it changed.
     */
    public
    void
    invalidateHighlighting()
      throws 
        Exception
      {
      this.invalidate(0,this.doc.getLength());
      }
  
    /**
     * Finds by binary search the first boundary at or after i, steps back four boundaries and
     * returns that offset, or 0 when fewer than four come before. Starting several tokens early
     * lets the scan re-read a token that began before the edit. Example: boundaries at 5, 10, 15,
     * 20, 25, 30 and i = 27 give index 5 (offset 30); minus 4 is index 1, so 10 is returned.
     */
    private
    int 
    findStartBefore(int i)
      {
      int low = 0, high = this.starts.size(), mid;
      
      while (low != high)
        {
        mid = (low+high)/2;
        
        if (this.starts.get(mid).getOffset() < i) low = mid + 1; else high = mid;
        }
      
      low -= 4;
      
      if (low < 0) return(0);
      
      return(this.starts.get(low).getOffset());
      }
    
    Segment 
      theText = null;
    
    /**
     * Discards every boundary from the first one at or after start up to end, then queues the
     * region from the boundary just before them (or 0) to the first boundary that survives (or the
     * text's end), and posts one highlight call for it. Example: boundaries 3, 8, 12, 20 and
     * invalidate(9, 13) remove 12, leave 3, 8, 20 and queue 8..20.
     */
    private
    void
    invalidate(
      int start,
      int end
      )
      throws
        Exception
      {
      // The cached text snapshot is dropped because this runs after every insertion or removal;
      // the next getChar rereads the document.
      this.theText = null;
      
      int 
        low = 0,
        high = this.starts.size(),
        mid;
      
      while (low != high)
        {
        mid = (low+high)/2;
        
        if (this.starts.get(mid).getOffset() < start) low = mid + 1; else high = mid;
        }

      while (low < this.starts.size() && this.starts.get(low).getOffset() <= end)
        {
        this.starts.remove(low);
        }      
        
      if (low < this.starts.size()) end = this.starts.get(low).getOffset(); else end = this.doc.getLength();

      // start becomes the boundary just before the removed run, so the token that began there is
      // scanned again from its beginning.
      if (low == 0) start = 0; else if (0< low && low <= this.starts.size()) start = this.starts.get(low-1).getOffset();

      // Each invalidate queues one region and posts one highlight call, and each call polls
      // exactly one region, so the queue and the calls stay matched.
      this.invalids.offer(new InvalidRegion(this.doc.createPosition(start),this.doc.createPosition(end)));

      EventQueue.invokeLater(
        new Runnable()
          {
           public
           void
           run()
             {
             try
             {
             ImagoFrame.this.highlight();
             }
             catch (Exception e)
             {
             e.printStackTrace();
             }
             }
          });
      }
    
    /**
     * Removes every boundary whose offset lies in the closed range b..e after clamping the range
     * to the text. Two binary searches find the first offset at or above b and the first above e,
     * and the entries between them go. Example: boundaries 4, 9, 13, 17 with b = 9 and e = 13 give
     * indices 1 and 3, so 9 and 13 are removed.
     */
    private
    void
    removeStarts(
      int b, 
      int e
      )
      {
      if (b < 0) b = 0;
      if (e > this.doc.getLength()) e = this.doc.getLength();
      
      int 
        low = 0,
        high = this.starts.size(),
        mid;
      
      while (low != high)
        {
        mid = (low+high)/2;
        
        if (this.starts.get(mid).getOffset() < b) low = mid + 1; else high = mid;
        }
      
      int
        i = low;
      
      high = this.starts.size();
      
      while (low != high)
        {
        mid = (low+high)/2;
        
        if (this.starts.get(mid).getOffset() <= e) low = mid + 1; else high = mid;
        }

      // The count low-i is fixed before removing, because each removal at index i shifts the later
      // entries down into it.
      for (int I=low-i;I != 0; I -=1)
        {
        this.starts.remove(i);
        }
      }
    
    /**
     * Inserts a boundary at offset b, keeping the list sorted, and returns whether it was added.
     * It returns false for b of 0 or less, for the text's end or beyond, and for an offset already
     * present; highlight() reads false as the point where the new scan meets the old boundaries or
     * the end of the text.
     */
    private
    boolean
    addStart(
      int b
      )
      throws
        Exception
      {
      if (b <= 0 || b >= this.doc.getLength()) return(false);
      
      int 
        low = 0,
        high = this.starts.size(),
        mid;

      while (low != high)
        {
        mid = (low+high)/2;
        
        if (this.starts.get(mid).getOffset() < b) low = mid + 1; else high = mid;
        }
      
      if (low < this.starts.size() && this.starts.get(low).getOffset() == b) return(false);
      
      this.starts.add(low,this.doc.createPosition(b));
      
      return(true);
      }

    /**
     * Built on first use by wordStyle, which happens after initComponents has set KEYWORD, so the
     * map holds the real style rather than null.
     */
    HashMap<String,SimpleAttributeSet> keywords = null;
    
    /**
     * Returns KEYWORD for a listed keyword and the plain blue style for any other word; matching
     * is exact and case-sensitive, so While is not a keyword. NAME is not consulted here.
     */
    public
    SimpleAttributeSet
    wordStyle(
      String s
      )
      {
      if (keywords == null)
        {
        String[]    
          keywordsArray = {"break","return","continue",
                     "default","case","match","if","else","elsif","switch",
                     "try","catch","throw",
                     "while","for","seq",
                     "fun","obj","msg",
                     "var","val",   
                     "null","true","false",
                     "this", "super",
                     "in",
                     "globalvar", "enginevar", "machinevar", "taskvar", "fibervar",
                     "rec","final"};

         {int
           length = keywordsArray.length;
           
         keywords = new HashMap<>();
         
         for (int i=0;i!=length; i++) keywords.put(keywordsArray[i],this.KEYWORD);
         }}
      
      SimpleAttributeSet
        style = keywords.get(s);

      if (style == null) style = blue;
      
      return(style);
      }

    /**
     * Reads from a snapshot of the whole text taken on first use after invalidate cleared it, so a
     * highlight pass needs no getText call per character; highlighting only changes attributes, so
     * the snapshot stays valid for the whole pass.
     */
    private 
    char 
    getChar(
      int i
      )
      throws 
        BadLocationException
      {
      if (theText == null)
        {
        theText = new Segment();
        doc.getText(0,doc.getLength(), theText);
        }
      
      return(theText.charAt(i));
      }
    
    /**
     * Returns the characters from i up to but not including j, taken from the same snapshot as
     * getChar and loading it if needed.
     */
    private 
    String 
    getSubstring(
      int i, 
      int j
      )
      throws 
        BadLocationException
      {
      if (theText == null)
        {
        theText = new Segment();
        doc.getText(0,doc.getLength(), theText);
        }
      
      return(theText.subSequence(i, j).toString());
      }

    /**
     * Colours the single token that begins at offset me and returns its length, or 0 when me is at
     * or past the end. Each branch styles the characters it consumed with one
     * setCharacterAttributes call, and highlight() advances by the returned length, so every
     * branch returns at least 1 for text before the end.
     */
    private
    int 
    highlight(
      int me
      )
      throws
        Exception
      {
      int
        begin = me,
        length = this.doc.getLength();
      
      if (me >= length) {return(0);}
      
      
      int 
        ch1 = 0x3F, ch2;
      
      char
        ch = getChar(me);
      
      // Each whitespace character is its own one-character token, so every blank is a boundary.
      if (Character.isWhitespace(ch))
        {
        doc.setCharacterAttributes(me,1,black,true);  
        return(1);
        }

      else
      if (ch != '$' && Character.isJavaIdentifierStart(ch) || Character.isLetter(ch))
        {
        // Identifiers start with a letter or a Java identifier start other than $, and continue
        // over identifier characters such as letters, digits, $ and _. Example: in while(x at
        // offset 0 the scan stops at the parenthesis, giving while, styled KEYWORD, with length 5.
        ch2 = ++me < length?getChar(me):0x3F;
        while(me < length && (Character.isLetter(ch2) || Character.isJavaIdentifierPart(ch2))) ch2 = ++me < length?getChar(me):0x3F;
        
        String
          s = getSubstring(begin,me);
        
        doc.setCharacterAttributes(begin, me-begin, wordStyle(s), true);
        return(me-begin);
        }

      switch(ch)
        {
        // A double-quoted literal runs to its closing quote and is LITERAL including both quotes.
        // A line break before the close, or the end of the text, makes an ERROR token that stops
        // there. A backslash skips the next character unless that is a line break or the end.
        // Example: the six characters "a\"b" keep the escaped quote inside and return 6.
        case '"':
          for(++me; me != length; ++me)
            {
            ch = getChar(me);
            
            if (ch == '"')
              {
              doc.setCharacterAttributes(begin,me+1-begin, LITERAL, true);
              return(me+1-begin);
              }
            
            else if (ch == 0xA || ch == 0xD)
              {
              doc.setCharacterAttributes(begin,me-begin, ERROR, true);
              return(me-begin);
              }
              
            else if (ch == '\\')
              {
              meLoop:
                for(;;)
                  {
                  ++me;
                  
                  if (me == length)
                    {
                    doc.setCharacterAttributes(begin,me-begin, ERROR, true);
                    return(me-begin);
                    }
                  
                  ch = getChar(me);
                  
                  switch(ch)
                    {                 
                    case 0xA:
                    case 0xD:
                      doc.setCharacterAttributes(begin,me-begin, ERROR, true);
                      return(me-begin);
                    
                    default:
                      break meLoop;
                    }
                  }
              }
            }
          doc.setCharacterAttributes(begin,me-begin, ERROR, true);
          return(me-begin);
          
        // A character literal is a quote, one character or a backslash plus one character, and a
        // closing quote; anything else, or running out of text, gives ERROR up to the point
        // reached. Example: 'a' returns 3 and '\n' returns 4, both LITERAL, while 'ab' gives ERROR
        // over its first two characters.
        case '\'':
          me += 1;
          
          if (me == length)
            {
            doc.setCharacterAttributes(begin,me-begin, ERROR, true);
            return(me-begin);  
            }
          
          ch1 = getChar(me);
          
          if (ch1 == '\\')
            {
            me += 1;
            }
          
          if (me == length)
            {
            doc.setCharacterAttributes(begin,me-begin, ERROR, true);
            return(me-begin);  
            }
          
          me += 1;
          
          if (me == length)
            {
            doc.setCharacterAttributes(begin,me-begin, ERROR, true); 
            return(me-begin);  
            }
          
          ch = getChar(me);
          
          if (ch == '\'')
            {
            doc.setCharacterAttributes(begin,me+1-begin, LITERAL, true);
            return(me+1-begin);
            }
            
          else
            {
            doc.setCharacterAttributes(begin,me-begin, ERROR, true);
            return(me-begin);
            }
            
        // Numbers are digits, optionally a fraction with at least one digit after the point, and
        // only after a fraction an e or E with optional sign and digits. Example: 12.5e-3 returns
        // 7 as LITERAL; 12. followed by a space is ERROR over 3 characters; in 12e3, 12 is LITERAL
        // and e3 is then scanned as a word.
        case '0':case '1':case '2':case '3':case '4':case '5':case '6':case '7':case '8':case '9':
          for(me += 1; me != length; ++me)
            {
            ch = getChar(me);
            
            if (!Character.isDigit(ch))
              {
              if (ch == '.')
                {
                me += 1;
                
                if (me == length)
                  {
                  doc.setCharacterAttributes(begin,me-begin, ERROR, true);
                  return(me-begin);
                  }
                
                ch = getChar(me);
              
                if (!Character.isDigit(ch))
                  {
                  doc.setCharacterAttributes(begin,me-begin, ERROR, true);
                  return(me-begin);
                  }
                  
                for(me += 1; me != length; ++me)
                  {
                  ch = getChar(me);
            
                  if (!Character.isDigit(ch))
                    {
                    if (ch == 'e' || ch == 'E')
                      {
                      me += 1;
                      
                      if (me == length)
                        {
                        doc.setCharacterAttributes(begin,me-begin, ERROR, true);
                        return(me-begin);
                        }
                
                      ch = getChar(me);
              
                      if (ch == '-' || ch == '+')
                        {
                        me += 1;
                        
                        if (me == length)
                          {
                          doc.setCharacterAttributes(begin,me-begin, ERROR, true);
                          return(me-begin);
                          }
                        
                        ch = getChar(me);
                        
                        if (!Character.isDigit(ch))
                          {
                          doc.setCharacterAttributes(begin,me-begin, ERROR, true);
                          return(me-begin);
                          }

                        for(me += 1; me != length; ++me)
                          {
                          ch = getChar(me);
            
                          if (!Character.isDigit(ch))
                            {
                            doc.setCharacterAttributes(begin,me-begin, LITERAL, true);
                            return(me-begin);
                            }
                          }

                        doc.setCharacterAttributes(begin,me-begin, LITERAL, true);
                        return(me-begin);
                        }

                     else if (!Character.isDigit(ch))
                       {
                       doc.setCharacterAttributes(begin,me-begin, ERROR, true);
                       return(me-begin);
                       }
                      
                     else for(me += 1; me != length; ++me)
                        if (!Character.isDigit(getChar(me)))
                          {
                          doc.setCharacterAttributes(begin, me-begin, LITERAL, true);
                          return(me-begin);
                          }

                      doc.setCharacterAttributes(begin, me-begin, LITERAL, true);
                      return(me-begin);
                      }

                    doc.setCharacterAttributes(begin,me-begin, LITERAL, true);
                    return(me-begin);
                    }
                  }
                  
                doc.setCharacterAttributes(begin,me-begin, LITERAL, true);
                return(me-begin);
                }
                
              else
                {
                doc.setCharacterAttributes(begin,me-begin, LITERAL, true);
                return(me-begin);
                }
              }
            }
            
          doc.setCharacterAttributes(begin,me-begin, LITERAL, true);
          return(me-begin);   
  
        // Three semicolons open a line comment that runs through the next line feed, which is
        // included in the COMMENT token; one or two semicolons fall through and are coloured black
        // one at a time.
        case ';':
          if (length-me < 3 || getChar(me+1) != ';' || getChar(me+2) != ';') break;

          for(me += 1; me < length; ++me)
            {
            if(getChar(me) == 0xA) 
              {
              doc.setCharacterAttributes(begin,me-begin+1, COMMENT, true);
              return(me-begin+1);
              }
            }

          doc.setCharacterAttributes(begin,me-begin+1, COMMENT, true);
          return(me-begin+1);
          
        // {;;; opens a block comment closed by ;;;}, and the token includes both markers, e.g.
        // {;;; x ;;;} returns 11. Without a closing marker the rest of the text becomes COMMENT.
        case '{':
          if (length-me < 4 || getChar(me+1) != ';' || getChar(me+2) != ';'  || getChar(me+3) != ';') break;
          
          for(me += 4; me < length; ++me)
            {
            if(getChar(me)==';' && length - me >= 4 && getChar(me+1)==';' && getChar(me+2)==';'&& getChar(me+3)=='}') 
              {
              doc.setCharacterAttributes(begin,me-begin+4, COMMENT, true);
              return(me-begin+4);
              }
            }

          doc.setCharacterAttributes(begin, me-begin, COMMENT, true);
          return(me-begin);
       }
        
      // Any other character, including a lone brace, is a one-character black token.
      doc.setCharacterAttributes(me, 1, black, true);     
      return(1);
      }
   
    /**
     * Handles one queued region per call, and with none left it only repaints. Otherwise it clears
     * boundaries from the region start to four past its end, then tokenises from the start,
     * replacing boundaries inside each new token and adding one at each token end, until adding
     * fails because that offset is already a boundary or is the text's end.
     */
    private
    void
    highlight()
      throws
        Exception
      {
      InvalidRegion
        i = this.invalids.poll();
        
      if (i == null) 
        {
        this.jTextPane.repaint();
        return;
        }
      
      int
        start = i.start.getOffset(),
        end = i.end.getOffset(),
        x,beg = start, count = 0;
      
      // Correct the list of cut points for the invalid interval    

      this.removeStarts(start,end+4);
      // The region start becomes a boundary again; addStart ignores 0 and any offset already
      // present.
      this.addStart(start);
      
      // At most 1,000,000 tokens are scanned per call; a longer run is handed back to invalidate
      // below as a new region, so the rest is done in a later event.
      while (count < 1000000)
        {
        ++count;
        
        // A result of 0 means the scan has reached the end of the text.
        if ((x = this.highlight(beg)) <= 0) return;

        // Boundaries strictly inside the new token are stale, e.g. when a just-opened string now
        // covers what used to be several tokens.
        this.removeStarts(beg + 1,beg + x - 1);

        beg += x;
        
        // false also comes at the text's end, since addStart rejects the length itself.
        if (!this.addStart(beg)) 
          {
          this.jTextPane.repaint();
          return;
          }
        }
      
      this.jTextPane.repaint();

      // Continues from where this pass stopped, up to the region end read from its Position.
      this.invalidate(beg,end);
      }

    /**
     * Shared by the pane's key bindings and the Edit menu items; setupUndoRedo discards its edits
     * for each new document, because they belong to the replaced one.
     */
    private final UndoManager 
      undoManager = new UndoManager();

    // The current file
    
      private File 
        theFile = new File(System.getProperty("user.home")+File.separator+"workbench.wmorpho");

    // Variables declaration - do not modify                     

      private javax.swing.JTextPane jTextPane;
      private javax.swing.JMenuBar jMenuBar;
      private javax.swing.JMenu jMenuEdit;
      private javax.swing.JMenu jMenuFile;
      private javax.swing.JMenuItem jMenuItemCopy;
      private javax.swing.JMenuItem jMenuItemCut;
      private javax.swing.JMenuItem jMenuItemExecute;
      private javax.swing.JMenuItem jMenuItemOpen;
      private javax.swing.JMenuItem jMenuItemNew;
      private javax.swing.JMenuItem jMenuItemPaste;
      private javax.swing.JMenuItem jMenuItemUndo;
      private javax.swing.JMenuItem jMenuItemRedo;
      private javax.swing.JMenuItem jMenuItemQuit;
      private javax.swing.JMenuItem jMenuItemSave;
      private javax.swing.JMenuItem jMenuItemSaveAs;
      private javax.swing.JScrollPane jScrollPane;
      
      /**
       * Token boundaries of the current document as Positions, so they move with edits; addStart
       * keeps them ascending and free of duplicates, and every binary search above relies on that
       * order.
       */
      private ArrayList<Position> starts = new ArrayList<>();
      /**
       * Regions waiting for highlighting, filled by invalidate and drained one per highlight()
       * call on the event thread in first-in, first-out order.
       */
      private Queue<InvalidRegion> invalids = new LinkedList<>();
}
