package is.hi.cs.morpho;

import java.math.BigDecimal;
import java.math.MathContext;

// A plain stand-in for the language's machine (its compiler and runtime), which this project does
// not hold and does not rebuild. It evaluates only ';'-terminated expressions of number literals,
// + - * / and parentheses, and names in one line what it cannot read.

public
class Machine
  {
  Channel
    channel;

  ImagoFrame
    frame;

  String
    text;

  int
    at;

  public
  Machine(
    Channel c,
    ImagoFrame f
    )
    {
    channel = c;
    frame = f;
    }

  /**
   * Evaluates each text read from the channel and writes what it computed to the frame, until the
   * channel is closed.
   */
  public
  void
  run()
    throws
      InterruptedException
    {
    Object
      o;
    
    while ((o = channel.read()) != null)
      {
      frame.setWaiting(true);
      frame.write(evaluate(o.toString()));
      frame.write(null);
      frame.setWaiting(false);
      }
    }

  /**
   * Each value goes on a line of its own: after a line break when the text ends inside a line,
   * else followed by one. Reading stops at the first expression it cannot read.
   */
  String
  evaluate(
    String s
    )
    {
    StringBuilder
      out = new StringBuilder();
    
    boolean
      open = !s.endsWith("\n");
    
    text = s;
    at = 0;
    
    for (skip(); at < text.length(); skip())
      {
      int
        begin = at,
        end;
      
      String
        line;
      
      try
        {
        BigDecimal
          v = sum();
        
        if (!take(';')) throw new IllegalArgumentException();
        
        line = v.stripTrailingZeros().toPlainString();
        }
      catch (RuntimeException e)
        {
        end = text.indexOf(';',begin);
        line = "cannot read: "+text.substring(begin,end < 0 ? text.length() : end+1).trim();
        at = text.length();
        }
      
      out.append(open ? "\n" : "").append(line).append(open ? "" : "\n");
      }
    
    return(out.toString());
    }

  private
  void
  skip()
    {
    while (at < text.length() && Character.isWhitespace(text.charAt(at))) ++at;
    }

  private
  boolean
  take(
    char c
    )
    {
    skip();
    
    if (at < text.length() && text.charAt(at) == c) {++at; return(true);}
    
    return(false);
    }

  private
  BigDecimal
  sum()
    {
    BigDecimal
      v = product();
    
    for (;;)
      if (take('+')) v = v.add(product());
      else if (take('-')) v = v.subtract(product());
      else return(v);
    }

  private
  BigDecimal
  product()
    {
    BigDecimal
      v = atom();
    
    for (;;)
      if (take('*')) v = v.multiply(atom());
      else if (take('/')) v = v.divide(atom(),MathContext.DECIMAL64);
      else return(v);
    }

  /**
   * A parenthesised sum, or digits with an optional fraction, as the highlighter reads them.
   */
  private
  BigDecimal
  atom()
    {
    if (take('('))
      {
      BigDecimal
        v = sum();
      
      if (!take(')')) throw new IllegalArgumentException();
      
      return(v);
      }
    
    int
      begin = at;
    
    while (at < text.length() && Character.isDigit(text.charAt(at))) ++at;
    
    if (at == begin) throw new IllegalArgumentException();
    
    if (at < text.length() && text.charAt(at) == '.')
      {
      int
        fraction = ++at;
      
      while (at < text.length() && Character.isDigit(text.charAt(at))) ++at;
      
      if (at == fraction) throw new IllegalArgumentException();
      }
    
    return(new BigDecimal(text.substring(begin,at)));
    }
  }
