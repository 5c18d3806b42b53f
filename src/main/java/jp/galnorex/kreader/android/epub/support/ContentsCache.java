/*
 * Stores short text results in files named by cache key under a contents_analysis folder in the
 * app's cache directory. A write replaces a key's whole file, and a read returns only its first
 * line. Single entries or the whole folder can be removed. Every per-key method resolves its path
 * through getCacheFile, which creates the folder when it is missing, so no setup call is needed
 * first.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import app.valvizo.ReflectFile;
import util001.framework.init.AppStrings;

/**
 * contents_analysis キャッシュファイル操作
 */
public abstract class ContentsCache {
   /**
    * Removes one key's file if it exists; a missing file is ignored without logging.
    */
   public static void deleteCacheEntry(Context mContext, String cacheKey) {
      ReflectFile file = getCacheFile(mContext, cacheKey);
      if (file.exists()) {
         file.delete();
      }
   }

   public static void clearCacheDir(Context mContext) {
      FileUtil.deleteRecursively(new ReflectFile(getContentsAnalysisDir(mContext)));
   }

   /**
    * キャッシュファイルの先頭行を返す。読めなかった場合は null。
    */
   public static String readCacheFile(Context mContext, String cacheKey) {
      String res = null;
      FileInputStream fis = null;
      BufferedReader br = null;
      try {
         fis = new FileInputStream(getCacheFile(mContext, cacheKey).toFile());
         br = new BufferedReader(new InputStreamReader(fis));

         // Only the first line is returned, so contents written with line breaks come back cut at
         // the first one, and an empty file yields null.
         res = br.readLine();
      } catch (FileNotFoundException fne) {
         if (KReaderLog.enabled) KReaderLog.info("cache file not found");
      } catch (IOException ioe) {
         if (KReaderLog.enabled) KReaderLog.error("cache file read exception", ioe);
      } finally {
         if (fis != null) {
            try {
               fis.close();
            } catch (IOException e) {
               if (KReaderLog.enabled) KReaderLog.error("cache file(FileInputStream) close exception", e);
            }
         }

         if (br != null) {
            try {
               br.close();
            } catch (IOException e) {
               if (KReaderLog.enabled) KReaderLog.error("cache file(BufferedReader) close exception", e);
            }
         }
      }

      return res;
   }

   private static String getContentsAnalysisDir(Context mContext) {
      return mContext.getCacheDir() + "/contents_analysis";
   }

   private static ReflectFile getCacheFile(Context mContext, String cacheKey) {
      // The key is appended after AppStrings.SLASH unchecked, and the mkdir below creates only the
      // contents_analysis level.
      ReflectFile res = new ReflectFile(getContentsAnalysisDir(mContext) + AppStrings.SLASH + cacheKey);
      if (!res.getParentFile().exists()) {
         res.getParentFile().mkdir();
      }
      return res;
   }

   public static boolean writeCacheFile(Context mContext, String cacheKey, String contents) {
      boolean res = true;
      // Contents rejected by EpubTextUtils.isNullOrEmpty return false before any existing file is
      // touched, so the old entry survives.
      if (EpubTextUtils.isNullOrEmpty(contents)) {
         return false;
      }

      BufferedWriter bw = null;
      try {
         ReflectFile file = getCacheFile(mContext, cacheKey);
         // The old file is deleted before writing, so a failure after this point leaves the key
         // with no entry, and readCacheFile then returns null.
         if (file.exists()) {
            file.delete();
         }
         FileOutputStream fos = new FileOutputStream(file.toFile());
         bw = new BufferedWriter(new OutputStreamWriter(fos));
         bw.write(contents);
         bw.flush();
      } catch (FileNotFoundException fne) {
         res = false;
         if (KReaderLog.enabled) KReaderLog.error("cache file not found", fne);
      } catch (IOException ioe) {
         res = false;
         if (KReaderLog.enabled) KReaderLog.error("cache file write exception", ioe);
      } finally {
         // res stays true even if close fails here, because the write and flush already succeeded.
         if (bw != null) {
            try {
               bw.close();
            } catch (IOException e) {
               if (KReaderLog.enabled) KReaderLog.error("cache file close exception", e);
            }
         }
      }

      return res;
   }
}
