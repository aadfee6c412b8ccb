/*
 * Reads, lists, writes and deletes template files, each at a five-level path of source, user,
 * device, category and name. An int picks the storage: 0 for files under m_rootDirectory, any
 * other value for the assets. Callers list the categories for a source, user and device, then the
 * template paths in a category, then read a template's JSON text by its path. Only storage 0 can
 * be written or deleted.
 */
package com.bratatix.editprint.scalelabel.mylabel.TemplateManagement;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Template files at source/user/device/category/name. Storage 0 holds the local templates under
 * m_rootDirectory, the app's own files folder, which MyLabelApplication sets; storage 1 the
 * shared ones, read-only in the app's assets.
 */
public class TemplateManager {
    /**
     * Must be set before any local call, because every local path, including the undo/redo staging
     * folder, starts from it.
     */
    public static File m_rootDirectory;

    private static File localFile(String... parts) {
        File file = m_rootDirectory;
        for (String part : parts) file = new File(file, part);
        return file;
    }

    /**
     * The sorted names in a folder of the storage, folders or files as asked.
     */
    private static List<String> list(int storage, Context context, boolean folders, String... parts) {
        List<String> names = new ArrayList<String>();
        if (storage == 0) {
            // listFiles gives null for a folder that doesn't exist, so a missing device or
            // category lists as empty.
            File[] files = localFile(parts).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory() == folders) names.add(files[i].getName());
            }
        } else {
            try {
                String folder = String.join("/", parts);
                // Some asset managers list whole paths below the folder: only their first part is a child.
                for (String entry : context.getAssets().list(folder)) {
                    String name = entry.split("/")[0];
                    String[] children = context.getAssets().list(folder + "/" + name);
                    // An entry counts as a folder if it is seen through a deeper path or if
                    // listing it yields children. A file lists no children, so an empty asset
                    // folder counts as a file. The contains check keeps a single name when several
                    // deep paths share a first part.
                    boolean isFolder = entry.contains("/") || (children != null && children.length > 0);
                    if (isFolder == folders && !names.contains(name)) names.add(name);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String[] sorted = names.toArray(new String[0]);
        Arrays.sort(sorted);
        return new ArrayList<String>(Arrays.asList(sorted));
    }

    public static String readTemplateFormContentFromPath(int storage, TemplatePath path, Context context) {
        String[] parts = {path.m_templateSource, path.m_templateUser, path.m_templateDevice, path.m_templateCategory, path.m_templateName};
        // Storage 0 opens the file under the root, and any other storage opens the asset at the
        // same parts joined by slashes. A missing file or asset returns null.
        try (InputStream in = storage == 0 ? new FileInputStream(localFile(parts)) : context.getAssets().open(String.join("/", parts))) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte blocks until read returns -1, then decodes all the bytes at once
            // as UTF-8. This keeps whole any character whose bytes are split across two blocks.
            for (int n; (n = in.read(buffer)) > 0; ) content.write(buffer, 0, n);
            return new String(content.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteTemplateFromPath(int storage, TemplatePath path) {
        if (storage == 0) {
            // Only local templates are deleted. For the shared storage the call does nothing, and
            // a failed delete is not reported.
            localFile(path.m_templateSource, path.m_templateUser, path.m_templateDevice, path.m_templateCategory, path.m_templateName).delete();
        }
    }

    public static List<TemplatePath> getTemplatePathList(int storage, String source, String user, String device, Context context) {
        List<TemplatePath> paths = new ArrayList<TemplatePath>();
        for (String category : list(storage, context, true, source, user, device)) {
            paths.addAll(getTemplatePathList(storage, source, user, device, category, context));
        }
        return paths;
    }

    public static List<TemplatePath> getTemplatePathList(int storage, String source, String user, String device, String category, Context context) {
        List<TemplatePath> paths = new ArrayList<TemplatePath>();
        for (String name : list(storage, context, false, source, user, device, category)) {
            paths.add(new TemplatePath(source, user, device, category, name));
        }
        return paths;
    }

    public static List<String> getTemplateCategoryList(int storage, TemplatePath filter, Context context) {
        return list(storage, context, true, filter.m_templateSource, filter.m_templateUser, filter.m_templateDevice);
    }

    /**
     * Writes a local template; the shared storage can't be written.
     */
    public static boolean saveTemplateFormContentToPath(int storage, TemplatePath path, String json) {
        if (storage != 0) return false;
        File file = localFile(path.m_templateSource, path.m_templateUser, path.m_templateDevice, path.m_templateCategory, path.m_templateName);
        // Creates the missing source, user, device and category folders first, since a new
        // category has none yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static File getTemplatesUndoRedoStagingDirectory() {
        return localFile("UndoRedoStaging");
    }
}
