/*
 * Looks up resource file metadata by tenant and resource code, and streams a file's content as one
 * byte array per fragment. The content path first lists only fragment ids, ordered by fragment
 * index. It then loads each fragment's bytes inside next(), so only one fragment's content is
 * fetched per step, in index order.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.rallavex.tse.common.dao.dataobject.ResourceFileDO;
import com.rallavex.tse.common.dao.dataobject.ResourceFileFragmentDO;
import com.rallavex.tse.common.dao.mapper.ResourceFileFragmentMapper;
import com.rallavex.tse.common.dao.mapper.ResourceFileMapper;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.service.ResourceFileService;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class ResourceFileServiceImpl implements ResourceFileService {

    @Resource
    private ResourceFileMapper resourceFileMapper;
    @Resource
    private ResourceFileFragmentMapper resourceFileFragmentMapper;

    @Override
    public ResourceFile getResourceFile(String tenantId, String resourceCode) {
        // MyBatis-Plus selectOne expects at most one row for a tenant and code pair. No match
        // returns null.
        ResourceFileDO fileDO = resourceFileMapper.selectOne(Wrappers.<ResourceFileDO>lambdaQuery()
                .eq(ResourceFileDO::getTenantId, tenantId)
                .eq(ResourceFileDO::getResourceCode, resourceCode));
        if (fileDO == null) {
            return null;
        }
        ResourceFile resourceFile = new ResourceFile();
        BeanUtils.copyProperties(fileDO, resourceFile);
        return resourceFile;
    }

    @Override
    public Iterator<byte[]> getResourceFileContent(Long resourceFileId) {
        // 先只查分片id(按序号), 内容在遍历时逐个加载
        List<ResourceFileFragmentDO> fragmentIds = resourceFileFragmentMapper.selectList(
                Wrappers.<ResourceFileFragmentDO>lambdaQuery()
                        .select(ResourceFileFragmentDO::getId)
                        .eq(ResourceFileFragmentDO::getResourceFileId, resourceFileId)
                        .orderByAsc(ResourceFileFragmentDO::getFragmentIndex));
        // The id list is fixed when this method runs. A file with no fragments gives an iterator
        // whose hasNext is false at once.
        Iterator<ResourceFileFragmentDO> idIterator = fragmentIds.iterator();
        return new Iterator<byte[]>() {
            @Override
            public boolean hasNext() {
                return idIterator.hasNext();
            }

            @Override
            public byte[] next() {
                // Each step issues one query by id, so a file of ten fragments costs one list
                // query plus ten selectById calls. Calling next() past the end throws
                // NoSuchElementException from the id iterator.
                ResourceFileFragmentDO fragment = resourceFileFragmentMapper.selectById(idIterator.next().getId());
                if (fragment == null) {
                    // A fragment deleted between listing and loading ends the iteration with
                    // NoSuchElementException naming the file id.
                    throw new NoSuchElementException("resource file fragment removed, fileId " + resourceFileId);
                }
                return fragment.getContent();
            }
        };
    }
}
