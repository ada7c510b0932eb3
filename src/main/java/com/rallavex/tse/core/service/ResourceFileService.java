package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.ResourceFile;

import java.util.Iterator;

/**
 * 资源文件服务
 */
public interface ResourceFileService {

    /**
     * 按租户和资源编码查询, 不存在时返回null
     */
    ResourceFile getResourceFile(String tenantId, String resourceCode);

    /**
     * 按分片序号依次返回文件内容, 分片在遍历时逐个加载
     */
    Iterator<byte[]> getResourceFileContent(Long resourceFileId);
}
