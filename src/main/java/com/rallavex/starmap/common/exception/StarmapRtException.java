package com.rallavex.starmap.common.exception;

/**
 * Unchecked counterpart of StarmapException, with the same "CODE:message" format.
 */
public class StarmapRtException extends RuntimeException {

  private static final long serialVersionUID = -7588857637384584694L;
  private final StarmapErrorCode errorCode;

  /**
   * 以异常码和message创建
   * @param errorCode 异常码
   * @param message 异常信息
   */
  public StarmapRtException(StarmapErrorCode errorCode, String message) {
    super(errorCode + ":" +message);
    this.errorCode = errorCode;
  }

  /**
   * 以异常码创建
   * @param errorCode 异常码
   */
  public StarmapRtException(StarmapErrorCode errorCode) {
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
  public StarmapRtException(StarmapErrorCode errorCode, String message, Throwable cause){
    super(errorCode + ":" +message ,cause);
    this.errorCode = errorCode;
  }

  /**
   * 以异常码和异常原因
   * @param errorCode 异常码
   * @param cause 异常原因
   */
  public StarmapRtException(StarmapErrorCode errorCode, Throwable cause) {
    // cause must be non-null. If its message is null, the result is "CODE:null".
    super(errorCode + ":" + cause.getMessage(), cause);
    this.errorCode = errorCode;
  }

  public StarmapErrorCode getErrorCode() {
    return errorCode;
  }
}
