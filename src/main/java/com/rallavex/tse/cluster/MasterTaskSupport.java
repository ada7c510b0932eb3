/*
 * Publishes a bean named masterOnlyTaskTypes, a set of nine task type codes that other beans can
 * inject by that qualifier; a contains check on it is an exact, case-sensitive string match.
 */
package com.rallavex.tse.cluster;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MasterTaskSupport {

    @Bean("masterOnlyTaskTypes")
    public Set<String> masterOnlyTaskTypes() {
        // Copying into a HashSet gives fast contains lookups and a set that can grow, which a list
        // from Arrays.asList cannot.
        return new HashSet<>(Arrays.asList(
                "COMPLETE_CHECK",
                "CAN_MV",
                "CAN_DATASET",
                "TARDIS_EXPORT_TASK",
                "TARDIS_TASK_MANAGE",
                "TARDIS_RP",
                "TARDIS_TABLE",
                "DEPENDENT",
                "RP_DEPENDENCY_CHECK"
        ));
    }

}
