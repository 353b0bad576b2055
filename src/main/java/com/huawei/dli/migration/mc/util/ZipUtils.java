/*
 * Moves a folder tree into and out of a zip file. unZip canonicalises the destination, rejects any
 * entry whose normalised target leaves it, and creates parent folders as entries arrive. zip first
 * lists every regular file under the source and only then writes each one as an entry, so empty
 * folders are not packed.
 */
package com.huawei.dli.migration.mc.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks a zip into a folder and packs a folder's contents into a zip (entry names relative to
 * the folder, so the two round-trip).
 */
public class ZipUtils {

    public static void unZip(File zipFile, String destDir) throws IOException {
        // Canonical form resolves symlinks and ".." in the destination, so the startsWith check
        // below compares real paths.
        Path dest = new File(destDir).getCanonicalFile().toPath();
        Files.createDirectories(dest);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Path target = dest.resolve(entry.getName()).normalize();
                // For example, an entry named ../x resolves to a sibling of dest, fails this check
                // and aborts the unpack; files already written stay on disk.
                if (!target.startsWith(dest)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Files.copy without options throws if the target exists, so unpacking over
                    // earlier output fails. It reads the stream only up to the end of the current
                    // entry.
                    Files.copy(in, target);
                }
            }
        }
    }

    public static void zip(File srcDir, File destZip) throws IOException {
        Path src = srcDir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(src)) {
            // The list is complete before destZip is opened, so a zip created inside srcDir is not
            // packed into itself.
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(destZip.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                // Zip entry names must use '/', so Windows separators are converted.
                zip.putNextEntry(new ZipEntry(src.relativize(file).toString().replace(File.separatorChar, '/')));
                try (InputStream in = Files.newInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream; 0 cannot occur with this non-empty buffer.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    private ZipUtils() {
    }
}
