/*
 * Checked exception that callers must declare or catch; the message is optional.
 */
package com.brivetec.basic;

public class DocumentListException extends Exception {
  public DocumentListException() {
    super();
  }

  public DocumentListException(String s) {
    super(s);
  }

}
