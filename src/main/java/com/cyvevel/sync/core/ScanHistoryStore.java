package com.cyvevel.sync.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last result of each scan, one JSON file per scan key in directory, so a search, category
 * or folder shows its history before the new scan ends. Only the scan thread uses it.
 */
public final class ScanHistoryStore {
    public final File directory;

    public ScanHistoryStore(File directory) {
        this.directory = directory;
    }

    // The file name comes from the key's hash; the key is stored too, so a clash reads as no history.
    public final File fileFor(String key) {
        return new File(this.directory, Integer.toHexString(key.hashCode()) + ".json");
    }

    /** The stored scan, or null when there is none or it cannot be read. */
    public final ScanJob load(String key) {
        try {
            File file = fileFor(key);
            if (!file.isFile()) {
                return null;
            }
            byte[] bytes;
            try (FileInputStream input = new FileInputStream(file)) {
                bytes = input.readAllBytes();
            }
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!key.equals(json.optString("key"))) {
                return null;
            }
            JSONArray entries = json.getJSONArray("entries");
            ArrayList files = new ArrayList<>(entries.length());
            HashMap infos = new HashMap<>();
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                File entryFile = new File(entry.getString("path"));
                boolean directory = entry.optBoolean("directory");
                FileType type = FileTypeDetector.INSTANCE.detectByName(entryFile.getName(), null, directory);
                files.add(entryFile);
                infos.put(entryFile.getPath(), new FileInfo(entryFile, type, directory, entry.optLong("size"),
                        entry.optLong("modified")));
            }
            return new ScanJob(files, infos);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Replaces the stored scan; written to a temporary file first, so a reader never sees half of it. */
    public final void save(String key, ScanJob job) throws Exception {
        JSONArray entries = new JSONArray();
        for (File file : (Iterable<File>) job.files) {
            FileInfo info = (FileInfo) job.infos.get(file.getPath());
            JSONObject entry = new JSONObject().put("path", file.getPath());
            if (info != null) {
                entry.put("directory", info.directory).put("size", info.size).put("modified", info.lastModified);
            }
            entries.put(entry);
        }
        String text = new JSONObject().put("key", key).put("entries", entries).toString();
        this.directory.mkdirs();
        File file = fileFor(key);
        File temporary = new File(this.directory, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) {
            Assertions.fail("\u65e0\u6cd5\u4fdd\u5b58\u626b\u63cf\u8bb0\u5f55");
        }
    }
}
