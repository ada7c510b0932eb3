/*
 * Fills audit fields when MyBatis-Plus inserts or updates an entity. Insert sets the create and
 * update times and operators and, for tables with a logic-delete field, the not-deleted value.
 * Update refreshes only the update time and operator. The operator is read from
 * Holder.getCurrentOperator() on each call.
 */
package com.rallavex.tse.common.dao.conf.mybatisplus;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.common.util.Holder;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.stereotype.Component;

@Component
public class DataAutoFill implements MetaObjectHandler {

    /**
     * Caches parsed not-deleted values across all tables and threads. The key joins the raw value
     * and the property type, so "0" with Boolean gives "0_class java.lang.Boolean".
     */
    private final static ConcurrentHashMap<String, Object> PROPERTY_VALUE_MAP = new ConcurrentHashMap<>();

    @Override
    public void insertFill(MetaObject metaObject) {
        TableInfo tableInfo = this.findTableInfo(metaObject);
        // One Date is shared, so gmtCreate and gmtUpdate of a new row are equal.
        Date now = new Date();
        this.strictInsertFill(metaObject, "gmtCreate", Date.class, now);
        this.strictInsertFill(metaObject, "gmtUpdate", Date.class, now);

        String currentOperator = Holder.getCurrentOperator();
        this.strictInsertFill(metaObject, "updateOperator", String.class, currentOperator);
        this.strictInsertFill(metaObject, "createOperator", String.class, currentOperator);

        if (tableInfo != null) {
            TableFieldInfo deleteField = tableInfo.getLogicDeleteFieldInfo();
            if (Objects.nonNull(deleteField)) {
                Object notDeleteValue = PROPERTY_VALUE_MAP
                        .computeIfAbsent(
                                deleteField.getLogicNotDeleteValue() + "_" + deleteField.getPropertyType(),
                                key -> JSONObject.parseObject(deleteField.getLogicNotDeleteValue(),
                                        deleteField.getPropertyType())
                        );
                // setValue writes unconditionally, so the flag is reset to not-deleted even if the
                // caller set it before inserting.
                metaObject.setValue(deleteField.getField().getName(), notDeleteValue);
            }
        }
    }


    @Override
    public void updateFill(MetaObject metaObject) {
        String currentOperator = Holder.getCurrentOperator();
        // Unlike a strict fill, this replaces the values an entity loaded from the database
        // already carries.
        this.setFieldValByName("updateOperator", currentOperator, metaObject);

        Date now = new Date();
        this.setFieldValByName("gmtUpdate", now, metaObject);
    }
}
