package com.rallavex.tse.biz.shared.impl;

import com.rallavex.tse.biz.shared.DataSetManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component for DataSetManager. Its body declares only a logger.
 */
@Component
public class DataSetManagerImpl implements DataSetManager {
    private static final Logger log = LoggerFactory.getLogger(DataSetManagerImpl.class);

}
