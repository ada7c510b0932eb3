/*
 * Holds the key names for a job instance's code and status.
 */
package com.rallavex.tse.service.integration.service.jobserver;

public class JobServerConstant {

  public static final String INSTANCE_CODE = "instanceCode";

  public static final String INSTANCE_STATUS = "instanceStatus";
}
