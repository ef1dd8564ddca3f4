package com.lanmetia.nq.common;

public class NqException extends Exception {
  public NqException(String message) {
    super(message);
  }
}
