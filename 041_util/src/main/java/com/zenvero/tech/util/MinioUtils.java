package com.zenvero.tech.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import io.minio.BucketExistsArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.ObjectWriteArgs;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.errors.MinioException;
import io.minio.http.Method;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * @Description minio工具类
 */
public class MinioUtils {
    final MinioClient minioClient;

    Log log = LogFactory.get();

    private String minioIp;
    private String minioPort;
    private String minioUser;
    private String minioPw;
    private String httpsFlag;

    /**
     * 初始化连接方法
     *
     */
    public MinioUtils(String minioIp, String minioPort, String minioUser, String minioPw, String httpsFlag) {
        this.minioIp = minioIp;
        this.minioPort = minioPort;
        this.minioUser = minioUser;
        this.minioPw = minioPw;
        this.httpsFlag = httpsFlag;

        log.info("minio init");

        String minioUrl = "";
        boolean secure = false;

        // Any httpsFlag other than "0" or "1", including null, leaves minioUrl empty and secure
        // false.
        if ("0".equals(httpsFlag)) {
            minioUrl = Constants.MINIO_HTTP + minioIp;
            secure = false;
        } else if ("1".equals(httpsFlag)) {
            minioUrl = Constants.MINIO_HTTPS + minioIp;
            secure = true;
        }

        // Integer.valueOf throws NumberFormatException when minioPort is null or not numeric.
        minioClient = MinioClient.builder()
                .endpoint(minioUrl, Integer.valueOf(minioPort), secure)
                .credentials(minioUser, minioPw)
                .build();
    }

    /**
     * 查询bucket是否存在
     */
    public boolean bucketExists(String bucketName) throws NoSuchAlgorithmException, IOException, InvalidKeyException, MinioException {
        boolean rs = minioClient.bucketExists(BucketExistsArgs.builder().bucket(StrUtil.cleanBlank(bucketName)).build());
        return rs;
    }

    /**
     * 上传文件、图片方法
     */
    public String upload(String bucketName, String objectName, InputStream fileInput, String contentType) throws NoSuchAlgorithmException, IOException, InvalidKeyException, MinioException {

        // cleanBlank strips all blanks, not just the ends: bucket " a b " and object "x y.png"
        // give "/ab/xy.png". The returned path has no host.
        String url = "/" + StrUtil.cleanBlank(bucketName) + "/" + StrUtil.cleanBlank(objectName);

        // The size is not known beforehand (available() need not be the stream's length): the
        // stream is read to its end, in parts of at least 5 MiB.
        try {
            minioClient.putObject(
                    PutObjectArgs.builder().bucket(StrUtil.cleanBlank(bucketName)).object(StrUtil.cleanBlank(objectName))
                            .stream(fileInput, -1L, ObjectWriteArgs.MIN_MULTIPART_SIZE).contentType(StrUtil.cleanBlank(contentType))
                            .build());
        } finally {
            // The caller's stream is closed after the put, whether it succeeds or fails, and cannot
            // be reused.
            fileInput.close();
        }
        return url;
    }

    /**
     * 根据文件前置查询文件
     *
     * @param bucketName 存储桶
     * @param objectName 文件名称
     * @param expires    文件有效期单位 秒
     * @return String 预签名访问地址
     */
    public String get(String bucketName, String objectName, Integer expires) throws NoSuchAlgorithmException, IOException, InvalidKeyException, MinioException {
        // expiry takes an int, so a null expires throws NullPointerException when unboxed. MinIO
        // accepts only 1 second to 7 days.
        String imageUrl = minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET).bucket(StrUtil.cleanBlank(bucketName)).object(StrUtil.cleanBlank(objectName)).expiry(expires).build());
        return imageUrl;
    }

    /**
     * 根据文件前置查询文件
     *
     * @param bucketName 存储桶
     * @param objectName 文件名称
     * @return String
     */
    public String get(String bucketName, String objectName) {
        String minioUrl = "";

        // Builds a scheme-relative URL without contacting the server. Port "9000" with flag "0" or
        // "1" gives "//host:9000/b/o", the port the client uses. Any other flag yields just "/b/o".
        if ("0".equals(httpsFlag)) {
            minioUrl = "//" + minioIp + ":" + minioPort;
        } else if ("1".equals(httpsFlag)) {
            minioUrl = "//" + minioIp + ":" + minioPort;
        }

        String imageUrl = minioUrl + "/" + StrUtil.cleanBlank(bucketName) + "/" + StrUtil.cleanBlank(objectName);
        return imageUrl;
    }

    /**
     * 根据文件前置移除文件
     */
    public void del(String bucketName, String objectName) throws NoSuchAlgorithmException, IOException, InvalidKeyException, MinioException {
        minioClient.removeObject(RemoveObjectArgs.builder().bucket(StrUtil.cleanBlank(bucketName)).object(StrUtil.cleanBlank(objectName)).build());
    }

}
