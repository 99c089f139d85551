/*
 * Static helpers for the local filesystem: existence checks, whole-file reads as chars, bytes or
 * text, text writes, zip extraction, recursive and extension-filtered deletion, directory listings
 * and file hashing. Each method opens and closes its own streams, so calls share nothing but the
 * log tag and logger. Most methods report a missing path or an I/O error through a null, an empty
 * string, an empty list or false rather than an exception; UnZipFolder instead lets its exceptions
 * reach the caller.
 */
package com.bg.ipcrenderer2;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class FileUtil {
    private static String TAG = "FileUtil";
    private static Logger log4android = Logger.getLogger(FileUtil.class);

    public static boolean existPath(String path) {
        File fp = new File(path);
        return fp.exists();
    }

    public static boolean existDirPath(String path) {
        File fp = new File(path);
        return fp.exists() && fp.isDirectory();
    }

    /**
     * Decodes the file as UTF-8 into a char array trimmed to the chars actually decoded, and
     * returns null for a missing path, a directory or an I/O error. The buffer is sized by byte
     * count, which bounds the char count: the two-byte character "é" gives a length-2 buffer and a
     * result of length 1.
     */
    public static char[] ReadCharsFromFile(String path) {
        File fp = new File(path);
        if (!fp.exists() || !fp.isFile()) return null;

        int fileBytes = (int)fp.length();
        char[] buffer = new char[fileBytes];
        InputStream in = null;
        try {
            in = new FileInputStream(fp);
            InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
            BufferedReader bufReader = new BufferedReader(inReader);
            // A multi-byte character takes one char for several bytes, so only the chars read count.
            int count = 0, n;
            while (count < buffer.length && (n = bufReader.read(buffer, count, buffer.length - count)) != -1) count += n;
            return Arrays.copyOf(buffer, count);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        } finally {
            // Closing the byte stream releases the file the wrapping readers read from, and a
            // failure here is swallowed so it cannot replace the result already being returned.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static byte[] ReadBytesFromFile(String path) {
        File fp = new File(path);
        if (!fp.exists() || !fp.isFile()) return null;

        int fileBytes = (int)fp.length();
        byte[] buffer = new byte[fileBytes];
        InputStream in = null;
        try {
            in = new FileInputStream(fp);
            in.read(buffer);
            return buffer;
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Reads the file line by line as UTF-8 and joins the lines with the platform line separator,
     * so the original terminators are replaced and a final newline is dropped: "a\nb\n" becomes
     * "a", separator, "b". A missing path, a directory and a read error all return "", the same as
     * an empty file.
     */
    public static String ReadContentFromFile(String path) {
        File fp = new File(path);
        if (!fp.exists() || !fp.isFile()) return "";

        InputStream in = null;
        String line;
        StringBuilder sb = new StringBuilder();
        boolean bFirst = true;
        try {
            in = new FileInputStream(fp);
            InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
            BufferedReader bufReader = new BufferedReader(inReader);
            while (true) {
                line = bufReader.readLine();
                if (line == null) {
                    break;
                }
                if (bFirst) {
                    bFirst = false;
                } else {
                    sb.append(System.lineSeparator());
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Creates or truncates the file and writes the string in the platform default charset. It
     * returns true only once write and flush have succeeded, so a missing parent directory or a
     * null argument is logged and gives false.
     */
    public static boolean writeContentToFile(String path, String content) {
        FileOutputStream out = null;
        boolean success = false;
        try {
            File fp = new File(path);
            out = new FileOutputStream(fp);
            out.write(content.getBytes());
            out.flush();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Error on write File:" + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Extracts each archive entry under targetDir, creating directories as needed and overwriting
     * files that already exist; I/O errors propagate to the caller.
     */
    public static void UnZipFolder(String zipFilePath, String targetDir) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
        // The trailing separator makes the prefix test match whole path components, so the target
        // "/x/out" does not accept "/x/outside/f".
        String targetRoot = new File(targetDir).getCanonicalPath() + File.separator;
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String zipEntryFileName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Directory entry names end in "/", which is cut off before the path is built:
                // "img/" becomes "img".
                zipEntryFileName = zipEntryFileName.substring(0, zipEntryFileName.length() - 1);
                File currentDirectory = new File(targetDir + File.separator + zipEntryFileName);
                // skip entries that would end up outside the target directory
                if (!currentDirectory.getCanonicalPath().startsWith(targetRoot)) {
                    continue;
                }
                currentDirectory.mkdirs();
            } else {
                File targetFile = new File(targetDir + File.separator + zipEntryFileName);
                // skip entries that would end up outside the target directory
                if (!targetFile.getCanonicalPath().startsWith(targetRoot)) {
                    continue;
                }
                // Parents are created for file entries too, because an archive may list a file
                // without a separate entry for its folder.
                if (!targetFile.exists()) {
                    File dir = targetFile.getParentFile();
                    dir.mkdirs();
                    targetFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(targetFile);

                int len;
                byte buffer[] = new byte[1024];
                try {
                    // A read on the zip stream returns -1 at the end of the current entry, not of
                    // the archive, so this loop copies exactly one entry.
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        fos.flush();
                    }
                } finally {
                    fos.close();
                }
            }
        }
        zipInputStream.close();
    }

    /**
     * Deletes depth-first, so children go before their directory, since a non-empty directory
     * cannot be deleted. Failed deletes are ignored, so part of the tree may remain.
     */
    public static void delPath(File path) {
        if (!path.exists()) {
            return;
        }

        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    delPath(f);
                }
            }
            path.delete();
        } else {
            path.delete();
        }
    }

    public static void delFileOrFolder(String filepath) {
        Log.d(TAG, "del path:" + filepath);
        log4android.info("delFileOrFolder:" + filepath);

        File f = new File(filepath);
        delPath(f);
    }

    /**
     * Deletes only the plain files directly inside dirPath whose extension equals ext, compared
     * case-sensitively and without the dot; subdirectories are neither entered nor removed. For
     * "a.tar.gz" the extension is "gz". A name without a dot has the extension "", so an ext of ""
     * selects dotless files.
     */
    public static void delSubsInFolder(String dirPath, String ext) {
        Log.d(TAG, "del subs in dir:" + dirPath);
        File fp = new File(dirPath);
        if (!fp.exists()) {
            return;
        }
        if (!fp.isDirectory()) {
            return;
        }
        File[] subpaths = fp.listFiles();
        if (subpaths == null) {
            return;
        }
        for (File s : subpaths) {
            if (s.isFile()) {
                String file_name = s.getName();
                int idx = file_name.lastIndexOf('.');
                String subExt = "";
                if (idx >= 0) {
                    subExt = file_name.substring(idx + 1, file_name.length());
                }
                if (subExt.equals(ext)) {
                    s.delete();
                }
            }
        }
    }

    /**
     * Returns the bare names, not paths, of every direct child, files and directories alike; a
     * missing path or a non-directory gives an empty list.
     */
    public static ArrayList<String> getAllFiles(String dirPath) {
        ArrayList<String> fileList = new ArrayList<String>();
        File fp = new File(dirPath);
        if (!fp.exists()) {
            return fileList;
        }
        File[] subpaths = fp.listFiles();
        if (subpaths == null) {
            return fileList;
        }
        for (File s : subpaths) {
            fileList.add(s.getName());
        }
        return fileList;
    }

    /**
     * Lists the same children as getAllFiles, but as File objects, and returns null where
     * getAllFiles returns an empty list.
     */
    public static File[] getAllFiles2(String dirPath) {
        File fp = new File(dirPath);
        if (!fp.exists()) {
            return null;
        }
        File[] subpaths = fp.listFiles();
        if (subpaths == null) {
            return null;
        }
        return subpaths;
    }

    public static ArrayList<String> getAllDirs(String dirPath) {
        ArrayList<String> fileList = new ArrayList<String>();
        File fp = new File(dirPath);
        if (!fp.exists()) {
            return fileList;
        }
        File[] subpaths = fp.listFiles();
        if (subpaths == null) {
            return fileList;
        }
        for (File s : subpaths) {
            if (s.isDirectory()) {
                String fn = s.getName();
                // Upper-casing first makes the skip case-insensitive, so "__macosx" is excluded
                // too.
                if ("__MACOSX".equals(fn.toUpperCase())) {
                    continue;
                }
                fileList.add(fn);
            }
        }
        return fileList;
    }

    /**
     * Hashes the file in 1 KB chunks with the named MessageDigest algorithm and returns lowercase
     * hex. Any failure, such as an unknown algorithm name or a missing file, returns null.
     */
    public static String fileToSHA(String algorithm, String filePath)
    {
        InputStream fis = null;
        try {
            fis = new FileInputStream(filePath);

            byte[] buffer =new byte[1024];
            MessageDigest complete = MessageDigest.getInstance(algorithm);
            int numRead = 0;

            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return convertHashToString(complete.digest());
        } catch(Exception ex) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch(Exception ex) {
                }
            }
        }
    }

    private static String convertHashToString(byte[] hashBytes)
    {
        String returnVal = "";
        for (int i = 0; i < hashBytes.length; i++) {
            // Adding 0x100 forces three hex digits, so dropping the first digit leaves a
            // zero-padded pair: the byte 0x0a gives 10 + 256 = 266, which is "10a" and then "0a".
            returnVal += Integer.toString(( hashBytes[i] & 0xff ) + 0x100, 16).substring(1);
        }
        return returnVal;
    }
}
