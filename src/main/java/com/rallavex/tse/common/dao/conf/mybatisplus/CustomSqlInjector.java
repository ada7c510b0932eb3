/*
 * Supplies MyBatis-Plus with the CRUD methods to generate for every mapper, swapping the four
 * standard delete methods for subclasses that extend the logic-delete UPDATE. Each subclass
 * appends gmt_delete and delete_operator assignments to the SET clause and wraps the generated
 * SqlSource in DeleteSqlSource, which flags the bound SQL. LogicDeleteInterceptor sees that flag
 * before the statement is prepared and supplies the two values. The delete SQL names those columns
 * directly, so any table deleted through these methods on the logic-delete path needs both
 * columns.
 */
package com.rallavex.tse.common.dao.conf.mybatisplus;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.injector.methods.Delete;
import com.baomidou.mybatisplus.core.injector.methods.DeleteBatchByIds;
import com.baomidou.mybatisplus.core.injector.methods.DeleteById;
import com.baomidou.mybatisplus.core.injector.methods.DeleteByMap;
import com.baomidou.mybatisplus.core.injector.methods.Insert;
import com.baomidou.mybatisplus.core.injector.methods.SelectBatchByIds;
import com.baomidou.mybatisplus.core.injector.methods.SelectById;
import com.baomidou.mybatisplus.core.injector.methods.SelectByMap;
import com.baomidou.mybatisplus.core.injector.methods.SelectCount;
import com.baomidou.mybatisplus.core.injector.methods.SelectList;
import com.baomidou.mybatisplus.core.injector.methods.SelectMaps;
import com.baomidou.mybatisplus.core.injector.methods.SelectMapsPage;
import com.baomidou.mybatisplus.core.injector.methods.SelectObjs;
import com.baomidou.mybatisplus.core.injector.methods.SelectOne;
import com.baomidou.mybatisplus.core.injector.methods.SelectPage;
import com.baomidou.mybatisplus.core.injector.methods.Update;
import com.baomidou.mybatisplus.core.injector.methods.UpdateById;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

public class CustomSqlInjector extends DefaultSqlInjector {
    private final static String EQ = "=";
    private final static String COMMA = ",";

    @Override
    public List<AbstractMethod> getMethodList(Class<?> mapperClass, TableInfo tableInfo) {
        // Returns the same fixed list for every mapper, ignoring mapperClass and tableInfo.
        // InsertBatchSomeColumn adds a batch insert beyond the standard set, and a method left out
        // of this list is not generated for any mapper.
        return Stream.of(
                new Insert(),
                new CustomDelete(), new CustomDeleteByMap(), new CustomDeleteById(), new CustomDeleteBatchByIds(),
                new Update(), new UpdateById(),
                new SelectById(), new SelectBatchByIds(), new SelectByMap(), new SelectOne(), new SelectCount(),
                new SelectMaps(), new SelectMapsPage(), new SelectObjs(), new SelectList(), new SelectPage(),
                new InsertBatchSomeColumn()
        ).collect(Collectors.toList());
    }

    /**
     * Returns a fixed fragment whatever table is passed. The #{gmtDelete} and #{deleteOperator}
     * placeholders are resolved from additional parameters set by LogicDeleteInterceptor, so these
     * property names must match the ones that interceptor checks.
     */
    private static String generateLogicDeleteDataFill(TableInfo table) {
        return "gmt_delete=#{gmtDelete} ,delete_operator=#{deleteOperator}";
    }

    /**
     * 自定义物理删除添加逻辑删除默认参数
     */
    public static class CustomDelete extends Delete {

        @Override
        protected String sqlLogicSet(TableInfo table) {
            // Keeps the parent's logic-delete SET clause and appends the fill fragment, giving the
            // parent's clause followed by ",gmt_delete=#{gmtDelete}
            // ,delete_operator=#{deleteOperator}". The comma is needed because the parent clause
            // already ends with its own assignment.
            return super.sqlLogicSet(table) + COMMA + generateLogicDeleteDataFill(table);
        }

        @Override
        protected MappedStatement addUpdateMappedStatement(Class<?> mapperClass, Class<?> modelClass, String id,
                                                           SqlSource sqlSource) {
            // Only statements registered through this update path are wrapped. DeleteSqlSource
            // therefore marks the logic-delete UPDATE, and statements registered by other paths
            // carry no isLogicDelete flag.
            return super.addUpdateMappedStatement(mapperClass, modelClass, id, new DeleteSqlSource(sqlSource));
        }
    }

    /**
     * 自定义物理删除添加逻辑删除默认参数
     */
    public static class CustomDeleteByMap extends DeleteByMap {

        @Override
        protected String sqlLogicSet(TableInfo table) {
            return super.sqlLogicSet(table) + COMMA + generateLogicDeleteDataFill(table);
        }

        @Override
        protected MappedStatement addUpdateMappedStatement(Class<?> mapperClass, Class<?> modelClass, String id,
                                                           SqlSource sqlSource) {
            return super.addUpdateMappedStatement(mapperClass, modelClass, id, new DeleteSqlSource(sqlSource));
        }
    }

    /**
     * 自定义物理删除添加逻辑删除默认参数
     */
    public static class CustomDeleteById extends DeleteById {

        @Override
        protected String sqlLogicSet(TableInfo table) {
            // Same extension as CustomDelete; the four subclasses share the static helper, so a
            // change to the filled columns is made in one place.
            return super.sqlLogicSet(table) + COMMA + generateLogicDeleteDataFill(table);
        }

        @Override
        protected MappedStatement addUpdateMappedStatement(Class<?> mapperClass, Class<?> modelClass, String id,
                                                           SqlSource sqlSource) {
            return super.addUpdateMappedStatement(mapperClass, modelClass, id, new DeleteSqlSource(sqlSource));
        }
    }

    /**
     * 自定义物理删除添加逻辑删除默认参数
     */
    public static class CustomDeleteBatchByIds extends DeleteBatchByIds {

        @Override
        protected String sqlLogicSet(TableInfo table) {
            return super.sqlLogicSet(table) + COMMA + generateLogicDeleteDataFill(table);
        }

        @Override
        protected MappedStatement addUpdateMappedStatement(Class<?> mapperClass, Class<?> modelClass, String id,
                                                           SqlSource sqlSource) {
            return super.addUpdateMappedStatement(mapperClass, modelClass, id, new DeleteSqlSource(sqlSource));
        }
    }


}
