/*
 * Offers stream helpers that write text or copy bytes and then close the streams they were given,
 * swallowing errors only on close. writeText and copyToFile share the same close-in-finally
 * pattern, so a stream passed in is closed even when the write throws.
 */
package com.brarofen.ads.sdk.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Common IO utils. This class provide several method to facilitate the common
 * stream operation.
 */
public class IoUtils {

  /**
   * Writes the given text to the given output stream using utf-8 encoding.
   * 
   * @param text The text to be written.
   * @param output The output stream.
   */
  public static void writeText(CharSequence text, OutputStream output) throws IOException {
    writeText(text, output, "utf-8");
  }

  /**
   * Writes the given text to the given output stream using given encoding.
   * 
   * @param text The text to be written.
   * @param output The output stream.
   * @param encoding encoding algorithm.
   */
  public static void writeText(CharSequence text, OutputStream output, String encoding)
      throws IOException {
    try {
      // println appends the line separator after the text. The writer is flushed before the
      // underlying stream so buffered characters reach it before the close in finally.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, encoding));
      writer.println(text);
      writer.flush();
      output.flush();
    } finally {
      closeQuietly(output);
    }
  }

  /**
   * Copies the bytes from input stream to output stream. The input and output
   * stream will be closed after the operation.
   */
  public static void copyStream(InputStream input, OutputStream output) throws IOException {
    copyStream(input, true, output, true);
  }

  /**
   * Copies the bytes from input stream to output stream.
   * 
   * @param closeAfterOnput Whether close input stream
   * @param closeAfterOutput Whether close output stream
   */
  public static void copyStream(InputStream input, boolean closeAfterOnput, OutputStream output,
      boolean closeAfterOutput) throws IOException {
    try {
      byte[] buf = new byte[8192];
      int len = 0;
      // read returns -1 only at end of stream. Each chunk writes just len bytes, because a read
      // may fill the 8192-byte buffer only partly.
      while ((len = input.read(buf)) != -1) {
        output.write(buf, 0, len);
      }
      output.flush();
    } finally {
      if (closeAfterOnput)
        closeQuietly(input);
      if (closeAfterOutput)
        closeQuietly(output);
    }
  }

  /**
   * Copies the input stream into the file, replacing it. The input stream stays open.
   */
  public static void copyToFile(InputStream input, File file) throws IOException {
    // FileOutputStream truncates an existing file, and only that output stream is closed here.
    copyStream(input, false, new FileOutputStream(file), true);
  }

  /**
   * Null is ignored, and an IOException from close is printed rather than thrown, so it never
   * replaces an exception already in flight.
   */
  public static void closeQuietly(Closeable stream) {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
