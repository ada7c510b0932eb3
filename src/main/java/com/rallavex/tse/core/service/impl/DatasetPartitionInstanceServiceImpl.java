/*
 * Registers the dataset partition instance service as a Spring bean. It declares no operations.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.tse.core.service.DatasetPartitionInstanceService;

import org.springframework.stereotype.Service;

@Service
public class DatasetPartitionInstanceServiceImpl implements DatasetPartitionInstanceService {
}
