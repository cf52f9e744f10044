/**
 * Turns the app's per-key state into a bitmask of actions. computeFlags picks which key codes are
 * tested from BaseMidlet.keyLayout, and testFlag reads each key as pressed, released or held for
 * source 0, 1 or 2, so any other source yields no bits. Several keys can set the same bit, and
 * extraFlags adds its bits for every source except release. lowestBit turns bits 0x100 to 0x20000
 * back into an index.
 */
public class FlagMask
{
  public static int computeFlags(BaseMidlet app, byte source)
  {
    int i = 0;
    // Layouts 0, 4 and 5 use baseFlags, 1, 3 and 7 use typeFlags, 2 uses fullFlags and 6 uses
    // baseFlags and fullFlags together; any other layout adds nothing before extraFlags.
    switch (BaseMidlet.keyLayout)
    {
    case 0: 
    case 4: 
    case 5: 
      i = baseFlags(app, source);
      break;
    case 1: 
    case 3: 
      i = typeFlags(app, source);
      break;
    case 2: 
      i = fullFlags(app, source);
      break;
    case 6: 
      i = baseFlags(app, source) | fullFlags(app, source);
      break;
    case 7: 
      i = typeFlags(app, source);
    }
    
    if (source != 1) {
      i |= extraFlags(app, source);
    }
    
    return i;
  }
  
  private static int baseFlags(BaseMidlet app, byte s)
  {
    int i = 0;
    
    if (testFlag(app, s, (byte)2)) {
      i |= 0x4;
    }
    if (testFlag(app, s, (byte)5)) {
      i |= 0x8;
    }
    if (testFlag(app, s, (byte)20)) {
      i |= 0x1000;
    }
    if (testFlag(app, s, (byte)22)) {
      i |= 0x4000;
    }
    // Layout 4 gets only the four keys above.
    if (BaseMidlet.keyLayout == 4) {
      return i;
    }
    
    if (testFlag(app, s, (byte)1)) {
      i |= 0x1;
    }
    if (testFlag(app, s, (byte)6)) {
      i |= 0x2;
    }
    if (testFlag(app, s, (byte)30)) {
      i |= 0x1;
    }
    if (testFlag(app, s, (byte)31)) {
      i |= 0x2;
    }
    if (testFlag(app, s, (byte)18)) {
      i |= 0x400;
    }
    if (testFlag(app, s, (byte)24)) {
      i |= 0x10000;
    }
    // Layouts 5 and 6 stop before keys 8, 34 and 21, which the other layouts add only when not
    // reading releases.
    if ((BaseMidlet.keyLayout == 5) || (BaseMidlet.keyLayout == 6)) {
      return i;
    }
    if (s != 1) {
      if (testFlag(app, s, (byte)8)) {
        i |= 0x10;
      } else if (testFlag(app, s, (byte)34)) {
        i |= 0x10;
      }
      if (testFlag(app, s, (byte)21)) {
        i |= 0x2000;
      }
    }
    
    return i;
  }
  
  private static int extraFlags(BaseMidlet app, byte s)
  {
    int i = 0;
    if (testFlag(app, s, (byte)15)) {
      i |= 0x20;
    }
    if (testFlag(app, s, (byte)4)) {
      i |= 0x100000;
    }
    if (testFlag(app, s, (byte)27)) {
      i |= 0x40;
    }
    if (testFlag(app, s, (byte)29)) {
      i |= 0x80;
    }
    return i;
  }
  
  private static int typeFlags(BaseMidlet app, byte s)
  {
    int i = 0;
    // Only layout 7 maps keys 1, 6, 2, 5 and 8 here.
    if (BaseMidlet.keyLayout == 7)
    {
      if (testFlag(app, s, (byte)1)) {
        i |= 0x1;
      }
      if (testFlag(app, s, (byte)6)) {
        i |= 0x2;
      }
      if (testFlag(app, s, (byte)2)) {
        i |= 0x4;
      }
      if (testFlag(app, s, (byte)5)) {
        i |= 0x8;
      }
      if (testFlag(app, s, (byte)8)) {
        i |= 0x10;
      }
    }
    
    if (testFlag(app, s, (byte)17)) {
      i |= 0x200;
    }
    if (testFlag(app, s, (byte)18)) {
      i |= 0x400;
    }
    if (testFlag(app, s, (byte)19)) {
      i |= 0x800;
    }
    // Layout 3 gets only keys 17 to 19 beyond that.
    if (BaseMidlet.keyLayout == 3) {
      return i;
    }
    
    // Keys 16 to 25 map in order to bits 0x100 to 0x20000.
    if (testFlag(app, s, (byte)16)) {
      i |= 0x100;
    }
    if (testFlag(app, s, (byte)20)) {
      i |= 0x1000;
    }
    if (testFlag(app, s, (byte)21)) {
      i |= 0x2000;
    }
    if (testFlag(app, s, (byte)22)) {
      i |= 0x4000;
    }
    if (testFlag(app, s, (byte)23)) {
      i |= 0x8000;
    }
    if (testFlag(app, s, (byte)24)) {
      i |= 0x10000;
    }
    if (testFlag(app, s, (byte)25)) {
      i |= 0x20000;
    }
    
    if (testFlag(app, s, (byte)30)) {
      i |= 0x1;
    }
    if (testFlag(app, s, (byte)31)) {
      i |= 0x2;
    }
    if (testFlag(app, s, (byte)34)) {
      i |= 0x10;
    }
    
    return i;
  }
  
  private static int fullFlags(BaseMidlet app, byte s)
  {
    // Adds keys 10 and 3 on top of the typeFlags set; the layout 3 early return never applies
    // here, because fullFlags runs only under layouts 2 and 6.
    int i = typeFlags(app, s);
    
    if (testFlag(app, s, (byte)10)) {
      i |= 0x40000;
    }
    if (testFlag(app, s, (byte)3)) {
      i |= 0x80000;
    }
    return i;
  }
  
  private static boolean testFlag(BaseMidlet app, byte source, byte flag)
  {
    switch (source)
    {
    case 0: 
      return app.isKeyDown(flag);
    case 1: 
      return app.isKeyReleased(flag);
    
    case 2: 
      return app.isKeyHeld(flag);
    }
    
    return false;
  }
  
  /**
   * Returns the index of the lowest set bit among 0x100 to 0x20000, the bits typeFlags sets for
   * keys 16 to 25, so the index equals the key code minus 16; e.g. 0x1800 gives 3. Returns -1 when
   * none of those ten bits is set.
   */
  public static int lowestBit(int flags)
  {
    int i = 0;
    int mask = 256;
    while (i < 10) {
      if ((flags & mask) != 0) {
        return i;
      }
      i++;mask <<= 1;
    }
    
    return -1;
  }
}
