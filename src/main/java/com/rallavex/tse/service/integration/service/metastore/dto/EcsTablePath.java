/*
 * Splits an object-store table URL into host, endpoint, port, bucket, database and table parts,
 * all in the constructor. The regex finds the host:port prefix, and the rest of the path is split
 * into segments that are assigned by position.
 */
package com.rallavex.tse.service.integration.service.metastore.dto;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.util.StringUtils;

import lombok.Data;

/**
 * For defining ECS table path
 */
@Data
public class EcsTablePath {

    /**
     * The scheme and "://" are optional, but a colon with a 1 to 5 digit port is required, so a
     * URL without an explicit port matches nothing and leaves every field null.
     */
    public static final Pattern hostPattern = Pattern.compile("(http|https)?(://)?[A-Za-z0-9.-]+(:[0-9]{1,5})");

    private String ecsHost;

    private String pathBucket;

    private String tableName;

    private String databaseName;

    private String endpoint;

    private String port;

    public EcsTablePath(String ecsTablePath){
            Matcher matcher = hostPattern.matcher(ecsTablePath);
        //  Exist HOST:PORT
        boolean existHost = matcher.find();
        if(existHost){
            ecsHost = matcher.group().trim();
            endpoint = ecsHost.substring(0,ecsHost.lastIndexOf(":"));
            port = ecsHost.substring(ecsHost.lastIndexOf(":") + 1);

            String filePath = ecsTablePath.substring(ecsHost.length());
            List<String> filePathSplit = Stream.of(filePath.split("/")).filter(StringUtils::hasLength).collect(Collectors.toList());
            // A path with no segments throws IndexOutOfBoundsException here, and with a single
            // segment the bucket and the table are the same value.
            pathBucket = filePathSplit.get(0);
            tableName = filePathSplit.get(filePathSplit.size()-1);
            // For the URL in main, the segments are iceberg_test, example-bucket, sample, ecs and
            // SAMPLE_TABLE, which gives bucket iceberg_test, table SAMPLE_TABLE and database
            // example-bucket.sample.ecs.
            if(filePathSplit.size() > 2){
                databaseName = String.join(".",filePathSplit.subList(1, filePathSplit.size() - 1));
            }

        }

    }

    public static void main(String[] args) {

        System.out.println(new EcsTablePath("http://203.0.113.2:9020/iceberg_test/example-bucket/sample/ecs/SAMPLE_TABLE"));

    }

}
