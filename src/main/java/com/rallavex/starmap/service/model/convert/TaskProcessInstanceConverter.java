/*
 * Declares the MapStruct mapper between TaskProcessInstance and TaskProcessInstanceDO; INSTANCE
 * loads the implementing class through Mappers.getMapper.
 */
package com.rallavex.starmap.service.model.convert;

import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.service.po.TaskProcessInstanceDO;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * TaskProcessInstanceConverter
 */
@Mapper(uses = MapStringConverter.class)
public interface TaskProcessInstanceConverter {

    TaskProcessInstanceConverter INSTANCE = Mappers.getMapper(TaskProcessInstanceConverter.class);

    TaskProcessInstance processInstanceToModel(TaskProcessInstanceDO processInstance);

    TaskProcessInstanceDO processInstanceToDO(TaskProcessInstance processInstance);
}
