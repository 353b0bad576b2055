/*
 * Stand-in for the OBS client library's ObsClient (the vendor's jar is not used). Buckets are folders and objects
 * files under one root folder on this machine: system property "obs.stub.root", else environment variable
 * OBS_STUB_ROOT, else ${java.io.tmpdir}/obs-stub; obs://bucket/a/b is <root>/bucket/a/b. The endpoint is accepted and
 * not contacted. A missing bucket or object answers like OBS: ObsException with response code 404.
 */
package com.obs.services;

import com.obs.services.exception.ObsException;
import com.obs.services.model.AppendObjectRequest;
import com.obs.services.model.AppendObjectResult;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ObsClient implements Closeable {
    private final Path root = stubRoot();

    /**
     * The keys are ignored here; the real client signs each request with them.
     */
    public ObsClient(String accessKey, String secretKey, String endPoint) {
    }

    public ObsClient(String accessKey, String secretKey, ObsConfiguration config) {
    }

    /** The folder that holds the buckets (see the class comment). */
    public static Path stubRoot() {
        String root = System.getProperty("obs.stub.root");
        if (root == null || root.isEmpty()) {
            root = System.getenv("OBS_STUB_ROOT");
        }
        if (root == null || root.isEmpty()) {
            root = Paths.get(System.getProperty("java.io.tmpdir"), "obs-stub").toString();
        }
        return Paths.get(root);
    }

    public boolean headBucket(String bucketName) {
        return Files.isDirectory(root.resolve(bucketName));
    }

    public ObjectListing listObjects(ListObjectsRequest request) {
        Path bucket = bucket(request.getBucketName());
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        String marker = request.getMarker();
        List<String> keys;
        try (Stream<Path> files = Files.walk(bucket)) {
            keys = files.filter(Files::isRegularFile)
                .map(p -> bucket.relativize(p).toString().replace(File.separatorChar, '/'))
                .filter(k -> k.startsWith(prefix) && (marker == null || k.compareTo(marker) > 0))
                .sorted()
                .collect(Collectors.toList());
        } catch (IOException e) {
            throw new ObsException("Failed to list objects: " + e.getMessage(), 500);
        }
        int maxKeys = request.getMaxKeys() > 0 ? request.getMaxKeys() : 1000;
        boolean truncated = keys.size() > maxKeys;
        List<ObsObject> objects = keys.subList(0, Math.min(maxKeys, keys.size())).stream()
            .map(k -> toObject(request.getBucketName(), k, bucket.resolve(k), false))
            .collect(Collectors.toList());
        String nextMarker = truncated ? objects.get(objects.size() - 1).getObjectKey() : null;
        return new ObjectListing(objects, truncated, nextMarker);
    }

    public ObsObject getObject(GetObjectRequest request) {
        return getObject(request.getBucketName(), request.getObjectKey());
    }

    public ObsObject getObject(String bucketName, String objectKey) {
        return toObject(bucketName, objectKey, object(bucketName, objectKey), true);
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String objectKey) {
        // Only the content length is set; the service also returns content type, ETag and
        // last-modified time.
        return toObject(bucketName, objectKey, object(bucketName, objectKey), false).getMetadata();
    }

    public void putObject(String bucketName, String objectKey, File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            putObject(bucketName, objectKey, in);
        } catch (IOException e) {
            throw new ObsException("Failed to read file " + file + ": " + e.getMessage(), 400);
        }
    }

    /** A key ending in "/" is a folder marker: the folder is made and no file is written. */
    public void putObject(String bucketName, String objectKey, InputStream input) {
        Path target = bucket(bucketName).resolve(objectKey);
        try {
            // The service keeps such a key as a zero-byte object that listings and getObject
            // return; here it is a folder that listObjects skips and getObject answers with 404.
            if (objectKey.endsWith("/")) {
                Files.createDirectories(target);
                return;
            }
            // The service allows keys "a" and "a/b" together; here, with either present, putting
            // the other fails with 500, as a file and a folder cannot share a path.
            Files.createDirectories(target.getParent());
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ObsException("Failed to put object " + objectKey + ": " + e.getMessage(), 500);
        }
    }

    /** Writes at the request's position (0 when unset); fails with 409 when that is not the object's length. */
    public AppendObjectResult appendObject(AppendObjectRequest request) {
        Path target = bucket(request.getBucketName()).resolve(request.getObjectKey());
        try {
            // Unlike the service, which answers 409 for an object not made by appending, this
            // appends to files written by putObject too.
            long length = Files.isRegularFile(target) ? Files.size(target) : 0L;
            if (request.getPosition() != length) {
                throw new ObsException("Position " + request.getPosition() + " is not the length " + length
                    + " of object " + request.getObjectKey(), 409);
            }
            Files.createDirectories(target.getParent());
            try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = request.getInput().read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return new AppendObjectResult(request.getObjectKey(), Files.size(target));
        } catch (IOException e) {
            throw new ObsException("Failed to append object " + request.getObjectKey() + ": " + e.getMessage(), 500, e);
        }
    }

    @Override
    public void close() throws IOException {
    }

    private Path bucket(String bucketName) {
        Path bucket = root.resolve(bucketName);
        if (!Files.isDirectory(bucket)) {
            throw new ObsException("The specified bucket does not exist: " + bucketName, 404);
        }
        return bucket;
    }

    private Path object(String bucketName, String objectKey) {
        Path file = bucket(bucketName).resolve(objectKey);
        if (!Files.isRegularFile(file)) {
            throw new ObsException("The specified key does not exist: " + objectKey, 404);
        }
        return file;
    }

    private static ObsObject toObject(String bucketName, String objectKey, Path file, boolean withContent) {
        ObsObject object = new ObsObject();
        object.setBucketName(bucketName);
        object.setObjectKey(objectKey);
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(Files.size(file));
            object.setMetadata(metadata);
            if (withContent) {
                object.setObjectContent(Files.newInputStream(file));
            }
        } catch (IOException e) {
            throw new ObsException("Failed to read object " + objectKey + ": " + e.getMessage(), 500);
        }
        return object;
    }
}
