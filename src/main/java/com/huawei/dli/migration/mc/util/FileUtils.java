package com.huawei.dli.migration.mc.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the migration tools. Text is read and written as UTF-8.
 */
public class FileUtils {

    /**
     * The install base: the parent of the classpath folder, e.g. /opt/tool for /opt/tool/conf/.
     */
    public static String getBasePath() throws IOException {
        URL url = FileUtils.class.getClassLoader().getResource("");
        if (url == null) {
            throw new IOException("no folder on the classpath to take the base path from");
        }
        return new File(URI.create(url.toString())).getParentFile().getCanonicalPath();
    }

    /**
     * The regular files directly in dir whose names match the regex (all when null), or null when
     * dir can't be listed.
     */
    public static File[] listFiles(String dir, String nameRegex) {
        return new File(dir).listFiles(file -> file.isFile() && (nameRegex == null || file.getName().matches(nameRegex)));
    }

    /**
     * The regular files anywhere under dir, only those named exactly name when it is not null.
     */
    public static List<File> listLeafFiles(File dir, String name) {
        List<File> leafFiles = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    leafFiles.addAll(listLeafFiles(file, name));
                } else if (name == null || name.equals(file.getName())) {
                    leafFiles.add(file);
                }
            }
        }
        return leafFiles;
    }

    /**
     * Overwrites the file, creating its parent folders.
     */
    public static void writeToFile(String content, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The lines of the file joined without line breaks.
     */
    public static String readFromFile(String path) throws IOException {
        return String.join("", Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8));
    }

    /**
     * The whole file, line breaks kept.
     */
    public static String readFromFileWithNewLine(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private FileUtils() {
    }
}
