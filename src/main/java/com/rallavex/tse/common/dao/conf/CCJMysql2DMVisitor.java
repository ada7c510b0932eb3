/*
 * Rewrites a parsed MySQL statement tree in place. The rewrites cover LIMIT forms, date_format,
 * find_in_set, uuid, placeholders inside concat, and one column name. Statements are rewritten by
 * accepting this visitor, and the changes appear when the tree is printed afterwards. The SELECT,
 * INSERT, UPDATE and DELETE visits walk each clause. They hand expressions to the shared
 * expression visitor, FROM items and joins to the from-item visitor, and query bodies to the
 * select visitor. These three inner visitors are created once per instance and call one another,
 * so sub-selects in any position get the same rewrites.
 */
package com.rallavex.tse.common.dao.conf;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.StatementVisitorAdapter;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItemVisitorAdapter;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.ValuesList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.statement.values.ValuesStatement;

import org.apache.commons.lang3.StringUtils;

public class CCJMysql2DMVisitor extends StatementVisitorAdapter {

    /**
     * Must stay declared before expressVisitor. MyExpressVisitor's constructor reads this field,
     * and fields initialize in declaration order, so moving it below would hand a null select
     * visitor to sub-selects inside expressions.
     */
    private final SelectVisitor selectVisitor = new MySelectVisitor();
    /**
     * One expression visitor serves every clause and also MyLimit. Its only state is the fixed
     * column mapping, so reusing it across statements carries nothing over.
     */
    private final MyExpressVisitor expressVisitor = new MyExpressVisitor();
    private final MyFromItemVisitor fromItemVisitor = new MyFromItemVisitor();

    @Override
    public void visit(Select select) {
        // CTE bodies are rewritten before the main body, and each WithItem sends its sub-select
        // through the from-item visitor.
        if(CollectionUtils.isNotEmpty(select.getWithItemsList())) {
            for (WithItem withItem : select.getWithItemsList()) {
                withItem.accept(selectVisitor);
            }
        }
        // The main body may be a plain select or a set operation, and the select visitor
        // dispatches to the matching visit.
        select.getSelectBody().accept(new MySelectVisitor());
    }

    @Override
    public void visit(Delete delete) {
        // The LIMIT node is replaced rather than edited, so the wrapper's toString decides how it
        // prints. Building the wrapper also visits its row count and offset.
        if(Objects.nonNull(delete.getLimit()))
            delete.setLimit(new MyLimit(delete.getLimit()));

        // Join is not a FromItem, so each join goes to the from-item visitor's own visit(Join).
        // That method walks the right item, the ON expressions and the USING columns.
        if(CollectionUtils.isNotEmpty(delete.getJoins())) {
             for (Join join: delete.getJoins()) {
                 fromItemVisitor.visit(join);
             }
        }

        if(Objects.nonNull(delete.getWhere()))
            delete.getWhere().accept(expressVisitor);

        if(Objects.nonNull(delete.getTable()))
            delete.getTable().accept(fromItemVisitor);

        if(Objects.nonNull(delete.getOrderByElements())) {
            for (OrderByElement orderByElement : delete.getOrderByElements()) {
                orderByElement.getExpression().accept(expressVisitor);
            }
        }

        // Multi-table DELETE targets are visited, but visiting a Table makes no change.
        if(Objects.nonNull(delete.getTables())) {
            for (Table table : delete.getTables()) {
                table.accept(fromItemVisitor);
            }
        }
    }

    @Override
    public void visit(Update update) {

        if(CollectionUtils.isNotEmpty(update.getExpressions())) {
            for (Expression expression : update.getExpressions()) {
                expression.accept(expressVisitor);
            }
        }

        // For each SET group, target columns get the column rename and value expressions get the
        // function rewrites.
        if(CollectionUtils.isNotEmpty(update.getUpdateSets())) {
            for (UpdateSet updateSet : update.getUpdateSets()) {
                if(CollectionUtils.isNotEmpty(updateSet.getColumns())) {
                    for (Column column : updateSet.getColumns()) {
                        column.accept(expressVisitor);
                    }
                }

                if(CollectionUtils.isNotEmpty(updateSet.getColumns())) {
                    for (Expression expression : updateSet.getExpressions()) {
                        expression.accept(expressVisitor);
                    }
                }
            }
        }

        if(Objects.nonNull(update.getLimit()))
            update.setLimit(new MyLimit(update.getLimit()));

        if(CollectionUtils.isNotEmpty(update.getJoins())) {
            for (Join join: update.getJoins()) {
                fromItemVisitor.visit(join);
            }
        }

        // Joins placed before the SET clause go through the same join handling as the ordinary
        // joins.
        if(CollectionUtils.isNotEmpty(update.getStartJoins())) {
            for (Join join: update.getStartJoins()) {
                fromItemVisitor.visit(join);
            }
        }

        if(Objects.nonNull(update.getWhere()))
            update.getWhere().accept(expressVisitor);

        if(Objects.nonNull(update.getColumns())) {
            for (Column column : update.getColumns()) {
                column.accept(expressVisitor);
            }
        }

        if(Objects.nonNull(update.getFromItem()))
            update.getFromItem().accept(fromItemVisitor);

        // A nested Select is a Statement, so it re-enters this visitor's visit(Select), which also
        // covers its WITH items.
        if(Objects.nonNull(update.getSelect()))
            update.getSelect().accept(this);

        if(Objects.nonNull(update.getTable()))
            update.getTable().accept(fromItemVisitor);

        if(Objects.nonNull(update.getOrderByElements())) {
            for (OrderByElement orderByElement : update.getOrderByElements()) {
                orderByElement.getExpression().accept(expressVisitor);
            }
        }

        // RETURNING items get the same select-item handling as a SELECT list, including the rename
        // and the alias.
        if(Objects.nonNull(update.getReturningExpressionList())) {
            for (SelectItem selectExpressionItem : update.getReturningExpressionList()) {
                selectExpressionItem.accept(expressVisitor);
            }
        }

    }

    @Override
    public void visit(Insert insert) {

        if(Objects.nonNull(insert.getColumns())) {
            for (Column column : insert.getColumns()) {
                column.accept(expressVisitor);
            }
        }

        // Same route as in UPDATE: the INSERT ... SELECT source re-enters visit(Select) on this
        // visitor.
        if(Objects.nonNull(insert.getSelect()))
            insert.getSelect().accept(this);

        if(Objects.nonNull(insert.getTable()))
            insert.getTable().accept(fromItemVisitor);

        if(Objects.nonNull(insert.getReturningExpressionList())) {
            for (SelectItem selectExpressionItem : insert.getReturningExpressionList()) {
                selectExpressionItem.accept(expressVisitor);
            }
        }

        // The VALUES rows are visited as an ItemsList, so function calls and placeholders inside
        // the rows get the rewrites.
        if(Objects.nonNull(insert.getItemsList()))
            insert.getItemsList().accept(expressVisitor);

        if(Objects.nonNull(insert.getSetColumns())) {
            for (Column column : insert.getSetColumns()) {
                column.accept(expressVisitor);
            }
        }

        if(Objects.nonNull(insert.getSetExpressionList())) {
            for (Expression expression : insert.getSetExpressionList()) {
                expression.accept(expressVisitor);
            }
        }

        // ON DUPLICATE KEY UPDATE columns and values are visited like SET pairs, and the clause
        // itself is kept as it is.
        if(Objects.nonNull(insert.getDuplicateUpdateColumns())) {
            for (Column column : insert.getDuplicateUpdateColumns()) {
                column.accept(expressVisitor);
            }
        }

        if(Objects.nonNull(insert.getDuplicateUpdateExpressionList())) {
            for (Expression expression : insert.getDuplicateUpdateExpressionList()) {
                expression.accept(expressVisitor);
            }
        }

    }

    /**
     * Placeholder that prints with a cast suffix, so ? becomes ?::text. The index, fixed-index
     * flag and AST node are copied so that a numbered placeholder keeps its number.
     */
    class TypedJdbcParameter extends JdbcParameter {
        private String type;

        public TypedJdbcParameter(JdbcParameter jdbcParameter, String type) {
            this.type = type;
            this.setIndex(jdbcParameter.getIndex());
            this.setUseFixedIndex(jdbcParameter.isUseFixedIndex());
            this.setASTNode(jdbcParameter.getASTNode());
        }

        @Override
        public String toString() {
            return super.toString() + "::" + type;
        }
    }

    /**
     * Renders LIMIT in the "LIMIT n OFFSET m" form; "LIMIT ?, ?" becomes "OFFSET ? ROWS FETCH NEXT ?
     * ROWS ONLY" so the placeholders keep their binding order.
     */
    class MyLimit extends Limit {
        /**
         * Rendering reads this original Limit, not the fields copied below, so setters called
         * later on the wrapper do not change the output.
         */
        private final Limit limit;

        public MyLimit(Limit limit) {
            this.limit = limit;

            this.setLimitAll(limit.isLimitAll());
            this.setLimitNull(limit.isLimitNull());
            this.setOffset(limit.getOffset());
            this.setRowCount(limit.getRowCount());

            // Expressions in the row count and offset are visited so that they get the same
            // rewrites as elsewhere.
            if(Objects.nonNull(limit.getRowCount()))
                limit.getRowCount().accept(expressVisitor);

            if(Objects.nonNull(limit.getOffset()))
                limit.getOffset().accept(expressVisitor);
        }

        @Override
        public String toString() {
            // MySQL "LIMIT 10, 20" (offset 10, row count 20) renders as " LIMIT 20 OFFSET 10".
            // "LIMIT ?, ?" binds the offset first: keep that order so the placeholders still match
            if (limit.getOffset() instanceof JdbcParameter && limit.getRowCount() instanceof JdbcParameter) {
                return " OFFSET " + limit.getOffset() + " ROWS FETCH NEXT " + limit.getRowCount() + " ROWS ONLY";
            }
            // Reached when at most one side is a placeholder. For example, LIMIT 10, ? has offset
            // 10 and row count ?, and it prints as " LIMIT ? OFFSET 10".
            String retVal = " LIMIT " + limit.getRowCount();
            if (limit.getOffset() != null) {
                retVal = retVal + " OFFSET " + limit.getOffset();
            }
            return retVal;
        }
    }

    /**
     * Maps MySQL date-format tokens to pattern letters, e.g. "%Y-%m-%d %H:%i" becomes "yyyy-MM-dd
     * HH24:mi".
     */
    private String convertDateFormat(String value) {
        // Every occurrence of each token is replaced. None of the outputs contains %, so a later
        // replace cannot alter an earlier result. Unlisted tokens such as %y stay as they are.
        // Example: "%H:%i:%s" gives "HH24:mi:ss".
        return value.replace("%Y", "yyyy")
                    .replace("%m", "MM")
                    .replace("%d", "dd")
                    .replace("%H", "HH24")
                    .replace("%i", "mi")
                    .replace("%s", "ss");
    }

    /**
     * 处理MySQL的个性化函数,改写成达梦数据库支持的语法
     */
    class MyExpressVisitor extends ExpressionVisitorAdapter {

        MyExpressVisitor() {
            // sub-selects in expressions (IN, EXISTS, scalar) get the same rewrites
            setSelectVisitor(selectVisitor);
        }

        /**
         * Keys are lower-case because both lookups lower-case the name with Locale.ROOT first.
         * Further renames belong here as lower-case keys.
         */
        private final Map<String, String> COLUMN_MAPPING = ImmutableMap.of(
                "versions", "version_code"
        );

        @Override
        public void visit(Column column) {
            super.visit(column);

            // The lookup ignores case, so VERSIONS and Versions both become version_code. Any
            // table qualifier on the column is left as it is.
            String columnName = column.getColumnName();
            if (StringUtils.isNotBlank(columnName)) {
                // 将关键字与列名对应，并替换
                String lowerName = columnName.toLowerCase(Locale.ROOT);
                if (COLUMN_MAPPING.containsKey(lowerName)) {
                    column.setColumnName(COLUMN_MAPPING.get(lowerName));
                }
            }
        }

        @Override
        public void visit(Function function) {
            // Arguments are visited before this function is rewritten, so nested calls are handled
            // inner first. Nodes built below for find_in_set are not visited again.
            super.visit(function);

            String name = function.getName();
            // date_format => to_char
            // %Y-%m-%d %H:%i => yyyy-MM-dd HH24:mi, %s => ss
            if ("date_format".equalsIgnoreCase(name)) {
                // Only string-literal arguments are converted, so a format passed as a placeholder
                // or a column keeps its MySQL tokens.
                ExpressionList parameters = function.getParameters();

                function.setName("to_char");
                for (Expression expression : parameters.getExpressions()) {
                    if (expression instanceof StringValue) {
                        StringValue sv = (StringValue) expression;
                        sv.setValue(convertDateFormat(sv.getValue()));
                    }
                }
            }
            // find_in_set(?, assign_id)
            // => (INSTR(',' || assign_id || ',', ',' || ? || ',') > 0)
            else if ("find_in_set".equalsIgnoreCase(name)) {
                // an empty name leaves only the parenthesised parameters
                function.setName(CollectionUtils.emptyList());

                // Requires at least two arguments, because get(0) and get(1) are read below; fewer
                // throw IndexOutOfBoundsException.
                ExpressionList parameters = function.getParameters();

                JdbcParameter leftParam = new JdbcParameter();
                Function instrFunc = new Function();
                instrFunc.setName("INSTR");
                Expression leftPart1 = new StringValue(",");
                // The second argument is rebuilt as a Column from its printed text, so whatever
                // was there prints unchanged inside the concatenation.
                Expression postTaskIdsCol = new Column(parameters.getExpressions().get(1).toString());
                Concat leftPart2 = new Concat();
                leftPart2.setLeftExpression(leftPart1);
                leftPart2.setRightExpression(postTaskIdsCol);
                Concat leftArg = new Concat();
                leftArg.setLeftExpression(leftPart2);
                leftArg.setRightExpression(new StringValue(","));

                // Create the expression ',' || ... || ","
                Concat rightPart1 = new Concat();
                rightPart1.setLeftExpression(new StringValue(","));
                // The first argument node itself is reused, so a placeholder there keeps its place
                // in the binding order.
                rightPart1.setRightExpression(parameters.getExpressions().get(0));
                Concat rightArg = new Concat();
                rightArg.setLeftExpression(rightPart1);
                rightArg.setRightExpression(new StringValue(","));
                instrFunc.setParameters(new ExpressionList(leftArg, rightArg));

                // Create a LongValue for the right side of the binary expression
                Expression zero = new LongValue(0L);
                // Replace the parameters of find_in_set(?, assign_id) with the new condition
                GreaterThan condition = new GreaterThan();
                condition.setLeftExpression(instrFunc);
                condition.setRightExpression(zero);

                // The argument list is replaced rather than the Function node, so the parent
                // expression keeps pointing at the same node and needs no change.
                parameters.setExpressions(Collections.singletonList(condition));
            }
            // uuid() => gen_random_uuid()
            else if ("uuid".equalsIgnoreCase(name)) {
                function.setName("gen_random_uuid");
            }
            // concat(?, ?) => concat(?::text, ?::text)
            else if ("concat".equalsIgnoreCase(name)) {
                ExpressionList parameters = function.getParameters();
                // Only bare placeholders get the text cast; literals and columns are left alone.
                // For example, concat('a', ?) prints as concat('a', ?::text).
                for (int i = 0; i < parameters.getExpressions().size(); i++) {
                    Expression expression = parameters.getExpressions().get(i);
                    if (expression instanceof JdbcParameter) {
                        parameters.getExpressions().set(i, new TypedJdbcParameter((JdbcParameter) expression, "text"));
                    }
                }
            }
        }

        @Override
        public void visit(AndExpression expr) {
            // Both operands are recursed into through the shared visitor, so columns and functions
            // on each side of the AND are rewritten.
            if(expr.getLeftExpression() != null)
                expr.getLeftExpression().accept(expressVisitor);
            if(expr.getRightExpression() != null)
                expr.getRightExpression().accept(expressVisitor);
        }

        @Override
        public void visit(Parenthesis parenthesis) {
            // A parenthesised group is unwrapped one level and its inner expression visited, so
            // conditions like (a AND b) are still reached.
            if(parenthesis.getExpression() != null)
                parenthesis.getExpression().accept(expressVisitor);
        }

        @Override
        public void visit(StringValue value) {
            // string literals are left unchanged
        }

        @Override
        public void visit(SelectExpressionItem item) {
            // Non-column expressions skip the rename and are visited at the end of this block. A
            // renamed column is visited there too, but version_code is not a mapping key, so it is
            // not renamed twice.
            if (item.getExpression() != null) {
                // 检查表达式是否是一个列名，并且是否需要设置别名
                if (item.getExpression() instanceof Column) {
                    Column column = (Column) item.getExpression();
                    String originalColumnName = column.getColumnName();
                    // 如果列名是关键字且没有别名，设置别名为原始列名
                    if (StringUtils.isNotBlank(originalColumnName)) {
                        String lowerName = originalColumnName.toLowerCase(Locale.ROOT);
                        if (COLUMN_MAPPING.containsKey(lowerName)) {
                            String mappedColumnName = COLUMN_MAPPING.get(lowerName);
                            column.setColumnName(mappedColumnName);

                            if (item.getAlias() == null) {
                                // An unaliased renamed column is aliased to its quoted original
                                // name, so select versions prints as select version_code
                                // "versions", with no AS because the flag is false.
                                item.setAlias(new Alias(aroundQuote(originalColumnName), false));
                            }
                        }
                    }
                }

                // 继续进行其他表达式的处理
                item.getExpression().accept(this);
            }
        }
    }

    /**
     * FROM items are walked only to reach nested queries and join conditions; table references are
     * left unchanged.
     */
    class MyFromItemVisitor extends FromItemVisitorAdapter {
        @Override
        public void visit(SubSelect subSelect) {
            subSelect.getSelectBody().accept(selectVisitor);
        }

        /**
         * Not an override. Callers invoke this directly for each join, and SubJoin below uses it
         * for its join list.
         */
        public void visit(Join join) {
            join.getRightItem().accept(fromItemVisitor);
            for (Expression onExpression : join.getOnExpressions()) {
                onExpression.accept(expressVisitor);
            }

            for (Column usingColumn : join.getUsingColumns()) {
                usingColumn.accept(expressVisitor);
            }

        }

        /**
         * A parenthesised join group: its leading item is visited first, then each join with its
         * conditions.
         */
        @Override
        public void visit(SubJoin subjoin) {
            if(Objects.nonNull(subjoin.getLeft()))
                subjoin.getLeft().accept(fromItemVisitor);

            if(CollectionUtils.isNotEmpty(subjoin.getJoinList())) {
                for (Join join : subjoin.getJoinList()) {
                    this.visit(join);
                }
            }

        }

        @Override
        public void visit(Table table) {
        }

        @Override
        public void visit(LateralSubSelect lateralSubSelect) {
            super.visit(lateralSubSelect);
        }

        @Override
        public void visit(ValuesList valuesList) {
            super.visit(valuesList);
        }
    }

    /**
     * Handles each kind of query body. Plain selects, set operations, WITH items and VALUES bodies
     * all arrive here through the shared selectVisitor.
     */
    class MySelectVisitor implements SelectVisitor {

        /**
         * Rewrites the limit, the select list, the FROM item, the WHERE clause, the joins, GROUP BY,
         * HAVING and ORDER BY of one query block.
         */
        @Override
        public void visit(PlainSelect plainSelect) {

            // The limit is wrapped first, and MyLimit's constructor visits its row count and
            // offset.
            if(Objects.nonNull(plainSelect.getLimit()))
                plainSelect.setLimit(new MyLimit(plainSelect.getLimit()));


            // Requires a non-null select list. Each item goes to the expression visitor's
            // SelectExpressionItem handling for the rename and alias.
            for (SelectItem selectItem : plainSelect.getSelectItems()) {
                selectItem.accept(expressVisitor);
            }
            if(Objects.nonNull(plainSelect.getFromItem()))
                plainSelect.getFromItem().accept(fromItemVisitor);
            if(Objects.nonNull(plainSelect.getWhere()))
                plainSelect.getWhere().accept(expressVisitor);
            if(CollectionUtils.isNotEmpty(plainSelect.getJoins())) {
                for (Join join : plainSelect.getJoins()) {
                    fromItemVisitor.visit(join);
                }
            }
            // GROUP BY expressions are visited as one ItemsList.
            if(Objects.nonNull(plainSelect.getGroupBy()))
                plainSelect.getGroupBy().getGroupByExpressionList().accept(expressVisitor);
            if(Objects.nonNull(plainSelect.getHaving()))
                plainSelect.getHaving().accept(expressVisitor);
            if(Objects.nonNull(plainSelect.getOrderByElements())) {
                for (OrderByElement orderByElement : plainSelect.getOrderByElements()) {
                    orderByElement.getExpression().accept(expressVisitor);
                }
            }

        }

        @Override
        public void visit(SetOperationList setOperationList) {

            // Each branch of a UNION or similar set is rewritten as its own query block before the
            // set's shared LIMIT and ORDER BY.
            for (SelectBody select : setOperationList.getSelects()) {
                select.accept(selectVisitor);
            }

            if(Objects.nonNull(setOperationList.getLimit()))
                setOperationList.setLimit(new MyLimit(setOperationList.getLimit()));

            if(Objects.nonNull(setOperationList.getOrderByElements())) {
                for (OrderByElement orderByElement : setOperationList.getOrderByElements()) {
                    orderByElement.getExpression().accept(expressVisitor);
                }
            }


        }

        @Override
        public void visit(WithItem withItem) {
            // The WITH column list is visited, then the CTE body through the from-item visitor's
            // SubSelect handling, then its select items.
            if(Objects.nonNull(withItem.getItemsList()))
                withItem.getItemsList().accept(expressVisitor);
            withItem.getSubSelect().accept(fromItemVisitor);

            if(Objects.nonNull(withItem.getWithItemList())) {
                for (SelectItem selectItem : withItem.getWithItemList()) {
                    selectItem.accept(expressVisitor);
                }
            }
        }

        @Override
        public void visit(ValuesStatement valuesStatement) {
            // A bare VALUES body: its rows are walked as an ItemsList.
            ItemsList expressions = valuesStatement.getExpressions();
            expressions.accept(expressVisitor);
        }
    }

    /**
     * Wraps the value in double quotes, so versions becomes "versions" for use as an alias.
     */
    private static String aroundQuote(String value) {
        return "\"" + value + "\"";
    }
}
