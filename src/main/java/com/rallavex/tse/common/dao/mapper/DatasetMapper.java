/*
 * Maps DatasetDO rows with BaseMapper CRUD plus TseMapper's chunked insertBatch.
 */
package com.rallavex.tse.common.dao.mapper;

import com.rallavex.tse.common.dao.dataobject.DatasetDO;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface DatasetMapper extends BaseMapper<DatasetDO>, TseMapper<DatasetDO> {

}
