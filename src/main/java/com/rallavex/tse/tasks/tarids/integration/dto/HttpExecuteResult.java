/*
 * Lombok data holder for a request's success flag and retry count.
 */
package com.rallavex.tse.tasks.tarids.integration.dto;

import lombok.Data;

@Data
public class HttpExecuteResult {

    public boolean reqSuccess;
    private int retryTimes;

}
