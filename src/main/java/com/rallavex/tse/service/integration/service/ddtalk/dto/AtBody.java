/*
 * Holds whom a robot message mentions: everyone, or listed mobile numbers and user ids.
 */
package com.rallavex.tse.service.integration.service.ddtalk.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class AtBody implements Serializable {

  private static final long serialVersionUID = -8057614461669195638L;
  private boolean isAtAll;
  private List<String> atMobiles;
  private List<String> atUserIds;
}
