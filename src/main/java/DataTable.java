/**
 * Holds a menu tree read from a sprite bank as two flat int tables: header records of six ints and
 * entry rows of five ints, with each header's rows stored next to each other. load must read the
 * headers (what 1) before the entries (what 0), because reading entries drops unavailable rows and
 * lowers their header's row count, and computeOffsets then derives where each header's rows start.
 * handleInput moves a cursor within the current header's rows, follows rows that link to another
 * header, and records steps on the ids/kinds/values trail, which addCurrentEntry may share with
 * app so initLists can restore it. buildObjects resolves row texts into objects, which getObjects
 * hands out one header at a time.
 */
public class DataTable
{
  /**
   * Trail of visited steps, one slot per push from addCurrentEntry: ids holds the header id, kinds
   * the chosen entry id, values the tag at that moment, and count is the number of slots in use.
   */
  public int[] ids;
  public int[] kinds;
  public int[] values;
  public int count;
  public BaseMidlet app;
  /**
   * Six ints per header: id, first row index into entries, row count, flags, first index into
   * objects, object count; the last two are zero until buildObjects fills them.
   */
  private int[] headers;
  /**
   * Five ints per row: id, owning header id, type (1 links to the header named in slot 3, 0 is an
   * action whose slot 3 is its arg), slot 3, and a text id that buildObjects replaces with the
   * row's index within its group.
   */
  private int[] entries;
  public Object[] objects;
  public int headerCount = 0;
  public int headerIndex = 0;
  /**
   * cursor is relative to base, so the selected row is base + cursor, and cursor stays below
   * rowCount.
   */
  public int cursor = 0;
  public int base = 0;
  public int rowCount = 0;
  public int maxRowLength = 0;
  /**
   * Outputs of handleInput, cleared at the start of every call: flags bit 0x1 marks a chosen
   * action, 0x4 a cursor move and 0x10 a back key, while header, id and arg copy the affected row.
   */
  public int flags = 0;
  public int header = 0;
  public int id = 0;
  public int arg = 0;
  
  /**
   * Rows dropped by readBlock; load uses this count to trim the unfilled tail of the entry table.
   */
  private int skipped = 0;
  public int mode;
  public int tag;
  
  public void load(int what, int idx, int pos)
  {
    GameApp.dataBuffer = SpriteBank.getBankBytes(idx);
    GameApp.dataOffset = pos;
    
    switch (what)
    {
    case 0: 
      int[] temp = readBlock(0, 5, 5);
      
      // Dropped rows leave their slots unwritten at the end of temp, so the copy keeps only filled
      // rows, e.g. 10 rows with 2 dropped give 40 ints.
      entries = new int[temp.length - skipped * 5];
      System.arraycopy(temp, 0, entries, 0, entries.length);
      computeOffsets();
      break;
    
    case 1: 
      headers = readBlock(1, 4, 6);
    }
    GameApp.dataBuffer = null;
  }
  
  /**
   * Reads one byte and ignores it, then an int holding the number of stored values, so n = total /
   * cols records; each record gets stride slots, and the extra stride - cols slots are zeroed.
   * Headers store 4 values in 6 slots, entries 5 in 5.
   */
  private int[] readBlock(int kind, int cols, int stride)
  {
    GameApp.readByte();
    
    int n = readInt() / cols;
    int[] tmp = new int[n * stride];
    int pos = 0;
    
    for (int i = 0; i < n; i++) {
      boolean skip = false;
      
      for (int j = 0; j < cols; j++) {
        if (kind == 0) {
          if (j == 0) {
            int id = readInt();
            int header = readInt();
            
            // unavailable entries are dropped and the rest of their record is skipped
            if (isUnavailable(id)) {
              // The owning header loses one row so that offsets and navigation leave the row out;
              // this needs the header table already loaded.
              headers[(indexOfHeader(header) * 6 + 2)] -= 1;
              skipped += 1;
              
              // The record's remaining three ints (12 bytes) are stepped over without being read.
              GameApp.dataOffset += 12;
              skip = true;
              break;
            }
            // Column 1 was consumed together with column 0.
            j++;
            tmp[(pos++)] = id;
            tmp[(pos++)] = header;

          }
          else
          {
            tmp[(pos++)] = readInt();
          }
        }
        else {
          tmp[(pos++)] = readInt();
        }
      }
      
      // A dropped record writes nothing, so later records pack into the slots it would have used.
      if (!skip)
      {
        for (int j = 0; j < stride - cols; j++) {
          tmp[(pos++)] = 0;
        }
      }
    }
    
    return tmp;
  }
  
  /**
   * Ids 203, 708 and 1202 are dropped when the app field they test is null, 1505 is always
   * dropped, and every other id is kept.
   */
  public boolean isUnavailable(int id)
  {
    switch (id)
    {
    case 203: 
      if (app.moreGames == null) {
        return true;
      }
      return false;

    case 708: 
      if (app.extraFeature == null) {
        return true;
      }
      return false;

    case 1202: 
      if (app.extraFeature == null) {
        return true;
      }
      return false;

    case 1505: 
      return true;
    }
    return false;
  }
  
  public int indexOfHeader(int id)
  {
    // Linear search that returns the record position of the header, not its int offset.
    int index = 0;
    while ((index < headers.length) && (headers[(index * 6 + 0)] != id)) {
      index++;
    }
    return index;
  }
  
  private void computeOffsets()
  {
    for (int i = 1; i < headers.length / 6; i++) {
      // Each header starts where the previous one ends, e.g. header 0 at row 0 with 4 rows puts
      // header 1 at row 4, and if that has 3 rows header 2 starts at row 7; header 0 keeps the
      // start read from the data. This assumes rows are grouped in header order. The byte cast
      // keeps each offset in -128..127.
      headers[(i * 6 + 1)] = ((byte)(headers[((i - 1) * 6 + 1)] + headers[((i - 1) * 6 + 2)]));
    }
  }
  
  private int readInt()
  {
    // Big-endian 32-bit read; the first byte needs no mask because shifting it by 24 pushes any
    // sign-extension bits out.
    return (GameApp.readByte() << 24) + ((GameApp.readByte() & 0xFF) << 16) + ((GameApp.readByte() & 0xFF) << 8) + (GameApp.readByte() & 0xFF);
  }
  
  public void initLists()
  {
    // Restores the saved trail only in mode 3 with saving allowed; count is one less than saved,
    // so the next push overwrites the last saved step. Otherwise a fresh trail gets one slot per
    // header.
    if ((app.hasSavedMenu) && (mode == 3) && (!app.menuSaveDisabled)) {
      headerCount = app.savedMenuIds.length;
      ids = app.savedMenuIds;
      kinds = app.savedMenuKinds;
      values = app.savedMenuValues;
      count = (app.savedMenuCount - 1);
    } else {
      headerCount = (headers.length / 6);
      ids = new int[headerCount];
      kinds = new int[headerCount];
      values = new int[headerCount];
      count = 0;
    }
  }
  
  public void handleInput(int keys)
  {
    flags = 0;
    header = 0;
    id = 0;
    arg = 0;
    
    // Back keys set 0x10 even when the current header has no rows.
    if ((keys & 0x1000A0) != 0) {
       flags |= 0x10;
    }
    
    // With no rows there is no entry to index, so selection and movement are skipped.
    if (rowCount == 0) return;
    if ((keys & 0x2050) != 0) {
      // A link row pushes the step, then opens the target header with the cursor on its first row.
      if (entries[((base + cursor) * 5 + 2)] == 1) {
       addCurrentEntry();
        seekHeader(entries[((base + cursor) * 5 + 3)]);
      } else if (entries[((base + cursor) * 5 + 2)] == 0) {
        // Only the listed ids are pushed onto the trail before the action is reported; other
        // actions leave the trail unchanged.
        switch (getCurrentId())
        {
        case 200: 
        case 201: 
        case 203: 
        case 206: 
        case 209: 
        case 700: 
        case 701: 
        case 702: 
        case 703: 
        case 704: 
        case 705: 
        case 706: 
        case 707: 
        case 708: 
        case 1202: 
          addCurrentEntry();
        }
        
        flags |= 0x1;
        header = entries[((base + cursor) * 5 + 1)];
        id = entries[((base + cursor) * 5 + 0)];
        arg = entries[((base + cursor) * 5 + 3)];
      }
    }
    
    if ((keys & 0x10002) != 0) {
      // Moves wrap around, e.g. with 4 rows, down from cursor 3 goes to 0 and up from 0 goes to 3.
      if (cursor < rowCount - 1) {
        cursor += 1;
      } else
        cursor = 0;
      flags |= 4;
      header = entries[((base + cursor) * 5 + 1)];
      id = entries[((base + cursor) * 5 + 0)];
      arg = entries[((base + cursor) * 5 + 3)];
    }
    
    if ((keys & 0x401) != 0) {
      if (cursor > 0) {
        cursor -= 1;
      } else
        cursor = (rowCount - 1);
      flags |= 4;
      header = entries[((base + cursor) * 5 + 1)];
      id = entries[((base + cursor) * 5 + 0)];
      arg = entries[((base + cursor) * 5 + 3)];
    }
  }
  
  public void addCurrentEntry()
  {
    ids[count] = headers[(headerIndex * 6)];
    kinds[count] = entries[((base + cursor) * 5 + 0)];
    values[count] = tag;
    count += 1;
    
    // For the listed ids the app keeps references to these same arrays, not copies, so later
    // pushes also change what initLists restores.
    if ((mode == 3) && (!app.menuSaveDisabled)) {
      switch (entries[((base + cursor) * 5 + 0)])
      {
      case 200: 
      case 201: 
      case 203: 
      case 204: 
      case 206: 
      case 209: 
      case 300: 
      case 301: 
      case 302: 
      case 303: 
      case 304: 
      case 305: 
      case 306: 
      case 307: 
      case 308: 
      case 309: 
      case 310: 
      case 311: 
      case 312: 
      case 313: 
      case 314: 
      case 501: 
      case 700: 
      case 701: 
      case 702: 
      case 703: 
      case 704: 
      case 705: 
      case 706: 
      case 707: 
      case 708: 
      case 1202: 
        app.hasSavedMenu = true;
        app.savedMenuIds = ids;
        app.savedMenuKinds = kinds;
        app.savedMenuValues = values;
        app.savedMenuCount = count;
      }
    }
  }
  
  public void seekHeader(int id)
  {
    setHeader(id, 0);
  }
  
  public void setHeader(int id, int pos)
  {
    // Scans every header, so if ids repeat the last match wins; cursor takes pos as given.
    for (int i = 0; i < headerCount; i++) {
      if (headers[(i * 6)] == id) {
        headerIndex = i;
        rowCount = headers[(i * 6 + 2)];
        base = headers[(i * 6 + 1)];
        cursor = pos;
        if (pos >= rowCount) {
          pos = rowCount - 1;
        }
      }
    }
  }
  
  public int getHeaderId()
  {
    // Returns -1 before the header table is loaded.
    return headers != null ? headers[(headerIndex * 6 + 0)] : -1;
  }
  
  public int getCurrentId()
  {
    return entries != null ? entries[((base + cursor) * 5 + 0)] : -1;
  }
  
  public int getIdAt(int offset)
  {
    return entries != null ? entries[((base + offset) * 5 + 0)] : -1;
  }
  
  /**
   * Returns the position of row x relative to the first row of header id's group, e.g. a group
   * starting at row 7 with x at row 9 gives 2, which fits the pos argument of setHeader; 0 when x
   * is not in the group.
   */
  public int findOffset(int id, int x)
  {
    int pos = -1;
    for (int i = 0; i < entries.length / 5; i++)
    {
      if (entries[(i * 5 + 1)] == id)
      {
        if (pos == -1) {
          pos = i;
        }
        if (entries[(i * 5 + 0)] == x)
          return i - pos;
      }
    }
    return 0;
  }
  
  public Object[] getCurrentObjects() {
    return getObjects(headerIndex);
  }
  
  public Object[] getObjects(int idx) {
    // Slice of objects laid out by buildObjects: start in slot 4, length in slot 5.
    Object[] temp = new Object[headers[(idx * 6 + 5)]];
    System.arraycopy(objects, headers[(idx * 6 + 4)], temp, 0, headers[(idx * 6 + 5)]);
    return temp;
  }
  
  public int getArgAt(int offset)
  {
    // Slot 4 holds the row's index within its group after buildObjects, and the text id before.
    return entries[((base + offset) * 5 + 4)];
  }
  
  public int countVisible(int count)
  {
    return countFrom(headerIndex, 0, count);
  }
  
  /**
   * Result is the smaller of the rows left from pos and limit, e.g. 6 rows, pos 0 and limit 4 give
   * 4; it is 0 when pos is past the end.
   */
  public int countFrom(int idx, int pos, int limit)
  {
    int count = 0;
    int accepted = 0;
    for (int i = pos; i < headers[(idx * 6 + 2)]; i++) {
      if (++accepted > limit) {
        return count;
      }
      count++;
    }
    return count;
  }
  
  public int getHeaderFlags(int idx)
  {
    return headers[(idx * 6 + 3)];
  }
  
  public int buildObjects()
  {
    // Grouping starts from the first row's header.
    int lastHeader = entries[1];
    
    int index = 0;
    objects = new Object[entries.length / 5];
    
    // resolve text ids and replace them with the index inside their header group
    for (int i = 0; i < entries.length / 5; i++) {
      int header = entries[(i * 5 + 1)];
      if (header != lastHeader) {
        lastHeader = header;
        index = 0;
      }
      objects[i] = ((GameApp)app).getText(entries[(i * 5 + 4)]);
      entries[(i * 5 + 4)] = index;
      index++;
    }
    
    // Each header's slice begins after the slices of the headers before it, in header order; slot
    // 5 counts matching rows across the whole table, starting from the zero padding written by
    // readBlock.
    int start = 0;
    for (int i = 0; i < headers.length / 6; i++) {
      headers[(i * 6 + 4)] = ((byte)start);
      for (int j = 0; j < entries.length / 5; j++) {
        if (entries[(j * 5 + 1)] == headers[(i * 6)]) {
          headers[(i * 6 + 5)]++;
        }
      }
      start += headers[(i * 6 + 5)];
    }
    
    maxRowLength = 0;
    // maxRowLength becomes the largest object count of any header.
    for (int i = 0; i < headers.length / 6; i++) {
      int length = headers[(i * 6 + 5)];
      if (maxRowLength < length) {
        maxRowLength = length;
      }
    }
    // Returns the object count of the current header.
    return headers[(headerIndex * 6 + 5)];
  }
}
