/*
 * Checks each MinioUtils call against a raw MinIO client that talks to the same server, so results
 * are verified without going through the class under test. The bucket is made once for the class.
 * Each test instance gets its own object name from nanoTime, so tests do not see each other's
 * objects. stored reads an object back in full and throws when it is missing, which the delete
 * test relies on.
 */
package com.zenvero.tech.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.http.HttpUtil;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.ErrorResponseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MinioUtils against the S3 server of stubs/services/start (S3Proxy on 9000). */
class MinioUtilsTest {

    static final String BUCKET = "tech-test";
    /**
     * This client is independent of MinioUtils, so checks made with it do not depend on the code
     * being tested.
     */
    static final MinioClient SERVER = MinioClient.builder().endpoint("127.0.0.1", 9000, false).credentials("tech", "tech-secret").build();
    final MinioUtils minio = new MinioUtils("127.0.0.1", "9000", "tech", "tech-secret", "0");
    final String object = "image-" + System.nanoTime() + ".png";

    /**
     * This runs once for the class and creates the bucket only if it is missing, because the
     * server may keep it between runs.
     */
    @BeforeAll
    static void bucket() throws Exception {
        if (!SERVER.bucketExists(BucketExistsArgs.builder().bucket(BUCKET).build())) {
            SERVER.makeBucket(MakeBucketArgs.builder().bucket(BUCKET).build());
        }
    }

    static byte[] stored(String object) throws Exception {
        try (InputStream in = SERVER.getObject(GetObjectArgs.builder().bucket(BUCKET).object(object).build())) {
            return in.readAllBytes();
        }
    }

    @Test
    void bucketExistsTellsAMadeBucketFromAMissingOne() throws Exception {
        assertTrue(minio.bucketExists(BUCKET));
        // The nanoTime suffix makes a bucket name that no run has created.
        assertFalse(minio.bucketExists("no-such-bucket-" + System.nanoTime()));
    }

    @Test
    void uploadStoresTheWholeStreamEvenWhenLittleOfItIsAvailableAtOnce() throws Exception {
        // available() on a SequenceInputStream reports only the current part, so upload must read
        // to the end of the stream rather than trusting available().
        InputStream parts = new SequenceInputStream(new ByteArrayInputStream("first part, ".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("second part".getBytes(StandardCharsets.UTF_8)));
        // The bucket name is given with a leading space and must still land in BUCKET; the
        // returned path is "/bucket/object".
        assertEquals("/" + BUCKET + "/" + object, minio.upload(" " + BUCKET, object, parts, "image/png"));
        assertEquals("first part, second part", new String(stored(object), StandardCharsets.UTF_8));
        StatObjectResponse stat = SERVER.statObject(StatObjectArgs.builder().bucket(BUCKET).object(object).build());
        assertEquals("image/png", stat.contentType());
        // The two-argument get gives a link with no scheme, "//host:port/bucket/object".
        assertEquals("//127.0.0.1:9000/" + BUCKET + "/" + object, minio.get(BUCKET, object));
    }

    @Test
    void aPresignedUrlServesTheObjectWithoutCredentials() throws Exception {
        minio.upload(BUCKET, object, new ByteArrayInputStream(new byte[]{1, 2, 3}), "image/png");
        String url = minio.get(BUCKET, object, 60);
        // The expiry of 60 seconds must show up in the signed query as X-Amz-Expires=60.
        assertTrue(url.contains("X-Amz-Expires=60"), url);
        assertArrayEquals(new byte[]{1, 2, 3}, HttpUtil.downloadBytes(url));
    }

    @Test
    void delRemovesTheObject() throws Exception {
        minio.upload(BUCKET, object, new ByteArrayInputStream(new byte[]{1}), "image/png");
        minio.del(BUCKET, object);
        // After del, reading the object fails with the server's NoSuchKey code.
        ErrorResponseException missing = assertThrows(ErrorResponseException.class, () -> stored(object));
        assertEquals("NoSuchKey", missing.errorResponse().code());
    }

    @Test
    void aFlagOtherThanHttpOrHttpsGivesNoClient() {
        // The flag "http" is rejected when the client is built.
        assertThrows(IllegalArgumentException.class, () -> new MinioUtils("127.0.0.1", "9000", "tech", "tech-secret", "http"));
    }

    @Test
    void anHttpsLinkKeepsThePortTheClientUses() {
        // With the https flag "1", the link still carries port 9000; the test only builds the link
        // and sends no request.
        assertEquals("//127.0.0.1:9000/" + BUCKET + "/" + object,
                new MinioUtils("127.0.0.1", "9000", "tech", "tech-secret", "1").get(BUCKET, object));
    }
}
