/*
 * Shows a sliding carousel of up to eight pages, each an image and a description read from app
 * properties, with an optional URL. loadPages must succeed before init, since setState(0) loads
 * the first page from pageProps. Each frame, update eases scrollPos toward targetPos and swaps in
 * the next page when the slide wraps, while handleKeys starts slides, scrolls text and opens the
 * page's URL in two steps through a confirmation text (phase 1). paint draws the image, the
 * clipped text, a scrollbar and bouncing arrows from the shared fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlideCarousel
{
  private BaseMidlet app;
  /**
   * pageIndex is the page shown; nextIndex becomes current when the slide wraps.
   */
  private int pageIndex;
  private int nextIndex;
  /**
   * offsetX is the image's horizontal shift from centre, derived from scrollPos; prevOffsetX holds
   * last frame's value so a sign change can be detected.
   */
  private int offsetX;
  private int prevOffsetX;
  /**
   * Virtual horizontal position where each page spans twice the screen width; a page is centred
   * when scrollPos is an odd multiple of the screen width.
   */
  private int scrollPos;
  private int targetPos;
  /**
   * scrollDir is 0 sliding back, 1 sliding forward, 2 settled.
   */
  private int scrollDir;
  private long elapsed;
  /**
   * Phase 0 shows the page, phase 1 shows the confirmation text before the URL is opened.
   */
  private int phase;
  /**
   * Vertical content offset, between -maxScroll and 0 when content overflows, otherwise a positive
   * centring offset.
   */
  private int scrollY;
  private int maxScroll;
  /**
   * Half the width of the text clip, centred on the screen; it shrinks while sliding and grows
   * back once settled.
   */
  private int revealWidth;
  private int clipHeight;
  private int textLineHeight;
  private int imageHeight;
  private int idleTime;
  /**
   * State 0 starts, 1 runs, 3 leaves after opening the URL, 4 returns to the menu.
   */
  private byte state;
  private Image[] images;
  private Frame[] font;
  private Frame[] uiSprites;
  private TextPager textBox;
  // image, description and URL for each page, three entries per page
  private String[] pageProps;
  private int pageCount;
  
  public SlideCarousel(BaseMidlet app)
  {
    idleTime = 0;
    phase = 0;
    pageIndex = 0;
    nextIndex = 0;
    offsetX = 176;
    prevOffsetX = 176;
    scrollPos = 0;
    targetPos = 0;
    scrollDir = 0;
    scrollY = 0;
    maxScroll = 0;
    revealWidth = 0;
    clipHeight = 0;
    textLineHeight = 0;
    imageHeight = 0;
    elapsed = 0L;
    this.app = app;
  }
  
  public void init()
  {
    idleTime = 0;
    phase = 0;
    pageIndex = 0;
    nextIndex = 0;
    offsetX = app.screenWidth;
    prevOffsetX = app.screenWidth;
    scrollPos = 0;
    targetPos = 0;
    scrollDir = 0;
    scrollY = 0;
    maxScroll = 0;
    revealWidth = 0;
    clipHeight = 0;
    textLineHeight = 0;
    imageHeight = 0;
    app.setSoftKeys(-1, -1);
    setState((byte)0);
  }
  
  // tries the language-specific property first, then the generic one
  private String lookupProperty(String field, String lang)
  {
    String value = app.getAppProperty("NAMCO-AD-" + lang.toUpperCase() + "-" + field);
    if (value == null) {
      value = app.getAppProperty("NAMCO-AD-" + field);
    }
    return value;
  }
  
  public boolean loadPages()
  {
    // Text 377 supplies the language part of each property name.
    String lang = ((GameApp)app).getText(377);
    
    String[] tempProps = new String[24];
    
    pageCount = 0;
    while (pageCount < 8) {
      tempProps[pageCount * 3 + 0] = lookupProperty("Img" + pageCount, lang);
      tempProps[pageCount * 3 + 1] = lookupProperty("Desc" + pageCount, lang);
      
      // The first page with neither image nor description ends the list, and if that is page 0
      // there is nothing to show, so false is returned; e.g. pages 0 and 1 present give pageCount
      // 2 and six strings.
      if ((tempProps[pageCount * 3 + 0] == null) && (tempProps[pageCount * 3 + 1] == null))
      {
        if (pageCount == 0) {
          return false;
        }
        break;
      }
      
      tempProps[(pageCount * 3 + 2)] = lookupProperty("URL" + pageCount, lang);
      
      pageCount += 1;
    }
    
    pageProps = new String[pageCount * 3];
    System.arraycopy(tempProps, 0, pageProps, 0, pageCount * 3);
    return true;
  }
  
  public void update()
  {
    elapsed += BaseMidlet.frameDelta;
    
    // Keys are handled before the state step, so a slide started now already moves this frame.
    if (BaseMidlet.keyEvents != 0) {
      handleKeys(BaseMidlet.keyEvents);
    }
    switch (state)
    {
    case 0: 
      // The first update moves straight to running.
      setState((byte)1);
      break;
    
    case 1: 
      // Reaching the target exactly settles the slide; the steps below never overshoot, because 1
      // + d / 5 never exceeds a distance d of 1 or more.
      if (scrollPos == targetPos) {
        scrollDir = 2;
      }
      switch (scrollDir)
      {
      case 0: 
        // Eases toward the target, e.g. a distance of 176 moves 36 this frame and less as it
        // closes.
        scrollPos -= 1 + (scrollPos - targetPos) / 5;
        // Text narrows by a quarter of the screen height per frame while sliding.
        revealWidth -= (app.screenHeight >> 2);
        if (revealWidth < 0) { revealWidth = 0;
        }
        clipHeight = revealWidth;
        break;
      case 1: 
        scrollPos += 1 + (targetPos - scrollPos) / 5;
        revealWidth -= (app.screenHeight >> 2);
        if (revealWidth < 0) { revealWidth = 0;
        }
        clipHeight = revealWidth;
        break;
      case 2: 
        if (revealWidth < app.screenWidth) {
          // e.g. a 176-wide screen widens the reveal by 3 per frame until it reaches the full
          // width.
          revealWidth += app.screenWidth / 50;
        }
        // Settled text is clipped to the view area below the image.
        clipHeight = (getViewHeight() - scrollY - imageHeight);
        break;
      }
      // Maps scrollPos into -W..W-1 for screen width W; a forward slide passes W-1 and wraps to
      // -W, which flips the sign.
      offsetX = (scrollPos % (app.screenWidth << 1) - app.screenWidth);
      
      // the slide crossed the screen centre, so the next page becomes current
      if (prevOffsetX * offsetX < 0) {
        pageIndex = nextIndex;
        loadCurrentPage();
      }
      prevOffsetX = offsetX;
      
      // A backward slide below zero shifts both positions by whole page spans, keeping scrollPos
      // non-negative without changing the distance left to travel.
      if (scrollPos < 0) {
        scrollPos += pageCount * (app.screenWidth << 1);
        targetPos += pageCount * (app.screenWidth << 1);
        offsetX = (scrollPos % (app.screenWidth << 1) + app.screenWidth);
      }
      break;
    case 3: 
      idleTime += BaseMidlet.frameDelta;
      // After 1500 of accumulated frame time the carousel exits.
      if (idleTime > 1500) {
        ((GameApp)app).switchScreen(GameApp.EXIT);
      }
      break;
    }
  }
  
  private void setState(byte newState)
  {
    state = newState;
    switch (state)
    {
    case 0: 
      // Starting one screen width past the first page's centre makes it slide in from the right as
      // scrollPos falls to targetPos.
      scrollPos = (app.screenWidth << 1);
      targetPos = app.screenWidth;
      uiSprites = SpriteBank.loadFrames(0x4400);
      font = app.defaultFont;
      loadCurrentPage();
      break;
    
    case 3: 
      ((GameApp)app).platformRequest(pageProps[(pageIndex * 3 + 2)]);
      ((GameApp)app).switchScreen(GameApp.EXIT);
      break;
    
    case 4: 
      // Images, sprites and text are dropped before the menu takes over.
      releaseResources();
      elapsed = 0L;
      app.changeState(GameApp.MENU);
    }
  }
  
  private void releaseResources()
  {
    images = null;
    uiSprites = null;
    font = null;
    textBox = null;
  }
  
  private void moveIndex(byte step)
  {
    // Wraps around, e.g. with 3 pages step -1 from page 0 gives 2 and step 1 from page 2 gives 0;
    // targetPos moves one page span.
    nextIndex = (pageIndex + step);
    switch (step)
    {
    case 1: 
      nextIndex %= pageCount;
      scrollDir = 1;
      break;
    case -1: 
      if (nextIndex < 0) {
        nextIndex = (pageCount - 1);
      }
      scrollDir = 0;
    }
    targetPos += step * (app.screenWidth << 1);
  }
  
  private void loadCurrentPage()
  {
    // Images are cached per page index and kept until releaseResources.
    if (images == null) {
      images = new Image[pageCount];
    }
    switch (phase)
    {
    case 0: 
      if (pageProps[(pageIndex * 3 + 1)] != null) {
        // The description is wrapped to seven eighths of the screen width.
        textBox = new TextPager(app, font, pageProps[(pageIndex * 3 + 1)], 0, 0, app.screenWidth * 7 >> 3, app.screenHeight << 1, 0, false);
        textLineHeight = textBox.getLineHeight();
      } else {
        textBox = null;
        textLineHeight = 0;
      }
      try {
        if (pageProps[(pageIndex * 3 + 0)] != null) {
          if (images[pageIndex] == null) {
            images[pageIndex] = Image.createImage(pageProps[(pageIndex * 3 + 0)]);
          }
          imageHeight = images[pageIndex].getHeight();
        }
        else {
          imageHeight = 0;
        }
      }
      catch (Exception e) {}
      // Soft key 1 is set only when the page has a URL, otherwise -1.
      app.setSoftKeys(pageProps[(pageIndex * 3 + 2)] == null ? -1 : 1, 0);
      break;
    
    case 1: 
      // Phase 1 replaces the page with text 278 and shows no image.
      textBox = new TextPager(app, font, ((GameApp)app).getText(278), 0, 0, app.screenWidth * 7 >> 3, app.screenHeight << 1, 0);
      textLineHeight = textBox.getLineHeight();
      imageHeight = 0;
    }
    
    recalcScroll();
  }
  
  public void scrollUp()
  {
    // Only overflowing content scrolls, so a centring offset from recalcScroll is kept; each press
    // moves one text line, and scrollY stays within -maxScroll..0.
    if (maxScroll > 0) {
      scrollY += textLineHeight;
      if (scrollY > 0) scrollY = 0;
    }
  }
  
  public void scrollDown()
  {
    if (maxScroll > 0) {
      scrollY -= textLineHeight;
      if (scrollY < -maxScroll) { scrollY = (-maxScroll);
      }
    }
  }
  
  public void handleKeys(int input)
  {
    // The masks combine bits that FlagMask.computeFlags produces, e.g. 0x401 is bits 0x1 and
    // 0x400.
    if ((input & 0x1000A0) != 0) {
      goBack();
    }
    
    // Pages change only when settled, in phase 0, and with more than one page.
    if ((pageCount > 1) && (scrollDir == 2) && (phase == 0)) {
      if ((input & 0x4008) != 0) {
        moveIndex((byte)1);
      }
      if ((input & 0x1004) != 0) {
        moveIndex((byte)-1);
      }
    }
    if ((input & 0x401) != 0) {
      scrollUp();
    }
    if ((input & 0x10002) != 0) {
      scrollDown();
    }
    if ((input & 0x2050) != 0) {
      openLink();
    }
  }
  
  private void goBack()
  {
    switch (phase)
    {
    case 0: 
      setState((byte)4);
      break;
    case 1: 
      phase = 0;
      loadCurrentPage();
      break;
    }
  }
  
  private void openLink()
  {
    switch (phase)
    {
    case 0: 
      if (pageProps[(pageIndex * 3 + 2)] != null) {
        phase = 1;
        loadCurrentPage();
      }
      
      break;
    case 1: 
      setState((byte)3);
    }
  }
  
  public void paint(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, app.screenWidth, app.screenHeight);
    
    if ((phase == 0) && (images[pageIndex] != null)) {
      g.drawImage(images[pageIndex], (app.screenWidth >> 1) + offsetX, scrollY, Graphics.TOP | Graphics.HCENTER);
    }
    
    if (textBox != null) {
      ((GameApp)app).setFont(font);
      int offset = scrollY + imageHeight;
      // The clip is 2 * revealWidth wide around the centre and clipHeight tall from the top of the
      // text, which gives the reveal effect.
      g.setClip((app.screenWidth >> 1) - revealWidth, offset, revealWidth << 1, clipHeight);
      for (int i = 0; i < textBox.getLineCount(); i++) {
        if ((scrollDir == 2) || (scrollDir == 1)) {
          ((GameApp)app).drawText(g, textBox.getLine(i), app.screenWidth >> 1, offset + i * textBox.getLineHeight(), Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
    
    g.setClip(0, 0, app.screenWidth, app.screenHeight);
    
    if (maxScroll > 0) {
      int viewH = getViewHeight();
      // Thumb size and position scale by view height over content height, e.g. view 200 and
      // maxScroll 100 give a 134-pixel thumb that sits at 66 when scrolled to the end.
      int h = viewH * viewH / (maxScroll + viewH) + 1;
      int y = viewH * -scrollY / (maxScroll + viewH);
      if (scrollDir == 2) {
        g.setColor(0x3388);
        g.fillRect(app.screenWidth - 2, 0, 2, viewH);
        g.setColor(0xBBFF);
        g.fillRect(app.screenWidth - 2, y, 2, h);
      }
    }
    
    if ((phase == 0) && (pageCount > 1)) {
      int t = (int)elapsed + 5;
      // Leaves two pixels for the scrollbar when the content overflows.
      int rightX = app.screenWidth - (maxScroll > 0 ? 2 : 0);
      int interval = 0;
      if (images[pageIndex] != null) {
        // Arrow travel is a third of the margin beside the image, capped at the sprite height and
        // at least 2.
        interval = (app.screenWidth - images[pageIndex].getWidth()) / 3;
      }
      if (interval > uiSprites[0].height) {
        interval = uiSprites[0].height;
      }
      if (interval <= 0) {
        interval = 2;
      }
      // arrows bounce back and forth over time
      int x = 1 + Math.abs((t >> 7) % (interval << 1) - interval);
      // With interval 4, (t >> 7) % 8 runs 0..7 and the offset runs 4,3,2,1,0,1,2,3, changing
      // every 128 units of elapsed; the right arrow mirrors the left.
      int right = rightX - 1 - Math.abs((t >> 7) % (interval << 1) - interval);
      uiSprites[0].draw(g, x, app.screenHeight >> 1, 0);
      uiSprites[2].draw(g, 0, (app.screenHeight >> 1) - uiSprites[0].height, 0);
      uiSprites[1].draw(g, right, app.screenHeight >> 1, 0);
      uiSprites[4].draw(g, rightX, (app.screenHeight >> 1) - uiSprites[0].height, 0);
    }
    
    // When the page has a URL, sprite 3 blinks at the bottom centre, on for 500 and off for 500
    // units of elapsed.
    if ((pageProps[(pageIndex * 3 + 2)] != null) && 
      (elapsed / 500L % 2L == 0L)) {
      uiSprites[3].draw(g, app.screenWidth >> 1, app.screenHeight, 0);
    }
  }
  
  private void recalcScroll()
  {
    scrollY = 0;
    int h = 0;
    if ((phase == 0) && (images != null) && (images[pageIndex] != null)) {
      h = images[pageIndex].getHeight();
    }
    int total = h + (textBox != null ? textBox.getLineCount() * textBox.getLineHeight() : 0);
    
    maxScroll = (total - getViewHeight());
    if (maxScroll < 0) {
      maxScroll = 0;
      // Short content is centred, e.g. view 200 and content 120 give scrollY 40; the shift applies
      // after the subtraction.
      scrollY = (getViewHeight() - total >> 1);
    }
  }
  
  private int getViewHeight()
  {
    // View height is the screen height plus the adjustment reported by the first layer.
    return app.screenHeight + app.layers[0].getHeightAdjust(0);
  }
}
