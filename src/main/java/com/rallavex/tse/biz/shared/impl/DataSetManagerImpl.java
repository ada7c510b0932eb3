/*
 * Registers a Spring component implementing DataSetManager that holds only a static SLF4J logger
 * and declares no methods.
 */
package com.rallavex.tse.biz.shared.impl;

import com.rallavex.tse.biz.shared.DataSetManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DataSetManagerImpl implements DataSetManager {
    private static final Logger log = LoggerFactory.getLogger(DataSetManagerImpl.class);

}
