/*
 * Declares MyBatis statements for a queue table whose rows are TaskCommonQueueDO records keyed by
 * String ids. Each @Param name binds to a placeholder in the mapped SQL. preFetchMessage and
 * pullMessage both take a fetchId, so a caller passes one token to both.
 */
package com.rallavex.starmap.service.mapper;

import com.rallavex.starmap.service.po.TaskCommonQueueDO;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskCommonQueueMapper {

    int deleteByPrimaryKey(String id);

    int insertSelective(TaskCommonQueueDO record);

    TaskCommonQueueDO selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(TaskCommonQueueDO record);

    /**
     * triggerTime is a primitive long, so a caller must always supply a value and it can never be
     * bound as SQL null.
     */
    int preFetchMessage(@Param("name") String name, @Param("fetchId") String fetchId,
                        @Param("fetchTime") Date fetchTime, @Param("triggerTime") long triggerTime);

    List<TaskCommonQueueDO> pullMessage(@Param("fetchId") String fetchId);
    int resetTimeoutMessage(@Param("ids") List<String> ids);

    int resetTimeoutMessageByFetchTime(@Param("fetchTimeoutTime") Date fetchTimeoutTime);

    List<TaskCommonQueueDO> selectMessage(@Param("name")String name, @Param("triggerTime")long triggerTime, @Param("excludeName")String excludeName);

     void updateQueueNameByIds(@Param("ids") List<String> ids, @Param("name") String name);
}
