package is.hi.cs.morpho;

import java.util.LinkedList;

// Carries executed text from the editor to the language's machine; any thread may use it

public 
class Channel
  {
  private LinkedList<Object> 
    texts = new LinkedList<>();

  private boolean
    closed = false;

  /**
   * True while the channel is open and holds no unread text.
   */
  public
  synchronized
  boolean
  canWrite()
    {
    // Open with no unread text: one text goes across at a time, and the next is offered only once
    // the last one is read.
    return(!closed && texts.isEmpty());
    }

  public
  synchronized
  void
  write(
    Object o
    )
    {
    texts.add(o);
    // Wakes a reader that is blocked in read.
    notifyAll();
    }

  /**
   * Waits until something is written and returns it, in the order written; returns null once the
   * channel is closed and empty.
   */
  public
  synchronized
  Object
  read()
    throws
      InterruptedException
    {
    while (texts.isEmpty() && !closed) wait();
    
    // The queue can be empty here only once the channel is closed, and poll then gives null.
    return(texts.poll());
    }

  /**
   * Closes the channel and wakes a waiting reader.
   */
  public
  synchronized
  void
  close()
    {
    closed = true;
    notifyAll();
    }
  }
