/*
 * Keeps game settings, statistics, a high-score table and three picture slots in one record store,
 * and uploads unsent scores to a server. Record 1 holds the main save, and records 2 to 4 each
 * hold one fixed-size picture slot. loadGame and saveGame must read and write fields in the same
 * order, as must loadPicture and savePicture. The caption, params and bytes fields are one working
 * buffer shared by all slots, so a slot is loaded, used, saved and then cleared. startUpload saves
 * state and runs run on a new thread, which posts the data over HTTP, parses the reply into these
 * same fields and slots, and sets sendStatus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveDataManager
  implements Runnable
{
  /**
   * App whose record screen is told when an upload pass ends.
   */
  App app;

  /**
   * Parallel arrays with one entry per default name: the score, the holder's name, and whether the
   * entry still needs uploading.
   */
  protected long[] scores;
  protected String[] recordNames;
  protected boolean[] unsent;
  protected int savedLevel;
  private String storeName = null;
  private boolean soundEnabled = true;
  private boolean vibrationEnabled = true;
  /**
   * Written first in the main record; loadGame compares each byte and falls back to defaults on
   * any mismatch.
   */
  protected static final byte[] headerMagic = { 72, 71, 64, 0, 1, 0, 33 };
  /**
   * Guards run so that one startUpload triggers one upload pass.
   */
  private boolean uploadStarted;
  private String serverUrl;
  protected long firstStartTime;
  protected long sessionStartTime;
  protected int launchCount;
  protected String playerName;
  protected long playTime;
  protected long lastTickTime;
  /**
   * Stored as a single byte; set from the default caption count or from the server's reply.
   */
  protected byte pictureCount;
  /**
   * Working buffer for one slot's image bytes; savePicture pads it to 2000 bytes.
   */
  protected byte[] pictureBytes;
  /**
   * 0 while an upload is pending, 1 after a reply was parsed, 2 after an I/O failure.
   */
  protected byte sendStatus;
  protected int[] wapPlaces;
  /**
   * Layout values for the current slot; run fills entries 0 to 5 from the reply, so at least six
   * are needed.
   */
  protected int[] pictureParams;
  protected long[] pictureIds;
  protected long[] pictureViews;
  protected String playerCode;
  /**
   * Working buffer for one slot's caption; savePicture pads it to 1024 chars.
   */
  protected String pictureCaption;
  protected int currentPicture;
  /**
   * Parallel to the character string used in run: entry c is the byte code for character c of that
   * string.
   */
  protected static final int[] charCodes = { 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 224, 225, 226, 227, 228, 229, 184, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 192, 193, 194, 195, 196, 197, 168, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223 };

  public SaveDataManager(App app, String storeName)
  {
    this.app = app;
    this.storeName = storeName;
    // Both start at construction; saveGame adds the time since lastTickTime to playTime.
    this.sessionStartTime = (this.lastTickTime = System.currentTimeMillis());
    this.scores = new long[GameData.defaultNames.length];
    this.recordNames = new String[GameData.defaultNames.length];
    this.unsent = new boolean[GameData.defaultNames.length];
    // Sized from the first default row, before any slot is loaded.
    this.pictureParams = new int[GameData.defaultPictureParams[0].length];
    this.pictureIds = new long[3];
    this.pictureViews = new long[3];
    // Loads or creates record 1 before the picture slots, so picture records come after it.
    loadGame();
    for (int i = 0; i < 3; i++)
    {
      loadPicture(i);
      // Picture data is held only while in use: loadPicture fills the shared buffers, and
      // clearPicture drops them.
      clearPicture();
    }
  }

  protected boolean saveGame()
  {
    long now = System.currentTimeMillis();
    // Example: a last tick at 10000 ms and now at 25000 ms adds 15000 ms; moving the tick to now
    // keeps that span from being counted twice.
    this.playTime += now - this.lastTickTime;
    this.lastTickTime = now;
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(this.storeName, true);
    }
    catch (Exception e)
    {
    }
    if (store == null)
      return false;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      // playerName and playerCode must be non-null; resetDefaults or loadGame sets them first.
      int j = this.playerName.length();
      int i;
      int k;
      // This field order must match loadGame exactly, since the record carries no field tags.
      for (k = 0; k < headerMagic.length; k++)
        out.writeByte(headerMagic[k]);
      out.writeInt(this.launchCount);
      out.writeBoolean(this.soundEnabled);
      out.writeLong(this.firstStartTime);
      out.writeBoolean(this.vibrationEnabled);
      out.writeLong(this.sessionStartTime);
      // The code is written with its length, while names use the fixed 16-char form below.
      out.writeInt(this.playerCode.length());
      for (i = 0; i < this.playerCode.length(); i++)
        out.writeChar(this.playerCode.charAt(i));
      out.writeInt(this.savedLevel);
      out.writeLong(this.playTime);
      // Names are stored as 16 chars, padded with spaces
      if (j > 16)
        j = 16;
      // Example: a 3-char name writes 3 chars and then 13 spaces, 32 bytes in all.
      for (k = 0; k < j; k++)
        out.writeChar(this.playerName.charAt(k));
      for (k = j; k < 16; k++)
        out.writeChar(' ');
      for (k = 0; k < this.recordNames.length; k++)
      {
        out.writeBoolean(this.unsent[k]);
        out.writeLong(this.scores[k]);
        j = this.recordNames[k].length();
        if (j > 16)
          j = 16;
        for (i = 0; i < j; i++)
          out.writeChar(this.recordNames[k].charAt(i));
        for (i = j; i < 16; i++)
          out.writeChar(' ');
      }
      out.writeByte(this.pictureCount);
      out.writeInt(this.currentPicture);
      for (k = 0; k < 3; k++)
      {
        out.writeLong(this.pictureIds[k]);
        out.writeLong(this.pictureViews[k]);
      }
    }
    catch (IOException e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e2)
      {
      }
      return false;
    }
    byte[] data = bytes.toByteArray();
    try
    {
      // On an empty store, addRecord creates the first record, so the main save sits at record 1.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
    }
    catch (RecordStoreException e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e2)
      {
      }
      return false;
    }
    try
    {
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    return true;
  }

  protected boolean savePicture(int index)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(this.storeName, true);
    }
    catch (Exception e)
    {
    }
    if (store == null)
      return false;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      int i;
      int j;
      int k;
      // A null caption is stored as length 0.
      if (this.pictureCaption == null)
        k = 0;
      else
        k = this.pictureCaption.length();
      out.writeInt(k);
      for (i = 0; i < k; i++)
        out.writeChar(this.pictureCaption.charAt(i));
      // Padding the caption to 1024 chars and the bytes to 2000 gives every slot record the same
      // size, so setRecord can rewrite it in place.
      for (j = k; j < 1024; j++)
        out.writeChar(' ');
      j = this.pictureParams.length;
      for (k = 0; k < j; k++)
        out.writeInt(this.pictureParams[k]);
      if (this.pictureBytes == null)
        k = 0;
      else
        k = this.pictureBytes.length;
      out.writeInt(k);
      for (i = 0; i < k; i++)
        out.writeByte(this.pictureBytes[i]);
      for (i = k; i < 2000; i++)
        out.writeByte(0);
    }
    catch (IOException e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e2)
      {
      }
      return false;
    }
    byte[] data = bytes.toByteArray();
    // Record 1 holds the main save; picture slots follow from record 2
    index += 2;
    try
    {
      int i;
      int j;
      // Missing records are filled with 1-byte placeholders so ids stay sequential. Example: a
      // store with 1 record and slot 2 (record 4) adds records 2 and 3 as placeholders, then the
      // data as record 4.
      if ((j = store.getNumRecords()) < index)
      {
        i = j + 1;
        while (i < index)
        {
          store.addRecord(data, 0, 1);
          i++;
        }
        store.addRecord(data, 0, data.length);
      }
      else
      {
        store.setRecord(index, data, 0, data.length);
      }
    }
    catch (RecordStoreException e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e2)
      {
      }
      return false;
    }
    try
    {
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    return true;
  }

  protected void resetDefaults()
  {
    for (int j = 0; j < GameData.defaultNames.length; j++)
    {
      // Example: entries get 4000, 3020, 2040 and so on, 980 apart.
      this.scores[j] = (4000L - j * 980);
      this.recordNames[j] = GameData.defaultNames[j];
      this.unsent[j] = false;
    }
    // The first start becomes the current session, so a fresh store dates from this run.
    this.firstStartTime = this.sessionStartTime;
    this.launchCount = 0;
    this.savedLevel = -1;
    this.playTime = 0L;
    this.playerName = "Игрок";
    this.playerCode = "0000000000";
    // Defaults to one picture per default caption.
    this.pictureCount = ((byte)GameData.defaultCaptions.length);
  }

  /**
   * Writes up to three default pictures, with no image bytes, to slots 0 to 2, then zeroes the ids
   * and views of slots that have no default.
   */
  protected void initPictures()
  {
    int i;
    for (i = 0; (i < 3) && (i < GameData.defaultCaptions.length); i++)
    {
      this.pictureCaption = GameData.defaultCaptions[i];
      // The params array is rebuilt for each default row, since rows may differ in length;
      // dropping the old array first lets it be collected.
      this.pictureParams = null;
      System.gc();
      this.pictureParams = new int[GameData.defaultPictureParams[i].length];
      for (int j = 0; j < GameData.defaultPictureParams[i].length; j++)
        this.pictureParams[j] = GameData.defaultPictureParams[i][j];
      this.pictureIds[i] = GameData.defaultPictureIds[i];
      this.pictureBytes = null;
      this.pictureViews[i] = 0L;
      savePicture(i);
    }
    this.currentPicture = 0;
    while (i < 3)
    {
      this.pictureIds[i] = 0L;
      this.pictureViews[i] = 0L;
      i++;
    }
  }

  /**
   * Fills the fields from record 1, or from defaults when the store is empty, and then always
   * rewrites record 1 through saveGame.
   */
  protected boolean loadGame()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(this.storeName, true);
    }
    catch (Exception e)
    {
    }
    if (store == null)
      return false;
    byte[] record = null;
    try
    {
      if (store.getNumRecords() == 0)
      {
        resetDefaults();
      }
      else
      {
        record = store.getRecord(1);
        if (record != null)
        {
          ByteArrayInputStream bytes = new ByteArrayInputStream(record);
          DataInputStream in = new DataInputStream(bytes);
          int k;
          for (k = 0; k < headerMagic.length; k++)
          {
            int value = in.readByte();
            if (headerMagic[k] == value)
              continue;
            // Unknown format: start over with defaults
            try
            {
              store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
            store = null;
            record = null;
            System.gc();
            resetDefaults();
            // Returning here overwrites record 1 with defaults, so the same unreadable data is not
            // read again on the next start.
            return saveGame();
          }
          this.launchCount = in.readInt();
          this.soundEnabled = in.readBoolean();
          this.firstStartTime = in.readLong();
          this.vibrationEnabled = in.readBoolean();
          // The stored session start is skipped; the current one is kept
          in.readLong();
          char[] chars = new char[16];
          int i = in.readInt();
          for (k = 0; k < i; k++)
            chars[k] = in.readChar();
          // trim drops the unfilled zero chars left in the 16-char buffer.
          this.playerCode = new String(chars).trim();
          chars = null;
          System.gc();
          this.savedLevel = in.readInt();
          this.playTime = in.readLong();
          chars = new char[16];
          int j = 16;
          for (k = 0; k < j; k++)
            chars[k] = in.readChar();
          // trim removes the padding spaces, and also any leading or trailing spaces of the real
          // name.
          this.playerName = new String(chars).trim();
          for (k = 0; k < this.recordNames.length; k++)
          {
            this.unsent[k] = in.readBoolean();
            this.scores[k] = in.readLong();
            for (int m = 0; m < j; m++)
              chars[m] = in.readChar();
            this.recordNames[k] = new String(chars).trim();
          }
          chars = null;
          System.gc();
          this.pictureCount = in.readByte();
          this.currentPicture = in.readInt();
          for (k = 0; k < 3; k++)
          {
            this.pictureIds[k] = in.readLong();
            this.pictureViews[k] = in.readLong();
          }
        }
        else
        {
          resetDefaults();
        }
      }
    }
    catch (Exception e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e2)
      {
      }
      return false;
    }
    // A count of 0, as set by resetDefaults, stays 0 here; only a positive count goes up once per
    // load.
    if (this.launchCount > 0)
      this.launchCount += 1;
    try
    {
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    record = null;
    System.gc();
    // Saving at the end folds in play time and rewrites record 1 in the current layout.
    return saveGame();
  }

  protected boolean loadPicture(int index)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(this.storeName, true);
    }
    catch (Exception e)
    {
    }
    if (store == null)
      return false;
    byte[] record = null;
    try
    {
      // With no picture record yet, the default pictures are written first.
      if (store.getNumRecords() < 2)
        initPictures();
      record = store.getRecord(2 + index);
      if (record == null)
        resetDefaults();
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream in = new DataInputStream(bytes);
      int j = in.readInt();
      int i = 0;
      if (j == 0)
      {
        this.pictureCaption = null;
      }
      else
      {
        char[] chars = null;
        System.gc();
        chars = new char[j];
        for (i = 0; i < j; i++)
          chars[i] = in.readChar();
        this.pictureCaption = new String(chars);
      }
      // Skips the caption padding to reach the params; example: a 10-char caption skips 1014
      // chars.
      for (i = j; i < 1024; i++)
        in.readChar();
      record = null;
      System.gc();
      j = this.pictureParams.length;
      for (i = 0; i < j; i++)
        this.pictureParams[i] = in.readInt();
      j = in.readInt();
      this.pictureBytes = null;
      System.gc();
      // A count of 0 leaves pictureBytes null, matching a slot saved without image bytes.
      if (j > 0)
        this.pictureBytes = new byte[j];
      for (i = 0; i < j; i++)
        this.pictureBytes[i] = in.readByte();
      for (; i < 2000; i++)
        in.readByte();
    }
    catch (Exception e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e2)
      {
      }
      return false;
    }
    try
    {
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    record = null;
    System.gc();
    // Rewrites the slot just read, keeping its record at full size; the return value comes from
    // that save.
    return savePicture(index);
  }

  /**
   * Releases the shared caption and image buffers once a slot is no longer needed.
   */
  protected void clearPicture()
  {
    this.pictureBytes = null;
    this.pictureCaption = null;
    System.gc();
  }

  protected boolean getSoundEnabled()
  {
    return this.soundEnabled;
  }

  protected boolean getVibrationEnabled()
  {
    return this.vibrationEnabled;
  }

  /**
   * Saves at once and returns the new value, even if the save fails.
   */
  protected boolean setSoundEnabled(boolean enabled)
  {
    this.soundEnabled = enabled;
    saveGame();
    return this.soundEnabled;
  }

  protected boolean setVibrationEnabled(boolean enabled)
  {
    this.vibrationEnabled = enabled;
    saveGame();
    return this.vibrationEnabled;
  }

  protected void startUpload()
  {
    Thread.yield();
    // Resetting uploadStarted lets run post again; saving first stores the latest play time.
    this.sendStatus = 0;
    this.uploadStarted = false;
    this.serverUrl = "http://hiscores.example/hi/hiserv.php";
    System.gc();
    saveGame();
    new Thread(this).start();
  }

  // Reads a decimal number ending at a space or end of stream; maxDigits <= 0 means no limit
  protected int readNumber(InputStream in, int maxDigits)
    throws IOException
  {
    // Example: input "42 x" gives 4 and then 42 and consumes the space; with maxDigits 2, "07"
    // returns 7 after two digits with no space needed.
    int i = 0;
    int count = 0;
    do
    {
      int k = in.read();
      if ((k == -1) || (k == ' '))
        break;
      i = i * 10 + k - '0';
    }
    while ((maxDigits <= 0) || (++count < maxDigits));
    return i;
  }

  protected int readHexDigit(InputStream in)
    throws IOException
  {
    // Example: 'b' gives 11; any other char, including end of stream, gives 0.
    int i = in.read();
    if ((i >= '0') && (i <= '9'))
      return i - '0';
    if ((i >= 'A') && (i <= 'F'))
      return 10 + (i - 'A');
    if ((i >= 'a') && (i <= 'f'))
      return 10 + (i - 'a');
    return 0;
  }

  protected int readAnchor(InputStream in)
    throws IOException
  {
    // End of stream (-1) casts to a char that matches no case and yields LEFT.
    switch ((char)in.read())
    {
    case 'C':
      return Graphics.HCENTER;
    case 'R':
      return Graphics.RIGHT;
    }
    return Graphics.LEFT;
  }

  public void run()
  {
    // Posts the stats, unsent records and picture views, then reads back the player code, up to
    // three pictures and one number per sent record.
    if (!this.uploadStarted)
    {
      this.uploadStarted = true;
      HttpConnection connection = null;
      InputStream in = null;
      OutputStream out = null;
      StringBuffer buffer = new StringBuffer();
      int i = 0;
      int k;
      // i counts the records to send and is posted as e0, so the server knows how many pairs
      // follow.
      for (k = 0; k < this.recordNames.length; k++)
        if (this.unsent[k])
          i++;
      try
      {
        connection = (HttpConnection)Connector.open(this.serverUrl);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        out = connection.openOutputStream();
        // Play time is sent in seconds, rounded to the nearest; example: 1499 ms plus 500 is 1999,
        // giving 1.
        String part = "a0=sniper&a1=1.0.33&a2=" + this.playerCode + "&b0=" + this.firstStartTime + "&b1=" + this.sessionStartTime + "&b2=" + this.launchCount + "&b3=" + ((this.playTime + 500L) / 1000L) + "&";
        out.write(part.getBytes());
        part = null;
        System.gc();
        part = "e0=" + i;
        out.write(part.getBytes());
        // Each sent record uses two keys, the score at e j and the name at e j+1; example: two
        // unsent records use e1 to e4.
        int j = 1;
        for (k = 0; k < this.recordNames.length; k++)
        {
          if (!this.unsent[k])
            continue;
          buffer.append("&e" + j + "=" + this.scores[k] + "&e" + (j + 1) + "=");
          // Known characters are sent as percent-encoded cp1251 bytes
          for (int m = 0; m < this.recordNames[k].length(); m++)
          {
            // Position c in this string pairs with the two hex digits at 2c and 2c+1 in hexCodes;
            // characters not listed are appended as they are.
            int charIndex = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f".indexOf(this.recordNames[k].charAt(m));
            if (charIndex == -1)
            {
              buffer.append(this.recordNames[k].charAt(m));
            }
            else
            {
              String hexCodes = "202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7EE0E1E2E3E4E5B8E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFFC0C1C2C3C4C5A8C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF";
              buffer.append("%" + hexCodes.charAt(charIndex * 2) + hexCodes.charAt(charIndex * 2 + 1));
            }
          }
          j += 2;
        }
        // The three picture slots follow as d1 to d6, with an id and a view count per slot.
        buffer.append("&d0=3");
        for (k = 0; k < 3; k++)
        {
          buffer.append("&d" + (2 * k + 1) + "=" + this.pictureIds[k] + "&d" + (2 * k + 2) + "=" + this.pictureViews[k]);
        }
        String body = buffer.toString();
        out.write(body.getBytes());
        out.flush();
        in = connection.openDataInputStream();
        // n keeps only the last byte read, so -1 means the stream ended by the tenth byte; an
        // all-zero code leaves the current one in place.
        int n = 0;
        byte[] codeBytes = new byte[10];
        for (int m = 0; m < codeBytes.length; m++)
          codeBytes[m] = ((byte)(n = in.read()));
        String receivedCode = new String(codeBytes);
        if ((n != -1) && (receivedCode.compareTo("0000000000") != 0))
        {
          this.playerCode = receivedCode;
          System.gc();
        }
        // At most two digits; forced to 0 if the code was cut short.
        int pictures = readNumber(in, 2);
        if (n == -1)
          pictures = 0;
        this.pictureCount = ((byte)pictures);
        for (k = 0; k < pictures; k++)
        {
          int id = readNumber(in, 10);
          // An entry with id 0, or one past the third slot, is not parsed further.
          if ((id == 0) || (k >= 3))
            continue;
          this.pictureIds[k] = id;
          int pos;
          this.pictureParams[0] = readAnchor(in);
          this.pictureParams[1] = readNumber(in, 0);
          this.pictureParams[2] = readNumber(in, 0);
          // These two values are stored as one less than received.
          this.pictureParams[3] = (readNumber(in, 0) - 1);
          this.pictureParams[4] = (readNumber(in, 0) - 1);
          this.pictureParams[5] = readAnchor(in);
          // The caption has up to four digits of length and then two hex digits per char; chars
          // beyond 1024 are read and dropped.
          int textLength = readNumber(in, 4);
          if (textLength != 0)
          {
            char[] chars = null;
            int limit;
            if (textLength < 1024)
            {
              chars = new char[textLength];
              limit = textLength;
            }
            else
            {
              chars = new char[1024];
              limit = 1024;
            }
            pos = 0;
            while ((pos < textLength) && (pos < limit))
            {
              int charCode = readHexDigit(in) * 16 + readHexDigit(in);
              // Map the cp1251 byte to its character; '|' stands for a line break
              for (int c = 0; c < charCodes.length; c++)
              {
                // A code not found in charCodes keeps its numeric value; setting c past the end
                // stops the search after a match.
                if (charCodes[c] != charCode)
                  continue;
                charCode = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f".charAt(c);
                if (charCode == '|')
                  charCode = '\n';
                c = charCodes.length;
              }
              chars[pos] = (char)charCode;
              pos++;
            }
            this.pictureCaption = new String(chars);
            chars = null;
            System.gc();
            for (; pos < textLength; pos++)
            {
              in.read();
              in.read();
            }
          }
          else
          {
            this.pictureCaption = null;
          }
          int byteCount = readNumber(in, 0);
          this.pictureBytes = null;
          System.gc();
          // Only 1 to 2000 bytes fit a slot record; other counts still consume their hex pairs so
          // that the next field lines up.
          if ((byteCount > 0) && (byteCount <= 2000))
          {
            this.pictureBytes = new byte[byteCount];
            for (pos = 0; pos < byteCount; pos++)
            {
              int value = readHexDigit(in) * 16 + readHexDigit(in);
              this.pictureBytes[pos] = ((byte)value);
            }
          }
          else
          {
            for (pos = 0; pos < byteCount; pos++)
            {
              in.read();
              in.read();
            }
          }
          // Each parsed picture goes to slot k and is dropped from memory before the next one.
          savePicture(k);
          clearPicture();
        }
        // Flags are cleared only after the pictures were parsed, so an I/O failure earlier keeps
        // them set for the next try.
        i = 0;
        for (k = 0; k < this.recordNames.length; k++)
          if (this.unsent[k])
          {
            i++;
            this.unsent[k] = false;
          }
        this.wapPlaces = new int[i];
        for (k = 0; k < this.wapPlaces.length; k++)
          this.wapPlaces[k] = 0;
        for (k = 0; k < this.wapPlaces.length; k++)
          this.wapPlaces[k] = readNumber(in, 0);
        for (k = 0; k < 3; k++)
        {
          // The view counts were reported, so they start again from 0.
          this.pictureViews[k] = 0L;
        }
        this.sendStatus = 1;
      }
      catch (IOException e)
      {
        // An I/O failure at any step; fields parsed before it keep their new values.
        this.sendStatus = 2;
      }
      try
      {
        if (in != null)
          in.close();
        if (out != null)
          out.close();
        if (connection != null)
          connection.close();
      }
      catch (IOException e)
      {
      }
      // The record screen is told of the result on both success and failure.
      this.app.recordScreen.showResult();
    }
    System.gc();
  }
}
