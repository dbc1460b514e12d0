// Stand-in for IntelliJ's FileDocumentManager: one Document per file, loaded from disk. An unmodified
// document follows the disk; saveDocument writes a modified one back.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    private final Map<VirtualFile, Document> documents = new LinkedHashMap<>();

    private final Map<Document, VirtualFile> files = new IdentityHashMap<>();

    /** The text each document had when it was last loaded or saved. */
    private final Map<Document, String> savedTexts = new IdentityHashMap<>();

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    public synchronized Document getDocument(VirtualFile file) {
        if (file == null || file.isDirectory() || file.getFileType().isBinary()) {
            return null;
        }
        Document document = documents.get(file);
        // The file is read from disk on every call, and an unmodified cached document is replaced
        // whenever the disk text differs (CRLF counted as LF); IntelliJ does not reread a cached
        // document here but updates it from file system refreshes.
        String disk = read(file);
        if (document == null) {
            if (disk == null) {
                return null;
            }
            document = new DocumentImpl(disk);
            documents.put(file, document);
            files.put(document, file);
            savedTexts.put(document, document.getText());
        } else if (disk != null && !isDocumentUnsaved(document)
                && !disk.replace("\r\n", "\n").equals(document.getText())) {
            document.setText(disk);
            savedTexts.put(document, document.getText());
        }
        return document;
    }

    public synchronized Document getCachedDocument(VirtualFile file) {
        return documents.get(file);
    }

    public synchronized VirtualFile getFile(Document document) {
        return files.get(document);
    }

    public synchronized boolean isDocumentUnsaved(Document document) {
        String saved = savedTexts.get(document);
        return saved != null && !saved.equals(document.getText());
    }

    public synchronized void saveDocument(Document document) {
        VirtualFile file = files.get(document);
        if (file == null || !isDocumentUnsaved(document)) {
            return;
        }
        try {
            // Always writes UTF-8 text as it stands, ignoring the file's own charset and line
            // separators, which IntelliJ keeps when saving.
            file.setBinaryContent(document.getText().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        savedTexts.put(document, document.getText());
    }

    public synchronized void saveAllDocuments() {
        for (Document document : documents.values()) {
            saveDocument(document);
        }
    }

    public synchronized void reloadFromDisk(Document document) {
        VirtualFile file = files.get(document);
        String disk = file == null ? null : read(file);
        if (disk != null) {
            document.setText(disk);
            savedTexts.put(document, document.getText());
        }
    }

    private static String read(VirtualFile file) {
        try {
            return file.exists() ? new String(file.contentsToByteArray(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
