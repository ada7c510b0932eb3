/*
 * Rewrites a parsed MySQL statement tree in place so that it prints as SQL that PostgreSQL
 * accepts. The statement-level visit methods walk SELECT, INSERT, UPDATE and DELETE and hand the
 * work to three helpers. Expressions go to MyExpressVisitor, FROM items and joins go to
 * MyFromItemVisitor, and query bodies go to MySelectVisitor. The helpers call one another through
 * shared fields, so subqueries in conditions, joins, CTEs and SET clauses all get the same
 * rewrites. LIMIT nodes are swapped for MyLimit. date_format becomes to_char with a converted
 * pattern, find_in_set becomes an = ANY(string_to_array(...)) test, uuid becomes gen_random_uuid,
 * and placeholders inside concat are cast to text. Nothing is returned; the changes show when the
 * statement is printed afterwards.
 */
package com.rallavex.tse.common.dao.conf;

import com.rallavex.starmap.common.utils.CollectionUtils;

import java.util.Collections;
import java.util.Objects;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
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

public class CCJMysql2PGVisitor extends StatementVisitorAdapter
{
    /**
     * One shared instance of each helper, and the helpers reach each other through these fields.
     * Declaration order matters: selectVisitor is initialised before expressVisitor, whose
     * constructor reads it.
     */
    private final SelectVisitor selectVisitor = new MySelectVisitor();

    private final MyExpressVisitor expressVisitor = new MyExpressVisitor();

    private final MyFromItemVisitor fromItemVisitor = new MyFromItemVisitor();


    @Override
    public void visit(Select select)
    {
        // WITH items are rewritten before the main body, so CTE queries get the same treatment as
        // the outer query.
        if (CollectionUtils.isNotEmpty(select.getWithItemsList()))
        {
            for (WithItem withItem : select.getWithItemsList())
            {
                withItem.accept(selectVisitor);
            }
        }
        SelectBody selectBody = select.getSelectBody();
        // accept dispatches on the body type, for example PlainSelect or SetOperationList, to the
        // matching MySelectVisitor method.
        selectBody.accept(new MySelectVisitor());
    }

    @Override
    public void visit(Delete delete)
    {
        if (Objects.nonNull(delete.getLimit()))
        {
            // The LIMIT node is replaced rather than edited, so the statement prints the wrapper's
            // form; building the wrapper also visits the row count and offset expressions.
            delete.setLimit(new MyLimit(delete.getLimit()));
        }
        if (CollectionUtils.isNotEmpty(delete.getJoins()))
        {
            for (Join join : delete.getJoins())
            {
                // Join is not a FromItem, so each join goes straight to the helper's own
                // visit(Join) instead of through accept.
                fromItemVisitor.visit(join);
            }
        }
        if (Objects.nonNull(delete.getWhere()))
        {
            delete.getWhere().accept(expressVisitor);
        }
        if (Objects.nonNull(delete.getTable()))
        {
            delete.getTable().accept(fromItemVisitor);
        }
        if (Objects.nonNull(delete.getOrderByElements()))
        {
            for (OrderByElement orderByElement : delete.getOrderByElements())
            {
                orderByElement.getExpression().accept(expressVisitor);
            }
        }
        if (Objects.nonNull(delete.getTables()))
        {
            for (Table table : delete.getTables())
            {
                table.accept(fromItemVisitor);
            }
        }
    }

    @Override
    public void visit(Update update)
    {
        // Each part of the UPDATE that can hold expressions is visited in turn; parts that are
        // null or empty are skipped.
        if (CollectionUtils.isNotEmpty(update.getExpressions()))
        {
            for (Expression expression : update.getExpressions())
            {
                expression.accept(expressVisitor);
            }
        }
        if (CollectionUtils.isNotEmpty(update.getUpdateSets()))
        {
            for (UpdateSet updateSet : update.getUpdateSets())
            {
                if (CollectionUtils.isNotEmpty(updateSet.getColumns()))
                {
                    for (Column column : updateSet.getColumns())
                    {
                        column.accept(expressVisitor);
                    }
                }
                if (CollectionUtils.isNotEmpty(updateSet.getColumns()))
                {
                    for (Expression expression : updateSet.getExpressions())
                    {
                        expression.accept(expressVisitor);
                    }
                }
            }
        }
        if (Objects.nonNull(update.getLimit()))
        {
            update.setLimit(new MyLimit(update.getLimit()));
        }
        if (CollectionUtils.isNotEmpty(update.getJoins()))
        {
            for (Join join : update.getJoins())
            {
                fromItemVisitor.visit(join);
            }
        }
        if (CollectionUtils.isNotEmpty(update.getStartJoins()))
        {
            for (Join join : update.getStartJoins())
            {
                fromItemVisitor.visit(join);
            }
        }
        if (Objects.nonNull(update.getWhere()))
        {
            update.getWhere().accept(expressVisitor);
        }
        if (Objects.nonNull(update.getColumns()))
        {
            for (Column column : update.getColumns())
            {
                column.accept(expressVisitor);
            }
        }
        if (Objects.nonNull(update.getFromItem()))
        {
            update.getFromItem().accept(fromItemVisitor);
        }
        if (Objects.nonNull(update.getSelect()))
        {
            // The nested Select is a statement, so it re-enters this visitor's visit(Select),
            // which covers its WITH list and its body.
            update.getSelect().accept(this);
        }
        if (Objects.nonNull(update.getTable()))
        {
            update.getTable().accept(fromItemVisitor);
        }
        if (Objects.nonNull(update.getOrderByElements()))
        {
            for (OrderByElement orderByElement : update.getOrderByElements())
            {
                orderByElement.getExpression().accept(expressVisitor);
            }
        }
        if (Objects.nonNull(update.getReturningExpressionList()))
        {
            for (SelectItem selectExpressionItem : update.getReturningExpressionList())
            {
                // ExpressionVisitorAdapter also acts as a select-item visitor, so RETURNING items
                // get the same function rewrites.
                selectExpressionItem.accept(expressVisitor);
            }
        }
    }

    @Override
    public void visit(Insert insert)
    {
        if (Objects.nonNull(insert.getColumns()))
        {
            for (Column column : insert.getColumns())
            {
                column.accept(expressVisitor);
            }
        }
        if (Objects.nonNull(insert.getSelect()))
        {
            // Handles INSERT ... SELECT by going back through visit(Select), like the nested
            // select of an UPDATE.
            insert.getSelect().accept(this);
        }
        if (Objects.nonNull(insert.getTable()))
        {
            insert.getTable().accept(fromItemVisitor);
        }
        if (Objects.nonNull(insert.getReturningExpressionList()))
        {
            for (SelectItem selectExpressionItem : insert.getReturningExpressionList())
            {
                selectExpressionItem.accept(expressVisitor);
            }
        }
        if (Objects.nonNull(insert.getItemsList()))
        {
            // The adapter's items-list handling visits every value expression, so function calls
            // inside VALUES rows are rewritten.
            insert.getItemsList().accept(expressVisitor);
        }
        if (Objects.nonNull(insert.getSetColumns()))
        {
            for (Column column : insert.getSetColumns())
            {
                column.accept(expressVisitor);
            }
        }
        if (Objects.nonNull(insert.getSetExpressionList()))
        {
            for (Expression expression : insert.getSetExpressionList())
            {
                expression.accept(expressVisitor);
            }
        }
        if (Objects.nonNull(insert.getDuplicateUpdateColumns()))
        {
            // Columns and values of the duplicate-key update are visited like any other
            // expression, while the clause itself is left as it is.
            for (Column column : insert.getDuplicateUpdateColumns())
            {
                column.accept(expressVisitor);
            }
        }
        if (Objects.nonNull(insert.getDuplicateUpdateExpressionList()))
        {
            for (Expression expression : insert.getDuplicateUpdateExpressionList())
            {
                expression.accept(expressVisitor);
            }
        }
    }

    /**
     * A placeholder that prints with a PostgreSQL cast suffix: a plain ? with type "text" prints
     * as ?::text.
     */
    class TypedJdbcParameter extends JdbcParameter
    {
        private String type;

        public TypedJdbcParameter(JdbcParameter jdbcParameter, String type)
        {
            this.type = type;
            // Index, fixed-index flag and AST node are copied so that the placeholder numbers and
            // prints exactly as the original did, apart from the suffix.
            this.setIndex(jdbcParameter.getIndex());
            this.setUseFixedIndex(jdbcParameter.isUseFixedIndex());
            this.setASTNode(jdbcParameter.getASTNode());
        }

        @Override
        public String toString()
        {
            return super.toString() + "::" + type;
        }
    }

    /**
     * Replacement LIMIT node that keeps the parsed original and prints it in a form PostgreSQL
     * accepts.
     */
    class MyLimit extends Limit
    {
        private final Limit limit;

        public MyLimit(Limit limit)
        {
            this.limit = limit;
            this.setLimitAll(limit.isLimitAll());
            this.setLimitNull(limit.isLimitNull());
            this.setOffset(limit.getOffset());
            this.setRowCount(limit.getRowCount());
            // The original's row count and offset are visited once, when the wrapper is built, so
            // a function used in either is rewritten as well.
            if (Objects.nonNull(limit.getRowCount()))
            {
                limit.getRowCount().accept(expressVisitor);
            }
            if (Objects.nonNull(limit.getOffset()))
            {
                limit.getOffset().accept(expressVisitor);
            }
        }

        @Override
        public String toString()
        {
            // "LIMIT ?, ?" binds the offset first: keep that order so the placeholders still match
            if (limit.getOffset() instanceof JdbcParameter && limit.getRowCount() instanceof JdbcParameter)
            {
                // When both values are placeholders, they print as " OFFSET ? ROWS FETCH NEXT ?
                // ROWS ONLY". Any other mix of values falls through to the LIMIT/OFFSET form
                // below.
                return " OFFSET " + limit.getOffset() + " ROWS FETCH NEXT " + limit.getRowCount() + " ROWS ONLY";
            }
            // With literals, "LIMIT 10, 20" has offset 10 and row count 20 and prints as " LIMIT
            // 20 OFFSET 10"; without an offset only " LIMIT 20" is printed.
            String retVal = " LIMIT " + limit.getRowCount();
            if (limit.getOffset() != null)
            {
                retVal += " OFFSET " + limit.getOffset();
            }
            return retVal;
        }
    }

    /**
     * Maps MySQL date-format specifiers to to_char patterns by plain text replacement, so
     * '%Y-%m-%d %H:%i:%s' becomes 'yyyy-MM-dd HH24:mi:ss'. Specifiers outside these six are left
     * unchanged.
     */
    private String convertDateFormat(String value)
    {
        return value.replace("%Y", "yyyy")
                .replace("%m", "MM")
                .replace("%d", "dd")
                .replace("%H", "HH24")
                .replace("%i", "mi")
                .replace("%s", "ss");
    }

    /**
     * Rewrites function calls in place and descends into AND expressions and parentheses. Every
     * other expression type falls back to the adapter's default traversal.
     */
    class MyExpressVisitor extends ExpressionVisitorAdapter
    {
        MyExpressVisitor()
        {
            // 条件、SET 中的子查询（IN、EXISTS、标量子查询）同样改写
            setSelectVisitor(selectVisitor);
        }

        @Override
        public void visit(Function function)
        {
            // The adapter visits the arguments first, so nested calls are rewritten inside out
            // before this call's own name is checked.
            super.visit(function);

            String name = function.getName();

            if ("date_format".equalsIgnoreCase(name))
            {
                ExpressionList parameters = function.getParameters();
                function.setName("to_char");
                // Every string-literal argument is converted, not only the second one.
                // date_format(created, '%Y-%m-%d') prints as to_char(created, 'yyyy-MM-dd').
                for (Expression expression : parameters.getExpressions())
                {
                    if (expression instanceof StringValue)
                    {
                        StringValue sv = (StringValue) expression;
                        sv.setValue(convertDateFormat(sv.getValue()));
                    }
                }
            }
            else if ("find_in_set".equalsIgnoreCase(name))
            {
                // find_in_set(a, b) 转为 pg-sql：a = ANY(string_to_array(b, ','))
                function.setName(CollectionUtils.emptyList());
                // The two original arguments are reused. The second becomes string_to_array's
                // first argument and the first becomes the left side of the comparison, so
                // find_in_set(?, tags) leaves the single argument ? = ANY(string_to_array(tags,
                // ',')). At least two arguments are needed, or get(1) throws.
                ExpressionList parameters = function.getParameters();
                Function anyFunc = new Function();
                anyFunc.setName("ANY");
                Function stringToArray = new Function();
                stringToArray.setName("string_to_array");
                ExpressionList stringToArrayParam = new ExpressionList(parameters.getExpressions().get(1),
                        new StringValue(","));
                stringToArray.setParameters(stringToArrayParam);
                ExpressionList stringToArrayList = new ExpressionList(stringToArray);
                anyFunc.setParameters(stringToArrayList);

                EqualsTo equalsTo = new EqualsTo();
                equalsTo.setLeftExpression(parameters.getExpressions().get(0));
                equalsTo.setRightExpression(anyFunc);

                parameters.setExpressions(Collections.singletonList(equalsTo));
            }
            else if ("uuid".equalsIgnoreCase(name))
            {
                function.setName("gen_random_uuid");
            }
            else if ("concat".equalsIgnoreCase(name))
            {
                // 采用 type-cast 的形式将 concat 中的 jdbc 参数限定为字符串类型
                ExpressionList parameters = function.getParameters();
                // 对 concat 中的参数进行替换
                for (int i = 0; i < parameters.getExpressions().size(); i++)
                {
                    Expression expression = parameters.getExpressions().get(i);
                    if (expression instanceof JdbcParameter)
                    {
                        // The argument is replaced by index in the same list, so concat(?, name)
                        // becomes concat(?::text, name); the list must therefore allow set.
                        parameters.getExpressions().set(i, new TypedJdbcParameter((JdbcParameter) expression, "text"));
                    }
                }
            }
        }

        @Override
        public void visit(AndExpression expr)
        {
            // Both sides go through the shared expression visitor, so function calls on either
            // side of AND are rewritten, including nested AND chains.
            if (expr.getLeftExpression() != null)
            {
                expr.getLeftExpression().accept(expressVisitor);
            }
            if (expr.getRightExpression() != null)
            {
                expr.getRightExpression().accept(expressVisitor);
            }
        }

        @Override
        public void visit(Parenthesis parenthesis)
        {
            // The inner expression of a parenthesised group is visited, so calls inside brackets
            // such as (find_in_set(?, tags)) are reached.
            if (parenthesis.getExpression() != null)
            {
                parenthesis.getExpression().accept(expressVisitor);
            }
        }

        @Override
        public void visit(StringValue value)
        {
        }
    }

    /**
     * Walks FROM items only to reach subqueries and joins; plain table names need no change.
     */
    class MyFromItemVisitor extends FromItemVisitorAdapter
    {

        @Override
        public void visit(SubSelect subSelect)
        {
            // A derived table's body goes to the select visitor, so its LIMIT, functions and joins
            // are rewritten like a top-level query.
            subSelect.getSelectBody().accept(selectVisitor);
        }

        /**
         * Not part of the FromItemVisitor interface, so callers invoke it directly with each Join.
         * The joined item is visited first, then every ON condition and every USING column.
         */
        public void visit(Join join)
        {
            join.getRightItem().accept(fromItemVisitor);
            for (Expression onExpression : join.getOnExpressions())
            {
                onExpression.accept(expressVisitor);
            }
            for (Column usingColumn : join.getUsingColumns())
            {
                usingColumn.accept(expressVisitor);
            }
        }

        @Override
        public void visit(SubJoin subjoin)
        {
            // A bracketed join group is handled as its left item followed by each of its joins,
            // through the same visit(Join).
            if (Objects.nonNull(subjoin.getLeft()))
            {
                subjoin.getLeft().accept(fromItemVisitor);
            }
            if (CollectionUtils.isNotEmpty(subjoin.getJoinList()))
            {
                for (Join join : subjoin.getJoinList())
                {
                    this.visit(join);
                }
            }
        }

        @Override
        public void visit(Table tableName)
        {
        }

        @Override
        public void visit(LateralSubSelect lateralSubSelect)
        {
            super.visit(lateralSubSelect);
        }

        @Override
        public void visit(ValuesList valuesList)
        {
            super.visit(valuesList);
        }
    }

    /**
     * Rewrites query bodies: plain selects, set operations, CTE items and VALUES statements.
     */
    class MySelectVisitor implements SelectVisitor
    {
        @Override
        public void visit(PlainSelect plainSelect)
        {
            if (Objects.nonNull(plainSelect.getLimit()))
            {
                // The LIMIT is wrapped before the other clauses are visited; the wrapper visits
                // its own expressions, so the order does not affect the result.
                plainSelect.setLimit(new MyLimit(plainSelect.getLimit()));
            }
            for (SelectItem selectItem : plainSelect.getSelectItems())
            {
                selectItem.accept(expressVisitor);
            }
            if (Objects.nonNull(plainSelect.getFromItem()))
            {
                plainSelect.getFromItem().accept(fromItemVisitor);
            }
            if (Objects.nonNull(plainSelect.getWhere()))
            {
                plainSelect.getWhere().accept(expressVisitor);
            }
            if (CollectionUtils.isNotEmpty(plainSelect.getJoins()))
            {
                for (Join join : plainSelect.getJoins())
                {
                    fromItemVisitor.visit(join);
                }
            }
            if (Objects.nonNull(plainSelect.getGroupBy()))
            {
                // GROUP BY expressions are visited as one expression list, so function calls used
                // as grouping keys are rewritten too.
                plainSelect.getGroupBy().getGroupByExpressionList().accept(expressVisitor);
            }
            if (Objects.nonNull(plainSelect.getHaving()))
            {
                plainSelect.getHaving().accept(expressVisitor);
            }
            if (Objects.nonNull(plainSelect.getOrderByElements()))
            {
                for (OrderByElement orderByElement : plainSelect.getOrderByElements())
                {
                    orderByElement.getExpression().accept(expressVisitor);
                }
            }
        }

        @Override
        public void visit(SetOperationList setOperationList)
        {
            // Each branch of the set operation is rewritten separately, then the LIMIT and ORDER
            // BY that apply to the combined result.
            for (SelectBody select : setOperationList.getSelects())
            {
                select.accept(selectVisitor);
            }
            if (Objects.nonNull(setOperationList.getLimit()))
            {
                setOperationList.setLimit(new MyLimit(setOperationList.getLimit()));
            }
            if (Objects.nonNull(setOperationList.getOrderByElements()))
            {
                for (OrderByElement orderByElement : setOperationList.getOrderByElements())
                {
                    orderByElement.getExpression().accept(expressVisitor);
                }
            }
        }

        @Override
        public void visit(WithItem withItem)
        {
            if (Objects.nonNull(withItem.getItemsList()))
            {
                withItem.getItemsList().accept(expressVisitor);
            }
            // The CTE body is a SubSelect, so it routes through MyFromItemVisitor.visit(SubSelect)
            // back into this select visitor.
            withItem.getSubSelect().accept(fromItemVisitor);
            if (Objects.nonNull(withItem.getWithItemList()))
            {
                for (SelectItem selectItem : withItem.getWithItemList())
                {
                    selectItem.accept(expressVisitor);
                }
            }
        }

        @Override
        public void visit(ValuesStatement valuesStatement)
        {
            ItemsList expressions = valuesStatement.getExpressions();
            // A bare VALUES statement only has row expressions, which the expression visitor walks
            // like the VALUES of an INSERT.
            expressions.accept(expressVisitor);
        }
    }
}
