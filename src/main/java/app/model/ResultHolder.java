package app.model;

import app.model2.ContainerSummary;

/**
 * Result of an operation
 */
public class ResultHolder {
	/**
   * Code
   */
  public int code = 0;
  /**
   * Main message
   */
  public String message = null;

  public ContainerSummary info = null; 
  
  public String detail = null;

  /**
   * Unlike the other fields this one has no initializer, but it still starts as null.
   */
  public Exception error;
  
  public DataItem[] items = null;
}
