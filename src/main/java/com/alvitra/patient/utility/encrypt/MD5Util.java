/*
 * Computes MD5 digests of strings and files as 32-character lowercase hex. A string can be hashed
 * once, repeatedly, or with a suffix appended, and a file is read either in chunks or through a
 * memory map. Failures, and empty or missing input, yield an empty string rather than an
 * exception.
 */
package com.alvitra.patient.utility.encrypt;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

  /**
   * Calculate md5 string of a string.
   */
  public static String md5(String string) {
    // Null and empty strings both return "" without hashing.
    if (TextUtils.isEmpty(string)) {
      return "";
    }
    MessageDigest md5 = null;
    try {
      md5 = MessageDigest.getInstance("MD5");
      // The bytes come from the platform default charset, so non-ASCII text can hash differently
      // where that default differs.
      byte[] bytes = md5.digest(string.getBytes());
      String result = "";
      for (byte b : bytes) {
        // Masking with 0xff maps a signed byte into 0-255, so -1 becomes "ff"; a single digit such
        // as "a" for 10 is padded to "0a".
        String temp = Integer.toHexString(b & 0xff);
        if (temp.length() == 1) {
          temp = "0" + temp;
        }
        result += temp;
      }
      return result;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Calcuate md5 string of a string by <b>n</b> times.
   *
   * @param n Calculate the md5 string for <b>n</b> times.
   */
  public static String md5(String string, int n) {
    if (TextUtils.isEmpty(string)) {
      return "";
    }
    String md5string = string;
    // Each round hashes the previous round's hex text, so an n of zero or less returns the input
    // unchanged.
    for (int i = 0; i < n; i++) {
      md5string = md5(md5string);
    }
    return md5string;
  }

  /**
   * Calculate md5 string of a string with slat value.
   */
  public static String md5(String string, String slat) {
    if (TextUtils.isEmpty(string)) {
      return "";
    }
    MessageDigest md5 = null;
    try {
      md5 = MessageDigest.getInstance("MD5");
      // The salt goes after the string, so "abc" with "xyz" hashes the text "abcxyz".
      byte[] bytes = md5.digest((string + slat).getBytes());
      String result = "";
      for (byte b : bytes) {
        String temp = Integer.toHexString(b & 0xff);
        if (temp.length() == 1) {
          temp = "0" + temp;
        }
        result += temp;
      }
      return result;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Calculate md5 string of a file
   */
  public static String md5(File file) {
    // Null, directories and missing paths return "" before any stream is opened.
    if ((file == null) || !file.isFile() || !file.exists()) {
      return "";
    }
    FileInputStream fis = null;
    String md5 = "";
    try {
      int len = -1;
      byte[] buffer = new byte[8192];
      MessageDigest md5Digest = MessageDigest.getInstance("MD5");
      fis = new FileInputStream(file);
      // Reads 8 KB at a time, so a large file is hashed without being held in memory whole.
      while ((len = fis.read(buffer)) != -1) {
        md5Digest.update(buffer, 0, len);
      }
      byte[] bytes = md5Digest.digest();

      for (byte b : bytes) {
        String temp = Integer.toHexString(b & 0xff);
        if (temp.length() == 1) {
          temp = "0" + temp;
        }
        md5 += temp;
      }
    } catch (Exception e) {
      // A read error leaves md5 as "" because the hex is built only after the whole file has been
      // digested.
      e.printStackTrace();
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return md5;
  }

  /**
   * Calculate md5 string of a file using FileChannel & ByteBuffer.
   */
  public static String md52Nio(File file) {
    FileInputStream fis = null;
    String md5 = "";
    try {
      // There are no checks up front: a null or unreadable file throws here and is caught below,
      // returning "".
      fis = new FileInputStream(file);
      FileChannel fch = fis.getChannel();
      // Maps the whole file read-only and digests it in one update; a file larger than
      // Integer.MAX_VALUE bytes makes map throw, which also returns "".
      MappedByteBuffer byteBuffer =
          fch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
      MessageDigest md5Digest = MessageDigest.getInstance("MD5");
      md5Digest.update(byteBuffer);
      byte[] bytes = md5Digest.digest();

      for (byte b : bytes) {
        String temp = Integer.toHexString(b & 0xff);
        if (temp.length() == 1) {
          temp = "0" + temp;
        }
        md5 += temp;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return md5;
  }
}
