/*
 * Static helpers for repository files: SHA-256 of bytes or of a whole file, and replacing a file
 * so readers see either the old or the new contents.
 */
package com.peldeto.controlflex.repo;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

/**
 * repo 文件工具：SHA-256 摘要与原子写入。
 */
public final class RepoFileOps {

    private RepoFileOps() {}

    /** SHA-256 of the bytes as 64 lower-case hex characters. */
    public static String sha256Hex(byte[] data) {
        try {
            // HexFormat.of() emits lower-case digits, so equal content always yields the same
            // 64-character string and hashes compare with equals.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected; it is rethrown
            // unchecked to keep the signature free of it.
            throw new IllegalStateException(e);
        }
    }

    public static String sha256Hex(Path file) throws IOException {
        // The whole file is read into memory before hashing.
        return sha256Hex(Files.readAllBytes(file));
    }

    /**
     * Writes through a sibling temp file and moves it over the target, so a crash mid-write leaves
     * the old file. Missing folders are created. The temp name contains {@code .tmp.} and does not
     * end in {@code .json}, so RepoSyncEngine.cleanStaleTmp can remove a leftover one and no loader
     * takes it for a config.
     */
    public static void writeAtomic(Path target, byte[] data) throws IOException {
        // Made absolute first so a bare file name gets the working directory as its parent instead
        // of null.
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temp file sits beside the target so the move stays on one file system; data.json
        // gets a name like data.json.tmp. followed by a random UUID.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp." + UUID.randomUUID());
        try {
            Files.write(tmp, data);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where the file system cannot move atomically, a plain replacing move is used
                // instead.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp is gone and this does nothing; after a failed write
            // or move it removes the partial temp before the exception propagates.
            Files.deleteIfExists(tmp);
        }
    }
}
