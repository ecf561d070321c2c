package it.solvanor.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Buffers dumped bytes and writes them as text to the file and the Android log. A header line goes
 * out whenever the direction changes.
 */
public class DumpManager {
  public final byte DUMP_TX_DIR   = 0x00;
  public final byte DUMP_RX_DIR   = 0x01;
  public final byte DUMP_DIR_NOT_SET = (byte) 0xff;

  private final int DUMP_BUFF_SIZE = 150;
  private FileOutputStream mStream = null;
  private byte[] mDumpBuff = new byte[DUMP_BUFF_SIZE];
  private boolean mHex = true;
  private byte mDumpDir = DUMP_DIR_NOT_SET;
  private int mDumpCnt = 0;
  /**
   * Set dump configuration and create file
   * @param hex is hex or char dump
   * @param outFile file where save comunication dump
   * @param append append to existing file
   */
  public void initDump(boolean hex, File outFile, boolean append) {

    if (mStream != null) {
      endDump();
    }
    // If the file cannot be opened, the dump still goes to the log.
    try {
      if (outFile != null) {
          mStream = new FileOutputStream(outFile, append);
      }
      else {
        mStream = null;
      }
    } catch (FileNotFoundException ex) {
        mStream = null;
    }
    mDumpBuff = new byte[DUMP_BUFF_SIZE];
    mHex = hex;
    // Resets the direction so the next dump starts with a header.
    mDumpDir = DUMP_DIR_NOT_SET;
    mDumpCnt = 0;
  }

  /**
   * End dump and close file
   */
  public void endDump() {

    // Bytes reach the file only on a flush, so a partly filled buffer is written only here or on a
    // direction change.
    flushDump();
    if (mStream == null) {
      return;
    }
    try {
      mStream.close();
    }
    catch (IOException ex) {
    }
    mStream = null;
  }

  /**
   * Add to mStream comunication buffer
   * @param dir Set direction of comunication
   * @param ch dump byte
   */
  public void dump(byte dir, int ch) {

    byte[] buff = new byte[1];
    // Only the low 8 bits of ch are kept.
    buff[0] = (byte)ch;
    dump(dir, buff, 1);
  }

  /**
   * Add to mStream comunication buffer
   * @param dir Set direction of comunication
   * @param buff dump buffer
   * @param len dump len
   */
  public void dump(byte dir, byte[] buff, int len) {

    byte[] directive = new byte[5];
    directive[0] = 0x0d;
    directive[1] = 0x0a;
    try {
      // Change dir ?
      if (dir != mDumpDir) {
        // Write dump buff
        flushDump();
        //Tx Or Rx?
        switch (dir) {
            case DUMP_TX_DIR:
              directive[2] = 'T';
              directive[3] = 'x';
              if (mStream != null) mStream.write(directive, 0, 4);
              android.util.Log.d("DUMP", "\nTx");
              mDumpDir = dir;
              break;
            case DUMP_RX_DIR:
              directive[2] = 'R';
              directive[3] ='x';
              if (mStream != null) mStream.write(directive, 0, 4);
              android.util.Log.d("DUMP", "\nRx");
              mDumpDir = dir;
              break;
            // Each such call repeats the DBG header, and a following call in the last Tx/Rx
            // direction adds no header.
            default:
              directive[2] = 'D';
              directive[3] = 'B';
              directive[4] = 'G';
              if (mStream != null) mStream.write(directive, 0, 5);
              android.util.Log.d("DUMP", "\nDBG");
              // Direction is not stored for debug dumps
        }
      }
      // Write in dump buff
      buffDump(buff, len);
    }
    catch (IOException ex) {
      return;
    }
  }

  private void buffDump(byte[] buff, int len) {

    for (int i = 0; i < len; i++) {
      mDumpBuff[mDumpCnt++] = buff[i];
      // A line holds at most 150 bytes.
      if (mDumpCnt == DUMP_BUFF_SIZE) {
        flushDump();
      }
    }
  }

  private void flushDump() {

    String str;

    str = getDumpString(mDumpBuff, mDumpCnt, "");
    try {
      if (mStream != null) mStream.write(str.getBytes(Charset.forName("UTF-8")));
      android.util.Log.d("DUMP", str);
    }
    catch (IOException ex) {
    }
    mDumpCnt = 0;
  }

  private String getDumpString(byte[] buff, int len, String str) {

    StringBuilder sb = new StringBuilder();
    sb.append(str);

    for (int i = 0; i < len; i++) {
      if (mHex) {
        // Negative bytes print unsigned: -1 gives " ff".
        sb.append(String.format(" %02x", buff[i]));
      }
      else {
        // Negative bytes (0x80-0xff) are not valid code points, so char mode drops them.
        if (Character.isValidCodePoint(buff[i])) {
          sb.append(String.format("%c", buff[i]));
        }
      }
    }
    return sb.toString();
  }
}
