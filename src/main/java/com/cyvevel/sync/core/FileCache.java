/*
 * Maps a cloud node, for one account and provider, to a file already downloaded into downloadDir,
 * using small JSON records in metadataDir. findCachedFile first reads the record whose name comes
 * from a SHA-256 hash of the key. It accepts the record only if the recorded size and sha1 match
 * the node and the recorded file passes validateCachedFile. When no record exists, inferCachedFile
 * looks for a matching file under the node's sanitised name, adopts the newest one and writes a
 * record for it through storeEntry. Lookups and writes run under one static lock shared by every
 * instance.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileCache {
  /**
   * Static, so every FileCache in the process serialises its lookups and record writes on the same
   * monitor.
   */
  public static final Object LOCK = new Object();

  public final File downloadDir;
  public final File metadataDir;
  /**
   * A value of zero or less disables caching: lookups return null and storeEntry throws.
   */
  public final long accountId;

  public FileCache(File downloadDir, File metadataDir, long accountId) {
    this.downloadDir = downloadDir;
    this.metadataDir = metadataDir;
    this.accountId = accountId;
  }

  public final File metadataFileFor(CloudProvider provider, CloudNode node) throws IOException, NoSuchAlgorithmException {
    // The account id is part of the key, so each account keeps its own records.
    String key = accountId + "\n" + provider.name() + "\n" + node.id;
    // Newline separators keep the key's parts apart. Because the name is a hash of the key, the
    // same account, provider and node id always map to the same record file.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(key.getBytes(Charsets.UTF_8));
    return new File(metadataDir, ArrayUtils.joinToString(hash, new Callback(8)).concat(".json"));
  }

  public final File findCachedFile(CloudProvider provider, CloudNode node) throws IOException, NoSuchAlgorithmException, JSONException {
    synchronized (LOCK) {
      // Without an account (id zero or less) nothing is cached. Directories are never cached.
      if (accountId <= 0L || node.isFolder) {
        return null;
      }
      File metaFile = metadataFileFor(provider, node);
      if (!metaFile.exists()) {
        // With no record yet, the cache falls back to scanning the download directory and may
        // adopt a file found there.
        return inferCachedFile(provider, node);
      }
        String text;
        try {
          text = FileUtils.readText(metaFile); JSONObject json = new JSONObject(text);
          // A record that exists but no longer matches the node's size or sha1 (sha1 compared
          // ignoring case) yields null; it does not fall back to inference.
          return json.getLong("size") == node.size && StringHelpers.equalsIgnoreCase(json.optString("sha1"), node.sha1)
              ? validateCachedFile(json.getString("path"), node.size) : null;
        } catch (Throwable e) {
          // An unreadable or malformed record, or one missing a required field, is treated as a
          // cache miss.
          return null;
        }
    }
  }

  // Looks for an already downloaded file that no metadata record claims yet.
  private File inferCachedFile(CloudProvider provider, CloudNode node) throws IOException, NoSuchAlgorithmException, JSONException {
    // listFiles returns null when the directory is missing or cannot be listed, and that case is
    // handled as an empty directory.
    File[] metaFiles = this.metadataDir.listFiles();
    if (metaFiles == null) {
      metaFiles = new File[0];
    }
    List<File> jsonFiles = new ArrayList<>();

    for (File f : metaFiles) {
      if (FileUtils.getExtension(f).equals("json")) {
        jsonFiles.add(f);
      }
    }
    List<String> knownPaths = new ArrayList<>();

    // Collects the canonical path of the file named by every readable record, so a file already
    // claimed by another node is not adopted twice.
    for (File jsonFile : jsonFiles) {
      String result;
        String json;
        try {
          json = FileUtils.readText(jsonFile);
          String path = (new JSONObject(json)).getString("path");
          result = new File(path).getCanonicalPath();
        } catch (Throwable e) {
          result = null;
        }

      String metaPath = result;
      if (metaPath != null) {
        knownPaths.add(metaPath);
      }
    }

    Set<String> knownSet = CollectionUtils.toSet(knownPaths);
    // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
    // pipe and control characters with an underscore; for example "a/b:c.txt" becomes "a_b_c.txt".
    Pattern invalidChars = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
    String cleanedName = invalidChars.matcher(node.name).replaceAll("_");
    String safeName = StringHelpers.take(160, StringHelpers.trimEnd(StringHelpers.trim(cleanedName).toString(), '.'));
    // A name that ends up blank falls back to a fixed default name.
    if (StringHelpers.isBlank(safeName)) {
        safeName = "未命名文件";
    }

    int dot = StringHelpers.lastIndexOf(safeName, '.', 0, 6);
    int dotIdx;
    // A dot at index 0, or no dot found, means the whole name is treated as the stem and the
    // extension is empty.
    if (dot <= 0) {
        dotIdx = safeName.length();
    } else {
        dotIdx = dot;
    }

    String baseName = StringHelpers.take(dotIdx, safeName);
    String stem = Pattern.quote(baseName);
    String extension = Pattern.quote(safeName.substring(dotIdx));
    // Matches names of the form "stem (n)extension" with n a positive number without a leading
    // zero. For "report.pdf", with the dot at index 6, the stem is "report" and "report (2).pdf"
    // matches. Quoting keeps regex characters in the name literal.
    Pattern duplicateRule = Pattern.compile(stem + " \\([1-9][0-9]*\\)" + extension);
      File[] downloadedFiles = this.downloadDir.listFiles();
    if (downloadedFiles == null) {
        downloadedFiles = new File[0];
    }

    List<File> candidates = new ArrayList<>();

    for (File f : downloadedFiles) {
      if (Checks.areEqual(f.getName(), safeName) ||
          duplicateRule.matcher(f.getName()).matches()) {
          candidates.add(f);}
    }

    List<File> validCandidates = new ArrayList<>();

    for (File f : candidates) {
        // Drops any candidate of the wrong size, or one that is unreadable or not directly inside
        // the download directory.
        File valid = validateCachedFile(f.getPath(), node.size);
      if (valid != null) {
          validCandidates.add(valid);}
    }

    List<File> externalCandidates = new ArrayList<>();
    for (File element : validCandidates) {
        // validateCachedFile returns canonical files, so their paths can be compared directly with
        // the canonical paths collected from the records.
        if (!knownSet.contains(element.getPath())) {
            externalCandidates.add(element);}
    }

    // Pick the most recently modified candidate.
    Iterator<File> iterator = externalCandidates.iterator();
    File exist;
    if (!iterator.hasNext()) {
        exist = null;
    } else {
        exist = iterator.next();
        if (iterator.hasNext()) {
          long bestTime = exist.lastModified();

          do {
            File item = iterator.next();
            long candidateTime = item.lastModified();
            // Strict comparison means that on equal modification times the first candidate in
            // listing order is kept.
            if (bestTime < candidateTime) {
                exist = item;
                bestTime = candidateTime;
            }
          } while (iterator.hasNext());
        }
    }

    if (exist == null) {
        return null;
    } else {
        // Recording the adopted file lets later lookups take the record path. The nested
        // synchronized block re-enters LOCK, which this thread already holds.
        storeEntry(provider, node, exist);
        return exist;
    }
  }

  public final File validateCachedFile(String path, long expectedSize) {
    try {
      // Canonicalising resolves ".." and symbolic links before the parent check, so a file outside
      // downloadDir, or in one of its subdirectories, is rejected.
      File candidate = new File(path).getCanonicalFile();
      File parent = candidate.getParentFile();
      if (!Checks.areEqual(parent, downloadDir.getCanonicalFile()) || !candidate.isFile() || !candidate.canRead() || candidate.length() != expectedSize) {
        return null;
      }
      return candidate;
    } catch (Throwable e) {
      // Any failure, such as an I/O error while canonicalising, counts as invalid rather than
      // propagating.
      return null;
    }
  }

  public final void storeEntry(CloudProvider provider, CloudNode node, File file) throws IOException, NoSuchAlgorithmException, JSONException {
    synchronized (LOCK) {
      // The same preconditions that make lookups return null cause a throw here.
      if (accountId <= 0L || node.isFolder) {
        throw new IllegalArgumentException("Failed requirement.");
      }
        String path = file.getPath();
        File valid = validateCachedFile(path, node.size);
      if (valid == null) {
        throw new IllegalArgumentException("下载文件不可读取");
      }
      if (!metadataDir.isDirectory() && !metadataDir.mkdirs()) {
          throw new IllegalStateException("无法保存本地文件记录");
      }
      File metaFile = metadataFileFor(provider, node);
      // The temp file is created inside metadataDir so the record is replaced by a move within one
      // directory rather than rewritten in place.
      File tempFile = File.createTempFile("download-", ".tmp", metadataDir);

      try {
          String json = (new JSONObject()).put("path", valid.getPath()).put("size", node.size).put("sha1", node.sha1).toString();
          FileUtils.writeText(tempFile, json);
        Files.move(tempFile.toPath(), metaFile.toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
      } finally {
          // After a successful move the temp path no longer exists, so this delete only cleans up
          // when writing or moving failed.
          tempFile.delete();
      }
    }
  }
}
