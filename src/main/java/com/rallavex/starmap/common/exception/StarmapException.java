package com.rallavex.starmap.common.exception;

/**
 * Checked exception carrying an error code. Messages take the form "CODE:message".
 */
public class StarmapException extends Exception {

  private static final long serialVersionUID = -1873399702075765277L;
  private final StarmapErrorCode errorCode;

  /**
   * 以异常码和message创建
   * @param errorCode 异常码
   * @param message 异常信息
   */
  public StarmapException(StarmapErrorCode errorCode, String message) {
    super(errorCode + ":" +message);
    this.errorCode = errorCode;
  }

  /**
   * 以异常码创建
   * @param errorCode 异常码
   */
  public StarmapException(StarmapErrorCode errorCode) {
    // errorCode must be non-null here. The concatenating constructors would print "null" instead.
    super(errorCode.toString());
    this.errorCode = errorCode;
  }

  /**
   * 以异常码和message、异常原因
   * @param errorCode 异常码
   * @param message 异常信息
   * @param cause 异常原因
   */
  public StarmapException(StarmapErrorCode errorCode, String message, Throwable cause){
    super(errorCode + ":" +message ,cause);
    this.errorCode = errorCode;
  }

  /**
   * 以异常码和异常原因
   * @param errorCode 异常码
   * @param cause 异常原因
   */
  public StarmapException(StarmapErrorCode errorCode, Throwable cause) {
    // cause must be non-null. If its message is null, the result is "CODE:null".
    super(errorCode + ":" + cause.getMessage(), cause);
    this.errorCode = errorCode;
  }

  public StarmapErrorCode getErrorCode() {
    return errorCode;
  }
}
