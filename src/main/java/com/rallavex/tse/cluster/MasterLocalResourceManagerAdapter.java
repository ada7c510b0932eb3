/*
 * Answers data source, tenant and resource file lookups by passing them straight to local
 * services, and writes a resource file's content to disk on request. downloadResourceFile first
 * loads the file's record, then asks TaskFileManager for a handler bound to that record. It gives
 * the handler a callback that streams the stored content into whichever file the handler supplies,
 * and returns the File the handler produces.
 */
package com.rallavex.tse.cluster;

import com.rallavex.tse.base.core.ResourceFileHandler;
import com.rallavex.tse.base.core.TaskFileManager;
import com.rallavex.tse.base.resource.ResourceManager;
import com.rallavex.tse.core.model.DatasourceConfig;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.service.DatasourceConfigService;
import com.rallavex.tse.core.service.ResourceFileService;
import com.rallavex.tse.core.service.TenantService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ResourceManager的简单实现, 从本地服务获取数据源、租户和资源文件信息
 */

@Component
public class MasterLocalResourceManagerAdapter  implements ResourceManager {

    private static final Logger log = LoggerFactory.getLogger(MasterLocalResourceManagerAdapter.class);

    @Resource
    private DatasourceConfigService datasourceConfigService;
    @Resource
    private ResourceFileService resourceFileService;
    @Resource
    private TaskFileManager taskFileManager;
    @Resource
    private TenantService tenantService;


    @Override
    public DatasourceConfig getDatasourceConfig(Long datasourceId) {
        return datasourceConfigService.getDatasourceConfig(datasourceId);
    }

    @Override
    public Tenant getTenant(String tenantId) {
        return tenantService.getByTenantId(tenantId);
    }

    @Override
    public ResourceFile getResourceFile(String tenantId, String resourceCode) {
        return resourceFileService.getResourceFile(tenantId, resourceCode);
    }

    @Override
    public File downloadResourceFile(String tenantId, String resourceCode) throws IOException {
        ResourceFile resourceFile = resourceFileService.getResourceFile(tenantId, resourceCode);
        // A missing record gives null instead of an exception, so callers must check the result
        // before using it.
        if (resourceFile == null) {
            log.error("resource file [{}] is null", resourceCode);
            return null;
        }
        ResourceFileHandler resourceFileHandler = this.taskFileManager.createResourceHandler(resourceFile);
        // The handler chooses the target file and passes it to this writer callback; the File
        // returned here is whatever getContentFile returns.
        return resourceFileHandler.getContentFile(file -> {
            // try-with-resources closes the stream even when a chunk write throws, so no file
            // handle is left open.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Content is looked up by the record's id, not the resource code, and arrives as
                // an iterator of byte chunks. Each chunk is written as it is produced instead of
                // being collected first.
                Iterator<byte[]> resourceFileContent = resourceFileService.getResourceFileContent(resourceFile.getId());
                while (resourceFileContent.hasNext()) {
                    fos.write(resourceFileContent.next());
                }
                fos.flush();
            }
        });
    }
}
