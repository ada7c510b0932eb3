/*
 * Holds the string type codes for task types. The observer handles RP and TABLE.
 */
package com.rallavex.tse.tasks.tarids;

public class TardisTaskType {
    public final static String RP = "TARDIS_RP";
    public final static String TABLE = "TARDIS_TABLE";

    public final static String TARDIS_EXPORT_TASK = "TARDIS_EXPORT_TASK";

    public final static String TARDIS_TASK_MANAGE = "TARDIS_TASK_MANAGE";

    public static final String TARDIS_TASK_DATA_QUALITY = "TARDIS_DATA_QUALITY";


}
