/*
 * Runs a round trip against the MinIO server set in minio.properties, using the file named by the
 * one argument. It ensures the bucket exists, uploads the file under its own name, prints the
 * stored path and both kinds of link, downloads the file through the presigned URL, compares the
 * bytes and deletes the object. Calls must run in this order: the link and the download need the
 * upload, and the delete comes last.
 */
package com.zenvero.tech.example;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.setting.dialect.Props;

import com.zenvero.tech.util.MinioUtils;

import io.minio.MakeBucketArgs;
import io.minio.MinioClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * An example of MinioUtils' caller (the server in minio.properties): makes the bucket when it is
 * missing, stores the file given, prints its path and a presigned URL, reads it back through that
 * URL and deletes it.
 */
public class MinioExample {

    public static void main(String[] args) throws Exception {
        // Any argument count other than one exits with status 1 before the properties are read.
        if (args.length != 1) {
            System.err.println("usage: MinioExample <file>");
            System.exit(1);
        }
        File file = new File(args[0]);
        Props props = new Props("minio.properties");
        String ip = props.getStr("minio.ip");
        String port = props.getStr("minio.port");
        String bucket = props.getStr("minio.bucket");
        MinioUtils minio = new MinioUtils(ip, port, props.getStr("minio.user"), props.getStr("minio.password"), props.getStr("minio.https"));

        if (!minio.bucketExists(bucket)) {
            // The bucket is made through a separate client built from the same settings; "1"
            // selects https and any other value selects http.
            MinioClient.builder().endpoint(ip, Integer.parseInt(port), "1".equals(props.getStr("minio.https")))
                    .credentials(props.getStr("minio.user"), props.getStr("minio.password")).build()
                    .makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
            System.out.println("made bucket " + bucket);
        }
        // probeContentType can return null for a type it does not know, so the upload falls back
        // to application/octet-stream.
        String contentType = Files.probeContentType(file.toPath());
        String path = minio.upload(bucket, file.getName(), FileUtil.getInputStream(file),
                contentType == null ? "application/octet-stream" : contentType);
        System.out.println("stored: " + path + " (" + minio.get(bucket, file.getName()) + ")");
        // 600 seconds gives the 10 minutes printed below; the test shows this value appearing as
        // X-Amz-Expires.
        String url = minio.get(bucket, file.getName(), 600);
        System.out.println("presigned URL (10 minutes): " + url);

        // The download carries no credentials, so it succeeds only through the signature in the
        // URL.
        byte[] read = HttpUtil.downloadBytes(url);
        System.out.println("read back through it: " + read.length + " bytes, "
                + (Arrays.equals(read, FileUtil.readBytes(file)) ? "the same as the file" : "NOT the same as the file"));
        // Only the object is removed; a bucket made above is kept.
        minio.del(bucket, file.getName());
        System.out.println("deleted " + path);
    }
}
