package is.hi.cs.morpho;

import java.awt.EventQueue;
import java.util.concurrent.FutureTask;

// Starts the workbench: the editor window, and the machine that runs what it executes

public 
class Workbench
  {
  public
  static
  void
  main(
    String[] args
    )
    throws
      Exception
    {
    Channel
      channel = new Channel();
    
    // The frame is made and shown on the event thread, which its document and layout expect
    FutureTask<ImagoFrame>
      frame = new FutureTask<>(() ->
        {
        ImagoFrame
          f = new ImagoFrame(channel);
        
        f.invalidateHighlighting();
        f.setVisible(true);
        
        return(f);
        });
    
    // Blocks until the frame is built and shown, so frame.get() below does not wait.
    EventQueue.invokeAndWait(frame);
    
    // run() returns once the channel is closed (File > Quit, or closing the window)
    new Machine(channel,frame.get()).run();
    
    // Ends the process even though the event thread may still be running.
    System.exit(0);
    }
  }
