package com.rallavex.tse.common.service.facade.constant;

/**
 * Constants carry no stored code, so they are identified only by name.
 */
@Deprecated
public enum TaskType {

    /**
     * 物理数据集 -物理数据集(自建表、三方数据集) T+1(定时触发，物理数据集)
     */
    PHY_DATASET,
    /**
     * RP加速
     */
    RP,
    /**
     * 销毁
     */
    RESULT_RP,
    /**
     * 虚拟数据集
     */
    @Deprecated
    VIRTUAL_DATASET;


}
