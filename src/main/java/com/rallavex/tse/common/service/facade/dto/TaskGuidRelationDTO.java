/*
 * Pairs a pre and a post guid string, with accessors generated by Lombok.
 */
package com.rallavex.tse.common.service.facade.dto;

import lombok.Data;

@Data
public class TaskGuidRelationDTO {

    private String preGuid;

    private String postGuid;
}
