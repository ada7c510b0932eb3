/*
 * Describes a field as a serializable node whose kind is one of the DerivedType values, carrying
 * an operation, a name, an alias, a distinct flag and child fields, so nested fields form a tree.
 */
package com.rallavex.tse.service.integration.service.metastore.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Field implements Serializable {

    private static final long serialVersionUID = -1598335266805736601L;

    public enum DerivedType{
        process, literal, ref, agg
    }

    private DerivedType derivedType;

    /**
     * run function or process
     */
    private String op;

    /**
     * field name
     */
    private String name;

    /**
     * process sub-child
     */
    private List<Field> fields;

    /**
     * alias
     */
    private String aliasName;

    /**
     * distinct
     */
    private Boolean distinct;

    /**
     * The arguments come in a different order from the field declarations (name, alias, distinct,
     * type, op, children), so positional calls must follow this signature.
     */
    public Field(String name, String aliasName, Boolean distinct, DerivedType derivedType, String op,
            List<Field> fields) {
        this.derivedType = derivedType;
        this.op = op;
        this.name = name;
        this.fields = fields;
        this.aliasName = aliasName;
        this.distinct = distinct;
    }
}
