/*
 * Runs a full-screen MIDP form on one Canvas. setForm attaches an ItemContainer, and the canvas
 * stacks its items or tab pages vertically. It paints a title band, a tab row, a status panel,
 * alerts, a character grid editor and a command menu over them, and routes key presses and
 * commands to the layer on top. Flags such as busy, commandMenuOpen, inputMode, editingText and
 * alertShown pick that layer, and paint, the key handlers and updateCommands each test them in a
 * fixed order. Soft keys are MIDP Commands rebuilt by updateCommands or, with debugEnabled, labels
 * drawn in a bottom bar and triggered from keyPressed. Alerts are shown one at a time and later
 * ones wait in a queue that showNextAlert drains, with listeners called through
 * MessageHandler.onMessage; loadStrings has to run before initialize.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas implementation used for displaying the form based interface.
 */
public final class FormCanvas extends Canvas implements CommandListener {

  /** Convenience constant for an empty String. */
  public static String emptyString = "";

  /** Convenience constant for a single space String. */
  public static String spaceString = " ";

  /**  Convenience constant for a three dots/stops String. */
  public static String ellipsisString = "...";

  /** Plain font used for general text display. */
  public static Font defaultFont = Font.getFont(Font.FACE_MONOSPACE,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /** Bold font used for general text display. */
  public static Font boldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());

  /** Height in pixels for the default font. */
  public static int defaultFontHeight = defaultFont.getHeight();

  static {
    boldFont.getHeight();
  }

  /** Name of the platform as declared from the application. */
  private static String platformName = emptyString;

  /** Width in pixels available for display on the device. */
  public static int screenWidth;

  /** Height in pixels available for display on the device. */
  public static int screenHeight;

  /** Plain font used for the form items display. */
  private Font itemFont = defaultFont;

  /** Bold font used for the form menu display. */
  private Font menuFont = boldFont;

  /** Default height of the items in the form display. */
  private int fontHeight = itemFont.getHeight();

  /** Current scroll offset for the form display. */
  private int scrollOffset;

  /** Lowest visible vertical position of the form content. */
  private int visibleBottom;

  /** Image index for the indicator shown when the form is scrolled down. */
  private static final int IMG_SCROLLER = 10;

  /** Image index for the indicator shown when more content follows below. */
  private static final int IMG_MORE = 11;

  /** Reference to the image drawn when the form is scrolled down. */
  public static Image selectorImage;

  /** Reference to the image drawn as a "more elements" arrow. */
  public static Image moreImage;

  /** Image drawn when an alert can be scrolled up. */
  private static Image scrollUpImage;

  /** Image drawn when an alert can be scrolled down. */
  private static Image scrollDownImage;

  /** Vertical position on the screen for the top of the content drawing area. */
  private int contentTop = fontHeight + 2;

  /** Menu object that stores the pop-up menu options of an alert. */
  private ScrollMenu optionMenu;

  /** True if the command menu was brought up on screen. */
  private boolean commandMenuOpen;

  /** Command object bound to the right soft key label. */
  private Command optionCommand;

  /** Command object bound to the left soft key label. */
  private Command extraCommand;

  /** Command object to invoke the soft key binding to cancel an operation. */
  private Command cancelCommand;

  /** Command object to invoke the soft key binding to perform the operation selected from the menu. */
  public Command selectCommand;

  /** Command object to invoke the soft key binding to perform the done operation for user interaction. */
  private Command doneCommand;

  /** Command object to invoke the primary alert operation. */
  private Command primaryAltCommand;
  
  /** Command object to invoke the secondary alert operation. */
  private Command secondaryAltCommand;

  /** True if an alert is displayed. */
  private boolean alertShown;

  /** True if an alert screen allows scrolling content. */
  private boolean scrollable = false;

  /** Index to start showing the text from. */
  private int listScrollIndex = 0;

  /** Text content for the alert dialog. */
  private String alertMessage;

  /** Text label for the soft key to perform the primary operation and dismiss the alert. */
  private String altPrimaryLabel = FormCanvas.emptyString;

  /** Text label for the soft key to perform the secondary operation and dismiss the alert. */
  private String altSecondaryLabel = emptyString;

  /** Text label for the soft key to perform the right-side operation. */
  private String rightLabel = emptyString;

  /** Text label for the soft key to perform the left-side operation. */
  private String leftLabel = emptyString;

  /** Previous value for the right soft key label. */
  private String previousRightLabel = emptyString;

  /** Previous value for the left soft key label. */
  private String previousLeftLabel = emptyString;

  /** Color used to indicate the focused tab label. */
  private int highlightColor = 0x909090;

  /** Internal id representing the current display state. */
  private byte displayState = 1;

  /** Space in pixels between each item in an unfocused form. */
  private int itemSpacing = 5;

  /** Panel used for status text. */
  public Ticker textInput;

  /** Vertical position on the screen for the top of the menu drawing area. */
  private int menuTop;

  /** True if the tab menu is currently focused. */
  private boolean menuFocused;

  /** Container for messages that need to be displayed while others are active. */
  private Vector pendingAlerts;

  /** Reference for an application listener object that receives alert events. */
  private MessageHandler alertListener;

  /** Alert type identifier. */
  private byte alertType;

  /** Items passed along with the alert events. */
  private Vector alertItems;

  /** Width in pixels of each tab item. */
  private int menuItemWidth;

  /** Height in pixels of the tab row. */
  private int menuHeight;

  /** Background color for the menu representation. */
  private int menuBackgroundColor = 0xD5D5CE;

  /** Border color for the menu representation. */
  private int menuBorderColor = 0x232323;

  /** Highlight color for the menu representation. */
  private int menuHighlightColor = 0x080706;

  /** Saved text label to preserve the soft key display. */
  private String savedLabel = emptyString;

  /** Whether a clear option is offered for text fields. */
  public boolean clearEnabled;

  /** Object encapsulating data for the alert currently displayed from the queue. */
  private PendingAlert currentAlert;

  /** Panel for displaying a grid view for text editing. */
  private GridView textEditor;

  /** True if the text editor is open. */
  private boolean editingText;

  /** Array of characters to represent the special characters set. */
  public char[] specialChars = new char[] {'.','@','-','_',',','\'','?','!','"','(',')','/',':',';','+','&','%','*','=','<','>',(char)163, (char)36, (char)165, '[', ']', '{', '}', '\\', '~','^','#', (char)124, (char)8364}; 

  /** Mode identifying an alert whose menu has been shown. */
  private final static byte CHOICE_ALERT = 1;
  
  /** Mode identifying an alert about to be shown. */
  private final static byte INFORMATION_ALERT = 2;

  /** Currently active mode for the canvas. */
  private static byte activeMode;

  /** True if the form is temporarily suspended. */
  private boolean paused = false;

  /** True if the current set of softkeys has been temporarily modified. */
  private boolean menuChanged = false;

  /** Left soft key label saved while the clear option is shown. */
  private String lastRightLabel = emptyString;

  /** True if items have to be moved back up after the status panel was closed. */
  private boolean reverseScroll = false;

  /** True if an operation is in progress and a wait message is shown. */
  private boolean busy = false;

  /** True if the buffered painting is disabled. */
  private boolean bufferInvalid = false;

  /** Image drawn over the buffered form. */
  private Image backgroundImage;

  /** The most recently created canvas. */
  protected static FormCanvas currentCanvas;

  /** Form representing the UI state. */
  private ItemContainer form;
  
  /** Off-screen image used for buffered painting. */
  private Image bufferImage;

  /** Default input field used for user input operations. */
  private TextField inputField;

  /** True if the input text bar is currently visible. */
  private boolean inputMode;

  /** English language code. */
  private static String langEnglish = "en";

  /** German language code. */
  private static String langGerman = "de";

  /** French language code. */
  private static String langFrench = "fr";
  
  /** Swedish language code. */
  private static String langSwedish = "sv";

  /** Slovak language code. */
  private static String langSlovak = "sk";

  /** Currently active language setting for the user interface. */
  private static String language = langEnglish;
  
  /** Default localized text label for the left soft key usage. */
  private String selectLabel;
  
  /** Default localized text label for the right soft key usage. */
  private String cancelLabel;
  
  /** Default localized text label for blocking operations. */
  private String waitLabel;
  
  /** Default localized text label for the input field. */
  private String inputTitle;
  
  /** Default localized text label for the clear operation. */
  private String clearLabel;
  
  /** Default localized text label for the menu button. */
  private String menuLabel;
  
  /** Default localized text label for the done operation usage. */
  private String doneLabel;
  
  /** Default localized text label for the OK operation usage. */
  private String okLabel;
  
  /** Height of the soft key bar in percent of the canvas height. */
  private static final int menuOffsetForFullScreen = 12;
  
  private int minScreenHeight = 156;
  
  /** Platform prefix of the device model that gets special handling. */
  private String deviceModelPrefix = "sonyericssonp990";
  
  /** True if the platform starts with the device model prefix. */
  private boolean isSonyEricsson;
  
  /** Text field shown with the text editor in field mode. */
  private TextField editorField;
  
  /** True once the items have been moved down for the status panel. */
  private boolean textAppended;
  
  private boolean pendingFullRepaint = true;

  /** True if the form and soft keys must be painted on the next paint. */
  private boolean needsRedraw = false;
  
  /** True if any pending alert data must be stored until the current alert is dismissed. */
  private boolean queueAlerts;
  
  /** Image used as a background for the title and tab label bars. */
  private Image menuBandImage;
  
  /**
   * Loaded from the image bank when the class is initialized, so ImageBank must be able to serve
   * images before FormCanvas is first used; being static, these icons are shared by every canvas.
   */
  public static Image toggleOnImage = ImageBank.loadImage(1);
  public static Image toggleOffImage = ImageBank.loadImage(0);
  public static Image submenuIconImage = ImageBank.loadImage(12);
  
  /** True if the soft key labels are drawn on the canvas instead of using commands. */
  public static boolean debugEnabled;
  
  /**
   * Labels drawn on the left and right of the soft key bar by the last paintSoftKeys call;
   * keyPressed hands them to handleSoftKey for key codes -6 and -7, and they stay null unless
   * debugEnabled is set, because paintSoftKeys returns before assigning them otherwise.
   */
  private String leftSoftText = null;
  private String rightSoftText = null;
  /**
   * Height of the drawn soft key bar; it stays 0 unless updateSize runs with debugEnabled, and it
   * is subtracted from the canvas height wherever screenHeight is derived.
   */
  private int menuBarHeight = 0;
  
  /**
   * Creates a new canvas object.
   */
  public FormCanvas() {
    Integer.parseInt("005BB1", 16);

    // The newest canvas replaces currentCanvas, and the static screen size and fonts are
    // overwritten, so all canvases share the values of the last one constructed.
    currentCanvas = this;
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    // Replaces the monospace static fonts with the device default font; fontHeight is recomputed
    // below because its field initializer ran with the earlier item font.
    defaultFont = Font.getDefaultFont();
    boldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());
    defaultFontHeight = defaultFont.getHeight();
    boldFont.getHeight();

    itemFont = defaultFont;
    menuFont = boldFont;
    fontHeight = itemFont.getHeight();
  }

  /**
   * Recomputes the static screen size. When soft keys are drawn on the canvas, the bar takes 12
   * percent of the height but at least the bold menu font height plus 4, and screenHeight excludes
   * it: a 320 pixel canvas with a 15 pixel font gives 320 * 12 / 100 = 38, leaving screenHeight
   * 282. Without debugEnabled the bar height keeps its last value, 0 by default, and screenHeight
   * is the full height.
   */
  public final void updateSize() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    if (debugEnabled) {
      menuBarHeight = (screenHeight * menuOffsetForFullScreen) / 100;
      if (menuBarHeight < menuFont.getHeight() + 4)
        menuBarHeight = menuFont.getHeight() + 4;
      System.out.println("menuOffsetForFullScreen : " + menuBarHeight);
    }
    screenWidth = getWidth();
    screenHeight = getHeight() - menuBarHeight;
  }

  /**
   * Initializes the form.
   */
  public final void initialize() {
    try {
      // Compares the lower-cased platform property with the device model prefix; the flag is only
      // ever set here.
      if (System.getProperty("microedition.platform").toLowerCase().startsWith(deviceModelPrefix)) {
        isSonyEricsson = true; 
      }

      // Starts unscrolled, with the visible window ending at the current screenHeight, so with a
      // drawn soft key bar updateSize has to run first for this to exclude the bar.
      scrollOffset = 0;
      visibleBottom = screenHeight;
      scrollUpImage = ImageBank.loadImage(17);
      scrollDownImage = ImageBank.loadImage(16);
      
      Image scrollerImage = ImageBank.loadImage(IMG_SCROLLER);
      moreImage = ImageBank.loadImage(IMG_MORE);

      selectorImage = scrollerImage;
      // Command types and priorities depend on TextField.platform: names starting with jbed use
      // ITEM commands; names starting with j2me use CANCEL with select and done at priority 2 and
      // cancel at 1; any other name uses CANCEL with those priorities reversed. The labels come
      // from loadStrings, which must run first, because a MIDP Command rejects a null label and
      // the exception would skip the rest of initialize.
      if (TextField.platform.startsWith("jbed")) {
        selectCommand = new Command(selectLabel, Command.ITEM, 1);
        cancelCommand = new Command(cancelLabel, Command.ITEM, 2);
        doneCommand = new Command(doneLabel, Command.ITEM, 1);
      } else if (TextField.platform.startsWith("j2me")) {
        selectCommand = new Command(selectLabel, Command.CANCEL, 2);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 1);
        doneCommand = new Command(doneLabel, Command.CANCEL, 2);                 
      } else {
        selectCommand = new Command(selectLabel, Command.CANCEL, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
        doneCommand = new Command(doneLabel, Command.CANCEL, 1);
      }
     
      // The band behind the title and tab labels is stretched vertically to the bold font height
      // plus 4, and that height becomes the top of the content area; a 14 pixel bold font gives an
      // 18 pixel band and contentTop 18.
      menuBandImage = ImageBank.loadImage(2);
      if (menuBandImage.getHeight() != boldFont.getHeight() + 4)
          menuBandImage = scaleImage(menuBandImage, menuBandImage.getWidth(), boldFont.getHeight() + 4);
        
      contentTop = menuBandImage.getHeight();

      // Shared field behind the text input bar; its title is the localized inputTitle.
      inputField = new TextField(inputTitle, (byte) 1);
      
      // commandAction only receives platform commands when soft keys are not drawn on the canvas;
      // with debugEnabled, keyPressed reaches the same actions through handleSoftKey.
      if (!debugEnabled)
          setCommandListener(this);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Scales an image keeping its transparency.
   *
   * @param image    image to scale
   * @param maxWidth new width
   * @param maxHeight  new height
   * @return  the scaled image, or the original image on failure
   */
  static Image scaleImage(final Image image, final int maxWidth, final int maxHeight) {
    try {
      // Reads every source pixel as ARGB so the alpha channel survives into createRGBImage, which
      // is called with processAlpha true.
      int[] oldRow = new int[image.getWidth() * image.getHeight()];

      image.getRGB(oldRow, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

      int oldWidth = image.getWidth();
      int oldHeight = image.getHeight();

      int[] row = new int[maxWidth * maxHeight];

      // Nearest-neighbour sampling: each target pixel copies the source pixel at the
      // proportionally scaled row and column. Scaling a 20 by 10 band to 20 by 18, target row 17
      // reads source row 17 * 10 / 18 = 9, and the columns map one to one.
      for (int newY = 0; newY < maxHeight; newY++) {
        int oldY = newY * oldHeight / maxHeight;
        for (int newX = 0; newX < maxWidth; newX++) {
          row[maxWidth * newY + newX] = oldRow[oldWidth * oldY + newX * oldWidth / maxWidth];
        }
      }

      return Image.createRGBImage(row, maxWidth, maxHeight, true);
    } catch (Exception e) {
      // Any exception returns the unscaled source image instead of a scaled copy.
      System.out.println("exception in scaleImageTrans");
      return image;
    }
  }

  /**
   * Fills the localized labels used for commands, soft keys, the wait message and the input field,
   * comparing the language code in lower case. A code outside the five listed leaves every label
   * at its current value, which is null before the first call. This must run before initialize,
   * which builds its commands from these labels.
   */
  public final void loadStrings() {
    if (language.toLowerCase().equals(langEnglish)) {
      selectLabel = "Select";
      cancelLabel = "Cancel";
      waitLabel = "Please wait...";
      inputTitle = "Input text box";
      clearLabel = "Clear";
      menuLabel = "Menu";
      doneLabel = "Done";
      okLabel = "OK";
    } else if (language.toLowerCase().equals(langGerman)) {
      selectLabel = "Auswählen";
      cancelLabel = "Abbrechen";
      waitLabel = "Bitte Warten...";
      inputTitle = "Texteingabebereich";
      clearLabel = "Löschen";
      menuLabel = "Menü";
      doneLabel = "Done";
      okLabel = "OK";
    } else if (language.toLowerCase().equals(langFrench)) {
      selectLabel = "Sélectionner";
      cancelLabel = "Abandonner";
      waitLabel = "Veuillez patienter...";
      inputTitle = "Zone de saisie de texte";
      clearLabel = "Effacer";
      menuLabel = "Menu";
      doneLabel = "Done";
      okLabel = "OK";
    } else if (language.toLowerCase().equals(langSwedish)) {
      selectLabel = "Select";
      cancelLabel = "Cancel";
      waitLabel = "Please wait...";
      inputTitle = "Input text box";
      clearLabel = "Delete";
      menuLabel = "Menu";
      doneLabel = "Done";
      okLabel = "OK";
    } else if (language.toLowerCase().equals(langSlovak)) {
      selectLabel = "Vybrať";
      cancelLabel = "Zrušiť";
      waitLabel = "Prosím čakaj...";
      inputTitle = "Vstupné textové pole";
      clearLabel = "Vyčistiť";
      menuLabel = "Menu";
      doneLabel = "Hotovo";
      okLabel = "OK";
    } 
  }
  
  /**
   * Resizes an image without keeping its transparency.
   *
   * @param sourceImage     image to scale
   * @param scaledWidth   new width
   * @param scaledHeight    new height, or -1 to keep the aspect ratio
   * @return  the resized image, or null on failure
   */
  private static Image resizeImage(Image sourceImage, final int scaledWidth, int scaledHeight) {
    try {
        int sourceWidth = sourceImage.getWidth();
        int sourceHeight = sourceImage.getHeight();
      
        // A height of -1 keeps the aspect ratio: a 100 by 50 image scaled to width 200 gets height
        // 200 * 50 / 100 = 100.
        if (scaledHeight == -1)
            scaledHeight = (scaledWidth * sourceHeight) / sourceWidth;
        
        // A mutable MIDP image is opaque, which is where transparency is lost; it is drawn into
        // here and copied to an immutable image at the end.
        Image targetImage = Image.createImage(scaledWidth, scaledHeight);
        Graphics g = targetImage.getGraphics(); 

        // Scale the image by drawing one clipped pixel at a time
        for (int y = 0; y < scaledHeight; y++) {
          for (int x = 0; x < scaledWidth; x++) {
            g.setClip(x, y, 1, 1);
            // Offsets the whole source so that source pixel x * sourceWidth / scaledWidth lands on
            // target x, and the one-pixel clip keeps only that pixel. With a 100 pixel wide source
            // scaled to 200, target x 50 maps to source x 25, so the source is drawn at dx = 50 -
            // 25 = 25.
            int dx = x - (x * sourceWidth / scaledWidth);
            int dy = y - (y * sourceHeight / scaledHeight);
            g.drawImage(sourceImage, dx, dy, Graphics.LEFT | Graphics.TOP);
          }
        }

        // Unlike scaleImage, a failure returns null rather than the source image.
        return Image.createImage(targetImage);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }


  /**
   * Sets the tab display mode for the container.
   *
   * @param tabMode The tab mode for this container: 0 for tabs, 1 for plain items.
   *                Larger values do not change the setting.
   * @return whether the tab mode was set
   */
  public final boolean setViewMode(final byte tabMode) {
    if (form == null) {
      return false;
    }
    // screenHeight is refreshed from the canvas height minus the soft key bar even when the mode
    // is then rejected.
    screenHeight = getHeight() - menuBarHeight;
    if (tabMode > 1) {
      return false;
    }
    // Only values above 1 are rejected, so negative bytes are stored as well as 0 and 1.
    form.tabMode = tabMode;
    return true;
  }
  
  /**
   * The pause is cleared on becoming visible only when no alert is showing; a visible alert keeps
   * the paused flag, and paintAlert keeps its full-screen layout.
   */
  protected final void showNotify() {
      if (!alertShown && paused)
           paused = false;
  }
  
  protected final void hideNotify() {
  }

  /**
   * Sets the paused state of this canvas.
   *
   * @param paused  true if this canvas will be temporarily paused
   */
  public final void setPaused(final boolean paused) {
    this.paused = paused;
  }

  /**
   * Check whether this canvas is paused.
   *
   * @return true if the canvas is paused
   */
  public final boolean isPaused() {
    return paused;
  }

  /**
   * Draws the form to the canvas object.
   *
   * @param g The Graphics object to use for drawing to this canvas.
   */
  public final void paint(final Graphics g) {
    try {
      
      // Nothing is drawn until a form is attached through setForm.
      if (form == null)
        return;
      
      // A redraw requested through requestRedraw paints the form and soft keys once before the
      // state-specific painting below, then clears the flag.
      if (needsRedraw) {
        paintForm(g);
        paintSoftKeys(g);
        needsRedraw = false;
      }

      // The busy state wins over every other layer: form, buffered copy, then the wait message
      // centred on a grey box 2 pixels larger on each side. With screenWidth 240 and a 100 pixel
      // wide message, the box starts at x (240 - 100) / 2 - 2 = 68 and is 104 pixels wide.
      if (busy) {
        paintForm(g);
        paintBuffered(g);
        String msg = waitLabel;
        g.setColor(0x9D9D9D);
        g.setFont(defaultFont);
        g.fillRect((screenWidth - g.getFont().stringWidth(msg)) / 2 - 2, (screenHeight 
            - g.getFont().getHeight()) / 2 - 2, g.getFont().stringWidth(msg) + 4, g.getFont()
            .getHeight() + 4);
        g.setColor(0x000000);

        g.drawString(msg, (screenWidth - g.getFont().stringWidth(msg)) / 2, (screenHeight 
            - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        
        paintSoftKeys(g);
        if (textInput != null)
            textInput.paint(g);
        return;
      }

      // With the command menu open, an alert's option menu is drawn instead of the form menu, on
      // top of the buffered form and the optional input bar.
      if (commandMenuOpen) {
        paintForm(g);
        paintSoftKeys(g);
        paintBuffered(g);

        if (inputMode) {
          paintInputBar(g);
        }
        if (alertShown) {
          optionMenu.paint(g);
        } else {
          form.menu.paint(g);
        }
        
        if (textInput != null)
            textInput.paint(g);
        return;
      }
      
      // In input mode the input bar covers the bottom of the buffered form and the grid editor
      // covers the bar; a visible alert is painted last, in place of the status panel.
      if (inputMode) {
        paintForm(g);
        paintBuffered(g);
        paintInputBar(g);
        if (editingText && textEditor != null) {
          textEditor.paint(g);
        }
        paintSoftKeys(g);
        if (alertShown) {
          paintAlert(g);
        } else if (textInput != null) {
            textInput.paint(g);
        }
        return;
      }
      // Editor without the input bar: in selection mode the mirror field is painted before the
      // grid so the grid stays on top.
      if (editingText && textEditor != null) {
        paintForm(g);
        paintBuffered(g);
        
        if (editorField != null && textEditor.hasSelection()) {
            editorField.paint(g);
        }
        textEditor.paint(g);
        if (textInput != null)
            textInput.paint(g);
        paintSoftKeys(g);
        return;
      }
      if (alertShown) {
        paintForm(g);
        paintAlert(g);
        if (textInput != null)
            textInput.paint(g);
        paintSoftKeys(g);
        return;
      }
      
      // The plain form state drops the off-screen buffer, so the next buffered paint creates a new
      // one at the current screen size.
      bufferImage = null;
      
      if (!needsRedraw)
        paintForm(g);
    
      if (textInput != null)
          textInput.paint(g);
      
      paintSoftKeys(g);
     
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Exception in paint of VFORM : " + e.getMessage());
    }
  }
  
  /**
   * Draws the soft key bar when the soft keys are painted on the canvas.
   */
  private void paintSoftKeys(Graphics g) 
  {
      // Runs only when soft keys are drawn on the canvas; otherwise the platform shows the Command
      // labels.
      if (!debugEnabled)
          return;
  
      // Label choice follows the same state order as updateCommands: command menu, text editor,
      // alert, then the form's own commands when its lastEvent is 0. The chosen strings are kept
      // in fields so keyPressed acts on exactly the labels last drawn.
      leftSoftText = null;
      rightSoftText = null;
      
      if (commandMenuOpen) {
          leftSoftText = selectLabel;
          rightSoftText = cancelLabel;
      } else if (editingText) {
          // Select while the grid picks single characters, Done when the editor works through its
          // own mirror field in selection mode.
          if (textEditor != null && !textEditor.hasSelection())
              leftSoftText = selectLabel;
          else
              leftSoftText = doneLabel;
          rightSoftText = cancelLabel;
      } else if (alertShown) {
          if (primaryAltCommand != null) {
              leftSoftText = altPrimaryLabel;
          }
          if (secondaryAltCommand != null) {
              rightSoftText = altSecondaryLabel;
          }
      } else if (form.lastEvent == 0) {
          if (optionCommand != null) {
              rightSoftText = rightLabel;
          }

          if (extraCommand != null) {
              leftSoftText = leftLabel;
          }
      }

      if (rightSoftText != null || leftSoftText != null) 
      {
          g.setColor(0xFFFFFF);
          // The bar is placed with the raw canvas height, since screenHeight already excludes
          // menuBarHeight.
          g.fillRect(0, getHeight() - menuBarHeight, getWidth(), menuBarHeight);
          g.setColor(0x000000);
          g.drawRect(0, getHeight() - menuBarHeight, getWidth(), menuBarHeight);
          // Each label is truncated to half the screen width minus 5 pixels, and the right one is
          // right-aligned 5 pixels from the edge: on a 240 pixel screen each side gets 115 pixels,
          // and a 40 pixel right label starts at x 195.
          int w = screenWidth / 2 - 5;
          
          String leftText = null, rightText = null;
          
          if (leftSoftText != null) 
              leftText = UiComponent.truncate(leftSoftText, w, menuFont);
          if (rightSoftText != null) 
              rightText = UiComponent.truncate(rightSoftText, w, menuFont);
          
          int rightX = 0;
          
          if (rightText != null)
              rightX = screenWidth - 5 - menuFont.stringWidth(rightText);
          
          g.setFont(menuFont);
          if (leftText != null)
              g.drawString(leftText, 5, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
          if (rightText != null)
              g.drawString(rightText, rightX, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
  }

  /**
   * Renders this form onscreen using the supplied graphics object.
   *
   * @param g graphics object used for drawing onscreen
   */
  private void paintForm(final Graphics g) {
    // Clears the whole canvas, including the soft key bar area, before any item is drawn.
    if (form.items != null) {
      g.setColor(0x080706);
      g.fillRect(0, 0, screenWidth, screenHeight + menuBarHeight);
    }
    
    if (form.items == null) return;
    
    int maxHeight = 0;

    // Items are drawn shifted by form.scroll, and the translation is undone afterwards so the
    // title band, indicators and tab row stay fixed on screen.
    if (form.items.size() != 0) {
      g.translate(0, form.scroll);
      for (int i = 0; i < form.items.size(); i++) {
        ((UiComponent) form.items.elementAt(i)).paint(g);
        // Tracks the largest lineSpacing among the items; the more-content indicator below
        // compares it with visibleBottom.
        if (maxHeight < ((UiComponent) form.items.elementAt(i)).lineSpacing) {
          maxHeight = ((UiComponent) form.items.elementAt(i)).lineSpacing;
        }
      }
      // A focused item with state 2 is painted a second time, over any neighbour painted after it.
      if (form.focusedItem.state == 2) {
        form.focusedItem.paint(g);
      }
      
      g.translate(0, -form.scroll);
    }
    
    if (form.title != null) {
        String label = form.title;
        Font font = boldFont;
        
        // Tiles the band image across the width, advancing by the band width minus 1 each step, so
        // neighbouring tiles overlap by one pixel: a 20 pixel band is drawn at x 0, 19, 38 and so
        // on.
        for (int x = 0; x < screenWidth; x = x + menuBandImage.getWidth() - 2, x++) {
          g.drawImage(menuBandImage, x, menuTop, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setColor(0x000000);
        g.drawRect(0, 0, screenWidth - 1, menuBandImage.getHeight() - 1);
        g.setFont(font);
        g.setColor(0xFFFFFF);
            
        g.drawString(label, (screenWidth - font.stringWidth(label)) / 2, 
                menuTop + menuBandImage.getHeight() - 2, 
                Graphics.BOTTOM | Graphics.LEFT);
    }

    // The scrolled-down indicator sits under the title band in plain mode, or under the selected
    // tab page's content height in tab mode.
    if (scrollOffset > 0) {
      if (form.tabMode == 1) {
        g.drawImage(selectorImage, screenWidth - 2, contentTop, Graphics.TOP | Graphics.RIGHT);
      } else if (form.tabMode == 0) {
        g.drawImage(selectorImage, screenWidth - 2, 
            ((TabPage) form.tabPages.elementAt(form.selectedTab)).getContentHeight() + 
            menuTop + 5, 
            Graphics.TOP | Graphics.RIGHT);
      }
    }
    // The more-content arrow appears only when some item ends below visibleBottom and the form
    // holds at least two items.
    if (!form.items.isEmpty() && visibleBottom < maxHeight && form.items.size() > 1) {
      g.drawImage(moreImage, screenWidth - 2, screenHeight - 2, 
        Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    // tab row: mode 1 shows images with a label bar, 2 images only, 0 text labels
    if (form.tabMode == 0) {
        // form.mode, set through setAlignment, picks the tab row style.
        int mode = form.mode;
        
        final Graphics gfx = g;
        try {
          final int y1 = menuTop;

          final TabPage tabPage = (TabPage) form.tabPages.elementAt(form.selectedTab);
          int labelHeight = 0;
          // Mode 1 uses half the page content height for the icon row plus a label row of
          // fontHeight; modes 0 and 2 use the full content height and a 3 pixel strip. In modes 0
          // and 2 menuHeight only grows, so it keeps the tallest page seen.
          if (mode == 1) {
            menuHeight = tabPage.getContentHeight() / 2;
            labelHeight = fontHeight;
          } else if (mode == 2 || mode == 0) {
            if (tabPage.getContentHeight() > menuHeight) {
              menuHeight = tabPage.getContentHeight();
            }

            labelHeight = 3;
          }

          // clear the background for the tab row first
          gfx.setColor(0xFFFFFF);
          gfx.fillRect(0, y1, screenWidth, labelHeight + menuHeight);

          int width = screenWidth;
          int length = form.tabPages.size();
          menuItemWidth = 32;
          
          // Icon modes split the width minus 16 pixels into at least four slots: with screenWidth
          // 240, three tabs get (240 - 16) / 4 = 56 pixels each and six tabs get 224 / 6 = 37.
          // Text mode gives every tab the widest caption plus 4.
          if (mode == 1 || mode == 2) {
            if (length < 4) {
              menuItemWidth = (width - 16) / 4;
            } else {
              menuItemWidth = (width - 16) / length;
            }
          } else if (mode == 0) {
            for (int i = 0; i < length; i++) {
              if (i == 0) {
                menuItemWidth = itemFont.stringWidth(((TabPage) form.tabPages.elementAt(i)).getLabel()) + 4;
              } else if (menuItemWidth < itemFont.stringWidth(((TabPage) form.tabPages.elementAt(i)).getLabel()) + 4) {
                menuItemWidth = itemFont.stringWidth(((TabPage) form.tabPages.elementAt(i)).getLabel()) + 4;
              }
            }
          }

          gfx.setColor(menuBackgroundColor);
          // The row background and border cover only the tabs' combined width, not the whole
          // screen.
          gfx.fillRect(0, y1, length * menuItemWidth, menuHeight);
          
          gfx.setColor(menuBorderColor);     
          gfx.drawRect(0, y1, length * menuItemWidth, menuHeight);
          
          // line under the tab row
          gfx.drawLine(0, y1 + labelHeight + menuHeight + 2, screenWidth, 
              y1 + labelHeight + menuHeight + 2);
          
          String label = emptyString;
          
          // In text mode each tab's caption is loaded before it is drawn; in icon modes label ends
          // up holding the selected tab's caption, which the mode 1 label band after the loop
          // displays.
          for (int i = 0; i < length; i++) {
              final TabPage page = (TabPage) form.tabPages.elementAt(i);
              final int itemX = 0 + (i * menuItemWidth);
              
              if (mode == 0) {
                  label = page.getCaption();
              }
              
              gfx.setColor(menuBorderColor);     
              gfx.drawRect(itemX, y1, menuItemWidth, labelHeight + menuHeight);
              Image image = page.getImage();
              // The selected tab is filled with the highlight colour; when the tab row has focus
              // it also gets a dotted white frame in icon modes, or the highlight text colour in
              // text mode.
              if (i == form.selectedTab) {
                  gfx.setColor(menuHighlightColor);     
                  gfx.fillRect(itemX + 1, y1 + 1, menuItemWidth - 1, labelHeight + menuHeight);
                  if (mode == 1 || mode == 2) {
                      gfx.drawImage(image, itemX + (menuItemWidth - image.getWidth()) / 2, y1 + menuHeight / 2 + 1, 
                          Graphics.VCENTER | Graphics.LEFT);
                      label = page.getCaption();
                      if (menuFocused) {
                        gfx.setColor(0xFFFFFF);
                        gfx.setStrokeStyle(Graphics.DOTTED);
                        gfx.drawRect(itemX + 2, y1 + 2, menuItemWidth - 4, menuHeight - 2);
                        gfx.setStrokeStyle(Graphics.SOLID);
                      }
                  } else if (mode == 0) {
                      gfx.setFont(itemFont);
                      if (menuFocused)
                        gfx.setColor(highlightColor);
                      else
                        gfx.setColor(0x000000);
                        
                      gfx.drawString(label, itemX + (menuItemWidth 
                              - gfx.getFont().stringWidth(label)) / 2 + 1, 
                              menuHeight + y1 + 1, 
                              Graphics.BOTTOM | Graphics.LEFT);
                  }
              } else {
                  // Unselected icons are drawn one pixel higher than the selected one, and
                  // unselected captions two pixels higher.
                  if (mode == 1 || mode == 2) {
                      gfx.drawImage(image, itemX + (menuItemWidth - image.getWidth()) / 2, y1 + menuHeight / 
                              2, Graphics.VCENTER | Graphics.LEFT);
                  } else if (mode == 0) {
                      gfx.setFont(itemFont);
                      gfx.setColor(0x000000);
                      gfx.drawString(label, itemX + (menuItemWidth 
                              - gfx.getFont().stringWidth(label)) / 2 + 1, 
                              menuHeight + y1 - 1, 
                              Graphics.BOTTOM | Graphics.LEFT);
                  }   
              } 
          }

          gfx.setColor(menuHighlightColor);     
          // separators between the unselected tabs
          for (int i = 0; i < length + 1; i++) {
              // Draws vertical separators at the length + 1 tab boundaries except the two edges of
              // the selected tab: with four tabs and tab 1 selected, lines appear at boundaries 0,
              // 3 and 4 and are skipped at 1 and 2.
              if (i != form.selectedTab 
                  && i != form.selectedTab + 1) {
                if (i == 0) {
                  gfx.drawLine(1, y1 + 1, 1, y1 + menuHeight - 1);
                } else if (i == length) {
                  gfx.drawLine(i * menuItemWidth - 1, y1 + 1, i * menuItemWidth - 1, y1 + menuHeight - 1);
                } else {
                  gfx.drawLine(i * menuItemWidth, y1 + 1, i * menuItemWidth, y1 + menuHeight - 1);
                }
              } 
          }
          // Finishes the row with a border from the end of the tabs to the screen edge and the
          // side borders of the label strip.
          gfx.setColor(menuBorderColor);
          gfx.drawLine((length * menuItemWidth) + 1, y1 + menuHeight, width, y1 + menuHeight);
          
          gfx.drawLine(0, y1 + menuHeight + 1, 0, y1 + labelHeight + menuHeight + 2);
          gfx.drawLine(screenWidth - 1, y1 + menuHeight, screenWidth - 1, y1 + labelHeight + menuHeight + 1);

          gfx.setColor(menuHighlightColor);
          gfx.fillRect(1, y1 + menuHeight + 1, screenWidth - 2, labelHeight + 1);
          
          // Mode 1 adds a tiled band under the icons with the selected tab's caption centred on
          // it.
          if (mode == 1) {
            if (menuFocused)
                gfx.setColor(highlightColor);
            else
                gfx.setColor(0xFFFFFF);

            for (int x = 0; x < screenWidth - 1; x = x + menuBandImage.getWidth() - 2, x++) {
              gfx.drawImage(menuBandImage, x - 2, y1 + menuHeight, Graphics.TOP | Graphics.LEFT);
            }
            gfx.setColor(0x000000);
            gfx.drawRect(0, y1 + menuHeight, screenWidth, menuBandImage.getHeight() - 1);
            
            if (menuFocused)
                gfx.setColor(highlightColor);
            else
                gfx.setColor(0xFFFFFF);
            gfx.setFont(menuFont);
            if (label != null)
                gfx.drawString(label, 
                    (screenWidth - gfx.getFont().stringWidth(label)) / 2, 
                    labelHeight + menuHeight + y1 + 2, 
                    Graphics.BOTTOM | Graphics.LEFT);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
  }

  /**
   * Central key dispatcher: with canvas-drawn soft keys the soft key codes act first, then the key
   * goes to the topmost layer in this order: command menu, alert, input bar, text editor, tab
   * switching, then the focused item. Components get canvas presses through their onKeyRepeated.
   * In the busy state keys are ignored, and handleSoftKey makes the same check itself.
   */
  public final void keyPressed(final int key) {
    if (debugEnabled) {
        if (key == -6) {
            handleSoftKey(leftSoftText);
        } else if (key == -7) {
            handleSoftKey(rightSoftText);
        }
    }

    if (busy) return;
    
    // getGameAction may fail on some devices
    int action = 0;
    // getGameAction throws for a key code it cannot map; the action then stays 0 and only raw key
    // code checks apply.
    try {
      action = getGameAction(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (commandMenuOpen) {
      // On platforms whose name starts with the prefix checked here, key code -11 cancels the open
      // menu.
      if (platformName.toLowerCase().startsWith("sony") && key == -11) {
        commandAction(cancelCommand, this);
        return;
      } else if ((platformName.toLowerCase().startsWith("jbed") && key == -204) || 
          (platformName.toLowerCase().startsWith("j2me") && key == -8)) {
          // the clear key closes the menu unless it edits a non-empty text field
          if (form.focusedItem.state == 8) {
                TextField tf = (TextField) form.focusedItem;
                String label = tf.getLabel();
                if (label.length() == 0) {
                    commandAction(cancelCommand, this);
                    return;
                }
          } else if (form.focusedItem.state == 11) {
                TextInputField tf = (TextInputField) form.focusedItem;
                TextField tf2 = null;
                String label = tf.getLabel();
                if (label.length() == 0) {
                    commandAction(cancelCommand, this);
                    return;
                }
          } else {
              commandAction(cancelCommand, this);
              return;
          }
      }

      // Keys not handled above drive the open menu: the alert's option menu while an alert is up,
      // otherwise the form menu.
      if (alertShown) {
          if (optionMenu != null) 
            optionMenu.onKeyRepeated(key);
      } else {
          form.menu.onKeyRepeated(key);
      }
      return;
    }
    // While an alert is up, keys go to its option menu and, when the text is taller than the
    // dialog, UP and DOWN move the first visible line. DOWN is not capped here; paintAlert steps
    // the index back when it runs past the end.
    if (alertShown) {
      if (optionMenu != null) {
        optionMenu.onKeyRepeated(key);
      }
      if (scrollable) {
        // Only negative key codes count, so keys with positive codes that map to UP or DOWN do not
        // scroll the alert.
        if (action == Canvas.UP && key < 0) {
          if (listScrollIndex > 0) {
            listScrollIndex--;
          }
        } else if (action == Canvas.DOWN && key < 0) {
          listScrollIndex++;
        }
      } 
      return;
    }
    // In input mode an open grid editor takes all keys; otherwise UP and DOWN are swallowed so the
    // input bar keeps focus, and other keys edit the input field before the clear option is
    // refreshed.
    if (inputMode) {
      if (editingText) {
        textEditor.onKeyRepeated(key);
        repaint();
        return;
      }
      if ((action == Canvas.UP && key < 0) || (action == Canvas.DOWN && key < 0)) {
        // the input bar keeps the focus
      } else {
        inputField.onKeyRepeated(key);
        menuChanged = false;
        updateSoftKeys();
      }
      repaint();
      return;
    }
    
    // The grid editor without the input bar takes all keys, except that -11 on the prefixed
    // platform cancels it as it does the menu.
    if (editingText && textEditor != null) {
      if (platformName.toLowerCase().startsWith("sony") && key == -11) {
        commandAction(cancelCommand, this);
        return;
      }
      textEditor.onKeyRepeated(key);
      repaint();
      return;
    }
    if (form == null || form.items == null) {
      return;
    }

    if (form.items.size() == 0) {
      return;
    }

    // On the prefixed platform, -11 goes straight to the form through forwardKey.
    if (platformName.toLowerCase().startsWith("sony") && key == -11) {
      forwardKey(key);
      return;
    }

    // left and right switch between tabs
    if ((form.tabMode == 0 && form.focusedItem.state != 8 || form.tabMode == 0 && menuFocused)
        && ((action == Canvas.RIGHT && key != 54) || (action == Canvas.LEFT && key != 52))) {
      // Tab switching applies in tab mode unless the focused item has state 8 while the tab row is
      // unfocused; raw codes 54 and 52 are excluded so they reach the items. Indices wrap: with
      // three tabs, RIGHT on tab 2 selects tab 0 and LEFT on tab 0 selects tab 2.
      int currentTab = form.selectedTab;
      if ((action == Canvas.RIGHT) && (key != 54)) {
        if (currentTab < form.tabPages.size() - 1) 
          currentTab++;
        else 
          currentTab = 0;
      } else {
        if (currentTab > 0) 
          currentTab--;
        else
          currentTab = form.tabPages.size() - 1;
      }
      
      // An open status panel is closed before switching, and reverseScroll is cleared so layoutTab
      // does not shift the new tab's items up.
      if (textInput != null) {
          dismissTextInput();
          reverseScroll = false;
      }
      selectTab(currentTab);
      UiComponent selected = form.focusedItem;
      // When the new tab opens on an empty list, focus moves up onto the tab row and -1 is
      // forwarded to the form.
      if ((selected.state == 10 || selected.state == 11) && ((ListView) selected).isEmpty()) {
        moveFocusUp();
        forwardKey(-1);
      }
      menuChanged = false;
      updateSoftKeys();
      return;
    }

    boolean up = false;
    boolean down = false;
    
    // As for alert scrolling, only negative codes count as vertical navigation.
    if (action == Canvas.UP && key < 0)
        up = true;
    if (action == Canvas.DOWN && key < 0)
        down = true;
        
    UiComponent comp = form.focusedItem;
    
    // In tab mode a list keeps UP and DOWN for itself until it reaches its top or bottom, or is
    // empty; with the tab row focused, the opposite end also lets the key move focus.
    if (form.tabMode == 0 && comp.state == 10) {
      final ListView lv = (ListView) comp;
      if (up && (lv.isAtTop() || lv.isEmpty() || (lv.isAtBottom() || lv.isEmpty()) && menuFocused)) {
          moveFocusUp();
          forwardKey(key);
          menuChanged = false;
          updateSoftKeys();
      } else if (down && (lv.isAtBottom() || lv.isEmpty() || (lv.isAtTop() || lv.isEmpty()) && menuFocused)) {
          moveFocusDown();
          forwardKey(key);
          menuChanged = false;
          updateSoftKeys();
      } else {
          form.focusedItem.onKeyRepeated(key);
      }
      repaint();
      return;
    }

    // Plain-mode lists, and in the next block text input fields, follow the same rule without the
    // tab row case.
    if (form.tabMode == 1 && comp.state == 10) {
      final ListView lv = (ListView) comp;
      if (up && lv.isAtTop()) {
        moveFocusUp();
        forwardKey(key);
        menuChanged = false;
        updateSoftKeys();
      } else if (down && lv.isAtBottom()) {
        moveFocusDown();
        forwardKey(key);
        menuChanged = false;
        updateSoftKeys();
      } else {
          form.focusedItem.onKeyRepeated(key);
          menuChanged = false;
          updateSoftKeys();
      }
      repaint();
      return;
    } 
    
    if (form.tabMode == 1 && comp.state == 11) {
      final TextInputField ti = (TextInputField) comp;
      if (up && ti.isAtTop()) {
          moveFocusUp();
          forwardKey(key);
          menuChanged = false;
          updateSoftKeys();
      } else if (down && ti.isAtBottom()) {
          moveFocusDown();
          forwardKey(key);
          menuChanged = false;
          updateSoftKeys();
      } else {
          form.focusedItem.onKeyRepeated(key);
      }
      repaint(); 
      return;
    }

    // A focusable state-2 item takes every key, and a state-8 field every key except UP and DOWN;
    // both get them at the end of the method with hover set.
    boolean linkFocused = false;
    if (comp.state == 2 && comp.isFocusable()) {
      linkFocused = true;
    }
    if (!linkFocused && (comp.state != 8 || up || down)) {
        boolean chatSelected = false;
        // A selected chat box keeps all keys, including UP and DOWN.
        if (comp.state == 5 && ((ChatBox) comp).isSelected()) {
          chatSelected = true;
        }
        if (chatSelected) {
          comp.onKeyRepeated(key);
          menuChanged = false;
          updateSoftKeys();
          repaint();
          return;
        }

        // A state-6 item that is the only item forwards the key to the form instead of moving
        // focus.
        if (comp.state == 6 && form.items.size() == 1) {
          forwardKey(key);
          return;
        }

        if (up) {
          moveFocusUp();
          forwardKey(key);
          menuChanged = false;
          updateSoftKeys();
          return;
        }
        if (down) {
          moveFocusDown();
          forwardKey(key);
          menuChanged = false;
          updateSoftKeys();
          return;
        }
  
        // With the tab row focused in tab mode, keys other than UP and DOWN do nothing.
        if (form.tabMode == 0 && menuFocused) {
          return;
        }
        
        // FIRE on a non-focusable state-2 item first scrolls so its full height, including its
        // rows, is visible.
        if (form.focusedItem.state == 2 && action == Canvas.FIRE && !form.focusedItem.isFocusable()) {
          scrollToBottom();
        }
        form.focusedItem.onKeyRepeated(key);
        repaint();
        return;
    }
    comp.setHovered(true);
    comp.onKeyRepeated(key);
    menuChanged = false;
    updateSoftKeys();     
    repaint();
  }

  /**
   * Selects the current focused tab.
   */
  public final void selectCurrentTab() {
    // Runs selectTab on the current index, which lays the page out again and resets scrolling and
    // focus.
    selectTab(form.selectedTab);
  }

  /**
   * Activates a tab display using the supplied index (0-based).
   *
   * @param selectedTab The id of the tab to be selected.
   */
  private void selectTab(final int selectedTab) {
    if (form == null) {
      return;
    }
    try {
      if (form.tabPages == null || form.tabPages.size() == 0) {
        return;
      }

      // A pressed focusable state-2 item is released before the tab changes.
      UiComponent comp = form.focusedItem;
      if (comp.state == 2 && comp.isFocusable()) {
          comp.pressed = false;
      }

      // The new tab is marked selected before the old one is cleared, so reselecting the same page
      // leaves it selected.
      final TabPage newTab = (TabPage) form.tabPages.elementAt(selectedTab);
      newTab.setSelected(true);
      final TabPage oldTab = (TabPage) form.tabPages.elementAt(form.selectedTab);
      if (oldTab != newTab)
        oldTab.setSelected(false);
      // Switching resets scrolling, item focus and tab row focus, then lays the new page's items
      // out into form.items.
      scrollOffset = 0;
      visibleBottom = screenHeight;
        
      form.scroll = 0;
      form.selectedIndex = 0;
      menuFocused = false;
      oldTab.deactivate();
      form.selectedTab = selectedTab;
      layoutTab(newTab);    
      
      // Reports the switch to the form listener as event 3 with the new tab's caption; the last
      // alert type and items are passed along unchanged.
      form.listener.onMessage((byte) 3,
          newTab.getCaption(),
          alertType,
          alertItems);
    
      repaint();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Moves the focus indicator up.
   */
  private void moveFocusUp() {
    if (form.items == null) {
      return;
    }
    // Moving up from a later item: if the tab row has focus, focus goes to the last item instead.
    if (form.selectedIndex > 0) {
      if (form.tabMode == 0 && menuFocused) {
        menuFocused = false;
        form.selectedIndex = form.items.size() - 1;
        focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
        if (form.focusedItem.state == 10 || form.focusedItem.state == 11) {
          ((ListView) form.focusedItem).updateWindow();   
        } else {
          focusItem(form.focusedItem, false);
          focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
        }
        repaint();
        return;
      }

      // Walks back past invisible items. Reaching index 0 while it is invisible focuses the tab
      // row in tab mode, or wraps to the last item and scrolls down in plain mode.
      do {
        form.selectedIndex--;
        if (((UiComponent) form.items.elementAt(form.selectedIndex)).isVisible()) {
          break;
        }
        if (form.selectedIndex > 0) {
          continue;
        } else {
          if (form.tabMode == 0) {
            menuFocused = true;
            focusItem(form.focusedItem, false);
            repaint();
            return;
          }
          form.selectedIndex = form.items.size() - 1;
          scrollToBottom();
          focusItem(form.focusedItem, false);
          focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
          if (form.focusedItem.state == 10 || form.focusedItem.state == 11) {
            ((ListView) form.focusedItem).updateWindow();   
          }
          repaint();
          return;
        }
      } while (true);

      // A visible item was found above, so the form scrolls until its top is shown.
      scrollToTop();
    } else {
      // At the first item in tab mode, the first UP focuses the tab row and a second UP wraps to
      // the last item.
      if (form.tabMode == 0) {
        if (!menuFocused) {
          menuFocused = true;
          scrollOffset = 0;
          focusItem(form.focusedItem, false);
          repaint();
          return;
        }
        menuFocused = false;   
        if (form.focusedItem.state == 10 || form.focusedItem.state == 11) {
          ((ListView) form.focusedItem).updateWindow();   
        }
      }
      form.selectedIndex = form.items.size() - 1;
      // In plain mode, a list that is the last item refreshes its window and takes focus without
      // any scrolling.
      if (form.tabMode == 1) {
        if (((UiComponent) form.items.elementAt(form.selectedIndex)).state == 10) {
          ((ListView) form.items.elementAt(form.selectedIndex)).updateWindow();
          focusItem(form.focusedItem, false);
          focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
          repaint();
          return;
        } else if (((UiComponent) form.items.elementAt(form.selectedIndex)).state == 11) {
          ((ListView) form.items.elementAt(form.selectedIndex)).updateWindow();
          focusItem(form.focusedItem, false);
          focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
          repaint();
          return;
        }
      }  
      // Steps back, wrapping to the end, until a visible item is found, then scrolls it into view
      // from the bottom.
      while (!((UiComponent) form.items.elementAt(form.selectedIndex)).isVisible()) {
        if (form.selectedIndex > 0) {
          form.selectedIndex--;
        } else {
          form.selectedIndex = form.items.size() - 1;
        }
      }
      scrollToBottom();
    }
    // The old item is unfocused before the new one because focusItem replaces form.focusedItem.
    focusItem(form.focusedItem, false);
    focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
    repaint();
  }

  /**
   * Moves the focus indicator down.
   */
  private void moveFocusDown() {
    if (form.items == null) {
      return;
    }
    if (form.selectedIndex < form.items.size() - 1) {
      // Moving down from the tab row goes to the first item. scrollToTop puts a list back at its start.
      if (form.tabMode == 0 && menuFocused) {
        menuFocused = false;
        form.selectedIndex = 0;
        focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
        if (form.focusedItem.state != 10 && form.focusedItem.state != 11) {
          focusItem(form.focusedItem, false);
          focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
        } else {
          ((ListView) form.focusedItem).scrollToTop();
        }
        repaint();
        return;
      }
      // In plain mode a list entered from above starts from its top entry.
      form.selectedIndex++;
      if (form.tabMode == 1) {
        if (((UiComponent) form.items.elementAt(form.selectedIndex)).state == 10) {
          ((ListView) form.items.elementAt(form.selectedIndex)).scrollToTop();
        } else if (((UiComponent) form.items.elementAt(form.selectedIndex)).state == 11) {
          ((ListView) form.items.elementAt(form.selectedIndex)).scrollToTop();
        }  
      }  
      // Skips invisible items forward; passing the last item focuses the tab row in tab mode, or
      // wraps to the first item and scrolls to the top in plain mode.
      do {
        if (((UiComponent) form.items.elementAt(form.selectedIndex)).isVisible()) {
          break;
        }
        if (form.selectedIndex < form.items.size() - 1) {
          form.selectedIndex++;
        } else {
          if (form.tabMode == 0) {
            menuFocused = true;
            focusItem(form.focusedItem, false);
            repaint();
            return;
          }
          form.selectedIndex = 0;
          scrollToTop();
          focusItem(form.focusedItem, false);
          focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
          repaint();
          return;
        }
      } while (true);

      // Reveals the bottom of the newly focused item.
      scrollToBottom();
    } else {
      // At the last item, tab mode first moves focus to the tab row, and only a second DOWN wraps
      // to the first item.
      if (form.tabMode == 0) {
        if (!menuFocused) {
          menuFocused = true;
          focusItem(form.focusedItem, false);
          repaint();
          return;
        }
        menuFocused = false;   
        if (form.focusedItem.state == 10 || form.focusedItem.state == 11) {
          ((ListView) form.focusedItem).scrollToTop();   
        }
      }

      form.selectedIndex = 0;
      if (form.tabMode == 1) {
        if (((UiComponent) form.items.elementAt(form.selectedIndex)).state == 10) {
          ((ListView) form.items.elementAt(form.selectedIndex)).scrollToTop();
        } else if (((UiComponent) form.items.elementAt(form.selectedIndex)).state == 11) {
          ((ListView) form.items.elementAt(form.selectedIndex)).scrollToTop();
        }  
      }  
      // Steps forward from index 0, wrapping, to the first visible item; scrollToTop below resets
      // the whole scroll when that item is index 0.
      do {
        if (((UiComponent) form.items.elementAt(form.selectedIndex)).isVisible()) {
          break;
        }
        
        if (form.selectedIndex < form.items.size() - 1) {
          form.selectedIndex++;
        } else {
          form.selectedIndex = 0;
        }
      } while (true);

      scrollToTop();
    }
    focusItem(form.focusedItem, false);
    focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
    // A list that takes focus from above is shown from its first entry.
    if (((UiComponent) form.items.elementAt(form.selectedIndex)).state == 10) {
      ((ListView) form.items.elementAt(form.selectedIndex)).scrollToTop();   
    }
    repaint();
  }
  
  
  /**
   * Release events are routed in a different layer order from keyPressed: input bar, alert,
   * command menu, editor, then the focused item through onKeyReleased. The clear option is
   * refreshed afterwards, except for a state-7 item.
   */
  protected final void keyReleased(final int key) {
    if (busy) return;
    
    if (form == null)
      return;
    if (inputMode) {
      if (editingText) {
        textEditor.onKeyReleased(key);
        repaint();
        return;
      }
      inputField.onKeyReleased(key);
      repaint();
      return;
    }
    if (alertShown) {
      if (optionMenu != null) {
        optionMenu.onKeyReleased(key);
      }
      return;
    }
    if (commandMenuOpen) {
      if (form.menu != null) {
        form.menu.onKeyReleased(key);
      }  
      return;
    }
    if (editingText && textEditor != null) {
      textEditor.onKeyReleased(key);
      return;
    }
    if (form == null || form.items == null) {
      return;
    }
    
    if (form.items.size() == 0) {
      return;
    }
    
    if (form.focusedItem.state == 7) {
      form.focusedItem.onKeyReleased(key);	
      return;
    } 
    
    form.focusedItem.onKeyReleased(key);
    menuChanged = false;
    updateSoftKeys();
  }
  
  /**
   * Repeats are routed like releases but passed to onKeyPressed with a repaint after each; the
   * alert's option menu gets them without a repaint.
   */
  protected final void keyRepeated(final int key) {
    if (busy) return;
    
    if (inputMode) {
      if (editingText) {
        textEditor.onKeyPressed(key);
        repaint();
        return;
      }
      inputField.onKeyPressed(key);
      repaint();
      return;
    }
    if (alertShown) {
      if (optionMenu != null) {
        optionMenu.onKeyPressed(key);
      }
      return;
    }
    if (commandMenuOpen) {
      form.menu.onKeyPressed(key);
      repaint();
      return;
    }
    
    if (editingText) {
      textEditor.onKeyPressed(key);
      repaint();
      return;
    }
    if (form == null || form.items == null) {
      return;
    }
    
    if (form.items.size() == 0) {
      return;
    }
    
    if (form.focusedItem.state == 7) {
      form.focusedItem.onKeyPressed(key);
      repaint();
      return;
    }
    
    form.focusedItem.onKeyPressed(key);
    menuChanged = false;
    updateSoftKeys();
    repaint();
  }
  
  /**
   * Adds content according to tabMode. In tab mode only state-7 items, taken as TabPage, are
   * accepted, and the first page is laid out and selected at once. In other modes state-7 items
   * are rejected and other items go below the existing ones, after any open status panel is
   * closed. Later tab pages are laid out only when their tab is selected.
   */
  public final void addItem(final UiComponent item) throws Exception {
    if (form.tabMode == 0) {
      if (item.state == 7) {
        final TabPage tabPage = (TabPage) item;
        if (form.tabPages.size() == 0) {
          layoutTab(tabPage);
          tabPage.setSelected(true);
        }
        form.tabPages.addElement(item);
        form.tabPages.size();
        return;
      }
      throw new Exception("Cannot add VItem: VTabPage expected. Change mode to add VItems");
    }
    if (item.state == 7) {
      throw new Exception("Cannot add VTabPage: VItem expected. Change mode to add Tab page");
    }
    if (textInput != null)
        dismissTextInput();
    layoutItem(item, itemSpacing);
  }
  
  /**
   * Replaces form.items with the page's items, laid out from scratch; the base height passed on
   * (page content height plus menuTop plus itemSpacing) only affects the first item.
   */
  private void layoutTab(final TabPage tabPage) {
    Vector items = tabPage.getItems();
    form.items.removeAllElements();
    final int tabHeight = tabPage.getContentHeight();
    int size = items.size();
    for (int i = 0; i < size; i++) {
      layoutItem((UiComponent) items.elementAt(i), tabHeight + menuTop + itemSpacing);
    }
    // reverseScroll is cleared after use, so an upward shift requested by dismissTextInput applies
    // to this layout only.
    reverseScroll = false;
  }
  
  /**
   * Places one item relative to the previous one and appends it to form.items; the first item
   * added to an empty list becomes the focused, selected and hovered item.
   */
  private void layoutItem(final UiComponent item, final int height) {
    if (form.items.isEmpty()) {
      form.focusedItem = item;
      form.focusedItem.setSelected(true);
      form.focusedItem.setHovered(true);
    }
    int size = form.items.size();
    // After the first item: with a status panel open, the item keeps its own position moved down
    // one text row (fontHeight + 2); an item flagged needsRepaint keeps its position, moved up one
    // row when reverseScroll is set; any other item goes itemSpacing below the previous item's
    // lineSpacing, so lineSpacing 60 with spacing 5 gives y 65.
    if (size > 0) {
      UiComponent previousItem = (UiComponent) form.items.elementAt(size - 1);
      if (textInput != null) {
          item.onPress(item.paddingX, item.paddingY + (fontHeight + 2));
      } else if (item.needsRepaint) {
          if (reverseScroll)
            item.onPress(item.paddingX, item.paddingY - (fontHeight + 2));
          else
            item.onPress(item.paddingX, item.paddingY);
      } else {
        item.onPress(itemSpacing, previousItem.lineSpacing + itemSpacing);
      }
    } else {
      // First item: the same rules, except that a fresh item starts at contentTop plus height
      // under a title, or at height alone without one. addItem passes itemSpacing 5, so under an
      // 18 pixel title band the first item gets y 23.
      if (textInput != null) {
          item.onPress(item.paddingX, item.paddingY + (fontHeight + 2));
      } else if (form.title != null) {
          if (item.needsRepaint) {
            if (reverseScroll)
              item.onPress(item.paddingX, item.paddingY - (fontHeight + 2));
            else
              item.onPress(item.paddingX, item.paddingY);
          } else {
            item.onPress(itemSpacing, contentTop + height);
          }
      } else {
        if (item.needsRepaint) {
          if (reverseScroll)
            item.onPress(item.paddingX, item.paddingY - (fontHeight + 2));
          else
            item.onPress(item.paddingX, item.paddingY);
        } else {
          item.onPress(itemSpacing, height);
        }
      }
    }
    form.items.addElement(item);
    size = form.items.size();
    // While the selection is still at index 0 and there are at least two items, leading invisible
    // items are skipped so focus lands on the first visible one; this runs on every add.
    if (form.selectedIndex == 0 && size - 1 > 0) {
      // skip leading items that are not visible
      for (int i = 0; i < form.items.size() - 1; i++) {
          if (!((UiComponent) form.items.elementAt(i)).isVisible()) {
            form.selectedIndex++;
          } else {
            break;
          }
      }  
      focusItem(form.focusedItem, false);
      focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
    }
  }
  
  /**
   * Starts the text input mode.
   *
   * @param charsetName The characters offered by the text editor.
   * @param textLimit The maximum allowed length of entered text
   */
  public final void startTextInput(final char[] charsetName, final int textLimit) {
    try {
      TextField tf;

      // Picks the target field: the input bar's field in input mode, the inner field of a state-11
      // item, or the focused state-8 field. When the focused item is something else, focus first
      // moves to the first inactive state-8 field.
      if (!inputMode) {
        if (form.focusedItem.state == 11) {
          TextInputField tf2 = (TextInputField) form.focusedItem;
          tf = tf2.textField;
        } else {
          if (form.focusedItem.state != 8) {
            // move the focus to the first inactive text field
            for (int i = 0; i < form.items.size(); i++) {
              if (((UiComponent) form.items.elementAt(i)).state == 8
                  && !((TextField) form.items.elementAt(i)).isActive()) {
                final int index = form.selectedIndex;
                form.selectedIndex = i;
                // Scrolls in the direction the focus moved so the chosen field is revealed.
                if (index < i) {
                  scrollToBottom();
                } else if (index > i) {
                  scrollToTop();
                }
                focusItem(form.focusedItem, false);
                focusItem((TextField) form.items.elementAt(i), true);
                break;
              }
            }
          }
          tf = (TextField) form.focusedItem;
        }
      } else {
        tf = inputField;
      }
      // An already active field does not get the grid editor; editingText is cleared instead.
      if (tf.isActive()) {
        editingText = false;
        return;
      }   
      // The grid is built only when none exists; disposeEditors drops it on commit or cancel, so
      // charsetName only matters for the call that opens the editor.
      if (textEditor == null) {
        textEditor = new GridView(charsetName);
        
        // In selection mode a separate field copies the target's mode, length limit, text, scroll
        // start and cursor, sized to the grid's width; edits happen there until Done copies them
        // back.
        if (textEditor.hasSelection()) {
            editorField = new TextField(null, tf.getMode());
            editorField.setListener(form);
            editorField.setWidth(textEditor.getViewWidth());
            editorField.setMaxLength(tf.getMaxLength());
            editorField.setHovered(true);
            editorField.setTextScrolled(tf.getLabel(), tf.getViewStart());
            editorField.setCursor(tf.getCursor());
        }
        
        // The grid goes under the field when it fits above the canvas bottom, else above the field
        // when at least 4 pixels remain at the top; if neither fits, onPress is not called. A
        // field ending at y 200 with scroll -20 and a 100 pixel grid on a 320 pixel canvas gives
        // 280 < 320, so the grid goes at y 180.
        if (!textEditor.hasSelection()) {
          // show the editor below the field, or above it if there is no room
          if (tf.lineSpacing + textEditor.getViewHeight() + form.scroll < getHeight()) {
            textEditor.onPress(tf.paddingX, tf.lineSpacing + form.scroll);
          } else if (tf.paddingY + form.scroll - textEditor.getViewHeight() > 4) {
              textEditor.onPress(tf.paddingX, tf.paddingY - textEditor.getViewHeight() + form.scroll);
          }
        } else {
          // The mirror field sits directly above the grid, one row height up.
          editorField.onPress(textEditor.getViewX(), textEditor.getViewY() 
                  - editorField.getRowHeight());
        }
        
        textEditor.setMode(1);
      }
      // Entering the editor swaps the soft keys to Select or Done plus Cancel.
      editingText = true;
      updateCommands();
      repaint();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Closes the status panel: the tab row and title return to the top, scrolling resets, and
   * reverseScroll makes relayoutItems move each needsRepaint item up one text row (fontHeight +
   * 2).
   */
  private void dismissTextInput() {   
    if (textInput == null)
        return;
    
    textInput.updateLayout();
    textInput = null;
    menuTop = 0;
    
    if (form.title != null)   
        contentTop = menuTop + menuBandImage.getHeight(); 
    else   
        contentTop = 0; 

    if (form.title == null)
        scrollOffset = 0;
    
    form.scroll = 0;
    visibleBottom = screenHeight; 
    reverseScroll = true;
    
    relayoutItems();
    repaint();
  }
  
  /**
   * Resets scrolling and clears the saved soft key label, so the next updateSoftKeys run starts
   * without a pending clear-option swap.
   */
  public final void resetScroll() {
      scrollOffset = 0;
      visibleBottom = screenHeight;
      menuChanged = false;
      savedLabel = emptyString;
  }
  
  /**
   * Points form.focusedItem at item and sets its selected and hovered flags to select; callers
   * unfocus the old item before focusing the new one, because this call replaces the reference.
   */
  private void focusItem(final UiComponent item, final boolean select) {
      form.focusedItem = item;
      form.focusedItem.setSelected(select);
      form.focusedItem.setHovered(select);
  }
  
  /**
   * Sets the title and moves contentTop to the band height; items keep their positions until the
   * next relayout.
   */
  public final void setFormTitle(String title) {
    if (form == null)
        return;
        
    form.title = title;
    contentTop = menuBandImage.getHeight();
  }
  
  /**
   * Scrolls the form display so the bottom of the selected item is visible.
   */
  private void scrollToBottom() {
    // The bottom edge is lineSpacing, extended by getType() rows of rowSpacing for a
    // non-selectable state-2 item.
    UiComponent selected = (UiComponent) form.items.elementAt(form.selectedIndex);
    int maxY = 0;
    if ((selected.state == 2) && !selected.isSelectable()) {
        maxY = selected.lineSpacing + selected.getType() * selected.rowSpacing;
    } else 
        maxY = selected.lineSpacing;
    
    // An item whose bottom is already visible needs no scroll.
    if (maxY <= visibleBottom) {
      return;
    }
    
    // Scrolls 2 pixels past the bottom edge, moving form.scroll, scrollOffset and visibleBottom by
    // the same amount. With a bottom at 300 and visibleBottom 280, diff is 22: scroll drops by 22,
    // scrollOffset rises by 22 and visibleBottom becomes 302.
    final int diff = maxY - visibleBottom + 2; 
    form.scroll = form.scroll - diff;
    scrollOffset = scrollOffset + diff;
    visibleBottom = visibleBottom + diff;
  }
  
  /**
   * Scrolls the form display so the top of the selected item is visible.
   */
  private void scrollToTop() {
    UiComponent focusedItem = (UiComponent) form.items.elementAt(form.selectedIndex);
    int minY = focusedItem.paddingY;
    
    // The top of the usable area, in form coordinates, is below the title band, or below the tab
    // row in tab mode, or at the screen top otherwise, offset by the current scroll.
    int startY = 0;
    if (form.title != null) {   
        startY = contentTop + scrollOffset; 
    } else if (form.tabMode == 0) {  
        startY = menuTop + ((TabPage) form.tabPages.elementAt(form.selectedTab)).getContentHeight() + 
            scrollOffset; 
    } else {    
        startY = scrollOffset; 
    }
      
    if (minY < startY) {
      // Scrolls back 3 pixels beyond the item's top: with startY 40 and an item top at 30, diff is
      // 13 and scrollOffset and visibleBottom both drop by 13.
      final int diff = startY - minY + 3; 
      form.scroll = form.scroll + diff;
      scrollOffset = scrollOffset - diff;
      visibleBottom = visibleBottom - diff;
    }
   
    int maxY = 0;
    
    // A state-2 item must also show its bottom, so a tall one can be scrolled down again here.
    if (focusedItem.state == 2) {
        maxY = focusedItem.lineSpacing + focusedItem.getType() * focusedItem.rowSpacing;
    
        if (maxY > visibleBottom) {
          final int diff = maxY - visibleBottom; 
          form.scroll = form.scroll - diff;
          scrollOffset = scrollOffset + diff;
          visibleBottom = visibleBottom + diff;
        }
    }
    
    // The first item resets scrolling in every case; with a status panel open, scrollOffset
    // becomes contentTop instead of 0.
    if (form.selectedIndex == 0) {
      form.scroll = 0;
      if (textInput != null)
        scrollOffset = contentTop;
      else
        scrollOffset = 0; 
      visibleBottom = screenHeight;
    }
  }
  
  /**
   * Shows a menu on top of this canvas.
   * 
   * @param menu The menu object to display.
   * @param listener Callback interface for the menu entries
   */
  public final void showMenu(final ScrollMenu menu, final MessageHandler listener) {
    // Normally the menu and listener belong to the form and set its soft keys. Right after
    // showAlert sets activeMode to INFORMATION_ALERT they belong to the alert instead, and
    // activeMode switches to CHOICE_ALERT so the next call goes back to the form.
    if (activeMode != INFORMATION_ALERT)
    {
        form.listener = listener;
        form.menu = menu;

        // A menu with more than two entries gets one trailing Menu entry. The second to last entry
        // then labels the right soft key and the last the left, so [A, B, C] becomes [A, B, C,
        // Menu] with right C and left Menu; a single entry sets only the right label.
        if (form.menu != null && form.menu.getItems() != null) {
          if (form.menu != null && form.menu.getItems().size() > 2
            && !form.menu.getLastEntryText().equals(menuLabel)) {
            form.menu.addEntry(menuLabel);
          }
          if (form.menu != null && form.menu.getItems().size() > 0) {
            if (form.menu.getItems().size() > 1) {
              StanzaBuffer firstLabel = (StanzaBuffer) form.menu.getItems()
                          .elementAt(form.menu.getItems().size() - 2);
              StanzaBuffer lastLabel = (StanzaBuffer) form.menu.getItems()
                .elementAt(form.menu.getItems().size() - 1);
              setSoftKeyLabels(firstLabel.getTagName(), lastLabel.getTagName());
            } else if (form.menu.getItems().size() > 0) {
              setRightLabel(((StanzaBuffer) form.menu.getItems().elementAt(form.menu.getItems().size() - 1))
                  .getTagName());
            }
          }
        } else if (form.menu != null) {
          // Without entries, the title and subtitle serve as the right and left labels.
          if (form.menu.getTitle() != null && form.menu.getSubtitle() != null) {
            setSoftKeyLabels(form.menu.getTitle(), form.menu.getSubtitle());
          } else if (form.menu.getTitle() != null) {
            setRightLabel(form.menu.getTitle());
          } else {
            setRightLabel(form.menu.getSubtitle());
          }
        }
        
        // The left command is rebuilt when its label changed or an alert is shown, and only for a
        // non-empty label; its type and priority depend on the platform prefix as in initialize.
        if (!previousLeftLabel.equals(leftLabel) || alertShown) {
          removeCommand(extraCommand);
          extraCommand = null;
          if (!leftLabel.equals(FormCanvas.emptyString)) {
            if (TextField.platform.startsWith("jbed")) {
              extraCommand = new Command(leftLabel, Command.ITEM, 2);
            } else if (TextField.platform.startsWith("j2me")) {            
              extraCommand = new Command(leftLabel, Command.CANCEL, 0);
            } else {
              extraCommand = new Command(leftLabel, Command.CANCEL, 2);
            }
            menuChanged = false;
          }
        }
        // The right command is rebuilt whenever its label changed, even to an empty label.
        if (!previousRightLabel.equals(rightLabel)) {
          removeCommand(optionCommand);
          optionCommand = null;
          if (TextField.platform.startsWith("jbed")) {
            optionCommand = new Command(rightLabel, Command.ITEM, 0);
          } else if (TextField.platform.startsWith("j2me")) {
            optionCommand = new Command(rightLabel, Command.CANCEL, 2);
          } else {
            optionCommand = new Command(rightLabel, Command.CANCEL, 0);
          }        
          menuChanged = false;
        }

        // Installed commands are refreshed only when a label changed and no clear-option swap is
        // in progress.
        if (!previousLeftLabel.equals(leftLabel) 
          || !previousRightLabel.equals(rightLabel)) {
          if (!menuChanged) {
            updateCommands();
          }
        }
        // An open command menu is repainted to show the new entries.
        if (commandMenuOpen) {
          repaint();
          return;
        }
        
    } else {
      // Alert mode: the second to last entry names the primary command and the last the secondary;
      // a single entry, or a title alone, becomes the primary with no secondary.
      activeMode = CHOICE_ALERT;
      alertListener = listener;
    
      optionMenu = menu;
      if (optionMenu != null && optionMenu.getItems() != null) {
        if (optionMenu.getItems().size() > 2 
          && !optionMenu.getLastEntryText().equals(menuLabel)) {
          optionMenu.addEntry(menuLabel);
        }
        if (optionMenu.getItems().size() > 0) {
          if (optionMenu.getItems().size() > 1) {
            StanzaBuffer firstLabel = (StanzaBuffer) optionMenu.getItems().elementAt(
              optionMenu.getItems().size() - 2);
            StanzaBuffer lastLabel = (StanzaBuffer) optionMenu.getItems().elementAt(
              optionMenu.getItems().size() - 1);
            setAltLabels(
              firstLabel.getTagName(),
              lastLabel.getTagName()
            );
          } else if (optionMenu.getItems().size() > 0) {
            setAltLeftLabel(((StanzaBuffer) optionMenu.getItems().elementAt(
              optionMenu.getItems().size() - 1)).getTagName());
          }
        }
      } else if (optionMenu != null) {
        if (optionMenu.getTitle() != null && optionMenu.getSubtitle() != null) {
          setAltLabels(optionMenu.getTitle(), optionMenu.getSubtitle());
        } else if (optionMenu.getTitle() != null) {
          setAltLeftLabel(optionMenu.getTitle());
        } else {
          setAltLeftLabel(optionMenu.getSubtitle());
        }
      }
      // Both alert commands are rebuilt on each call: the secondary only when it has a label, the
      // primary in every case.
      removeCommand(secondaryAltCommand);
      secondaryAltCommand = null;
      if (!altSecondaryLabel.equals(emptyString)) {
        if (TextField.platform.startsWith("jbed")) {
          secondaryAltCommand = new Command(altSecondaryLabel, Command.ITEM, 2);
        } else if (TextField.platform.startsWith("j2me")) {            
          secondaryAltCommand = new Command(altSecondaryLabel, Command.CANCEL, 0);
        } else {
          secondaryAltCommand = new Command(altSecondaryLabel, Command.CANCEL, 2);
        }
      }
      removeCommand(primaryAltCommand);
      primaryAltCommand = null;
      if (TextField.platform.startsWith("jbed")) {
        primaryAltCommand = new Command(altPrimaryLabel, Command.ITEM, 0);
      } else if (TextField.platform.startsWith("j2me")) {
        primaryAltCommand = new Command(altPrimaryLabel, Command.CANCEL, 2);
      } else {
        primaryAltCommand = new Command(altPrimaryLabel, Command.CANCEL, 0);
      }
      updateCommands();
    }
  }
  
  /**
   * Handles a command selected by the user.
   *
   * @param c The command object selected.
   * @param d The displayable the command belongs to.
   */
  public final void commandAction(final Command c, final Displayable d) {
    try {
      if (busy) return;
      
      // While the form is in its default state and neither an alert nor the editor is up, every
      // command is first reported to the form listener as event 1 with its label, before its own
      // handling.
      if (form.lastEvent == form.defaultState && !alertShown && !editingText) {
        form.listener.onMessage((byte) 1, c.getLabel(), (byte) 0, null);
      }
      
      // Select and Done pick the highlighted entry when the menu is open; otherwise they commit
      // the editor.
      if (c == selectCommand || c == doneCommand) {
        if (commandMenuOpen) {
          selectMenuItem();
          return;
        } 
        if (editingText) {
          // For the input bar, a single picked character is inserted, or in selection mode the
          // mirror field's text and cursor replace the input field's content; the editor is then
          // closed and the input bar repainted.
          if (inputMode && textEditor != null) {
            char ch = textEditor.currentChar();
            if (!textEditor.hasSelection())
                inputField.insertChar(ch);
            else {
                inputField.clear();
                inputField.setText(editorField.getLabel());
                inputField.setCursor(editorField.getCursor());
            }
            
            inputField.updateScroll(true);
            if (inputField.getMode() == 2)
                inputField.wakeBlinker();
            editingText = false;
            updateCommands();
            disposeEditors();
            refreshInput();
            return;
          }
          
          // A focused form field gets the same commit, but a grid cursor at or past
          // GridView.textLength() returns without changing anything and leaves the editor open.
          if (form.focusedItem.state == 8) {
            TextField tf = (TextField) form.focusedItem;
            
            if (textEditor != null) {
              if (!textEditor.hasSelection()) {
                if (textEditor.getCursorIndex() < GridView.textLength()) {
                  tf.insertChar(textEditor.currentChar());
                } else {
                  return;
                }
              } else {
                tf.clear();
                tf.setTextScrolled(editorField.getLabel(), editorField.getViewStart());
                tf.setCursor(editorField.getCursor());
              }
              
              tf.updateScroll(true);
              if (tf.getMode() == 2)
                  tf.wakeBlinker();
              editingText = false;
              updateCommands();
              disposeEditors();
            }
          } else if (form.focusedItem.state == 11) {
            TextInputField ti = (TextInputField) form.focusedItem;
            TextField tf = ti.textField;
            if (textEditor != null) {
              if (!textEditor.hasSelection()) {
                if (textEditor.getCursorIndex() < GridView.textLength()) {
                  tf.insertChar(textEditor.currentChar());
                  tf.getLabel();
                } else {
                  return;
                }
              } else {
                tf.clear();
                tf.setTextScrolled(editorField.getLabel(), editorField.getViewStart());
                tf.setCursor(editorField.getCursor());
              }
                            
              tf.updateScroll(true);
              if (tf.getMode() == 2)
                  tf.wakeBlinker();
              editingText = false;
              updateCommands();
              disposeEditors();
            }
          }
          repaint();
          return;
        }
        return;
      }
      
      // Cancel closes an open submenu first and the whole menu on the next press; in the editor it
      // discards the edit and, in input mode, repaints the input bar.
      if (c == cancelCommand) {
        if (commandMenuOpen) {
          if (!alertShown) { 
              if (!form.menu.isSubMenuOpen()) {
                  commandMenuOpen = false;
                  updateCommands();
              } else {
                  form.menu.closeSubMenu(false);
              }
          } else {
              if (!optionMenu.isSubMenuOpen()) {
                commandMenuOpen = false;
                updateCommands();
              } else {
                optionMenu.closeSubMenu(false);
              }
          }
        } else if (editingText) {
          editingText = false;
          updateCommands();
          disposeEditors();
          if (inputMode) {
              refreshInput();
              return;
          } 
        }
        repaint();
        return;
      }

      // The secondary alert command opens the option menu when it has more than two entries;
      // otherwise it dismisses the alert.
      if (c == secondaryAltCommand) {
        if (optionMenu != null && optionMenu.getItems() != null && optionMenu.getItems().size() > 2) {
          commandMenuOpen = true;
          if (optionMenu != null) {
            optionMenu.resetSelection();
          }
        } else {
          // Label, type, items and listener are copied before showNextAlert, which can overwrite
          // them with the next queued alert, and the listener then gets event 2 with the old
          // values. resetKeyState must come first, because showAlert queues instead of showing
          // while alertShown is set.
          resetKeyState();
          final String label = altSecondaryLabel;
          final byte altType = alertType;
          final Vector items = alertItems;
          final MessageHandler listener = alertListener;
          alertType = (byte) 0;
          if (currentAlert != null) {
            currentAlert.release();
          }
          currentAlert = null;
          showNextAlert();
          if (listener != null) {
            listener.onMessage((byte) 2, label, altType, items);
          }
        }
        updateCommands();
        repaint();
        return;
      }
      
      // The left command opens the command menu when the form menu has more than two entries;
      // otherwise it reports its label as event 4 in input mode, or event 1.
      if (c == extraCommand) {
        if (hasSubMenu()) {
          commandMenuOpen = true;
          form.menu.resetSelection();
          updateCommands();
          repaint();
        } else {
          if (inputMode)
            form.listener.onMessage((byte) 4, leftLabel, alertType, alertItems);  
          else
            form.listener.onMessage((byte) 1, leftLabel, alertType, alertItems);
            
          repaint();
        }
        return;
      }
      
      if (c == optionCommand) {
        // When the right command carries the clear label and a text field or the input bar is
        // active, it sends key code -8 to the field instead of reporting to the listener;
        // keyPressed also treats -8 as the clear key on platforms starting with j2me.
        if (clearEnabled && (inputMode || form.focusedItem.state == 8
            || form.focusedItem.state == 11) && c.getLabel().equals(clearLabel)) {
          if (inputMode) {
              inputField.onKeyRepeated(-8);
              menuChanged = false;
              updateSoftKeys();
          } else
              form.focusedItem.onKeyRepeated(-8);
          
          repaint();
          return;
        }
        
        if (inputMode)
          form.listener.onMessage((byte) 4, rightLabel, alertType, alertItems);  
        else
          form.listener.onMessage((byte) 1, rightLabel, alertType, alertItems);
            
        repaint();
        return;
      }
      // The primary alert command always dismisses the alert, with the same copy-then-advance
      // order as the secondary one.
      if (c == primaryAltCommand) {
        resetKeyState();
        updateCommands();
        final String label = altPrimaryLabel;
        final byte altType = alertType;
        final Vector items = alertItems;
        final MessageHandler listener = alertListener;
        alertType = (byte) 0;
        if (currentAlert != null) {
          currentAlert.release();
        }
        currentAlert = null;
        showNextAlert();
        if (listener != null) {
          listener.onMessage((byte) 2, label, altType, items);
        }
        repaint();
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Performs the action of a soft key label drawn on the canvas.
   */
  private void handleSoftKey(String softKey) 
  {
    // Canvas-drawn counterpart of commandAction: the drawn label text picks the action, tested in
    // the order select or done, cancel, alert secondary, left, right, alert primary, so a label
    // matching several cases takes the first. Unlike commandAction, alert listeners are called
    // before the next queued alert is shown.
    try {
      if (busy) return;
      
      if (form.lastEvent == form.defaultState && !alertShown && !editingText)
          form.listener.onMessage((byte) 1, softKey, (byte) 0, null);
      
      if ((softKey.equals(selectLabel) 
          || softKey.equals(doneLabel)) && (editingText || commandMenuOpen)) {
          
        if (commandMenuOpen) {
          selectMenuItem();
        } else if (editingText) {
          if (inputMode && textEditor != null) {
            char ch = textEditor.currentChar();
            if (!textEditor.hasSelection())
                inputField.insertChar(ch);
            else {
                inputField.clear();
                inputField.setText(editorField.getLabel());
                inputField.setCursor(editorField.getCursor());
            }
            
            inputField.updateScroll(true);
            if (inputField.getMode() == 2)
                inputField.wakeBlinker();
            editingText = false;
            updateCommands();
            disposeEditors();
            refreshInput();
            return;
          }
          
          if (form.focusedItem.state == 8) {
            TextField tf = (TextField) form.focusedItem;
            
            if (textEditor != null) {
              if (!textEditor.hasSelection()) {
                if (textEditor.getCursorIndex() < GridView.textLength()) {
                  tf.insertChar(textEditor.currentChar());
                } else {
                  return;
                }
              } else {
                tf.clear();
                tf.setTextScrolled(editorField.getLabel(), editorField.getViewStart());
                tf.setCursor(editorField.getCursor());
              }
              
              tf.updateScroll(true);
              if (tf.getMode() == 2)
                  tf.wakeBlinker();
              editingText = false;
              updateCommands();
              disposeEditors();
            }
          } else if (form.focusedItem.state == 11) {
            TextInputField ti = (TextInputField) form.focusedItem;
            TextField tf = ti.textField;
            if (textEditor != null) {
              if (!textEditor.hasSelection()) {
                if (textEditor.getCursorIndex() < GridView.textLength()) {
                  tf.insertChar(textEditor.currentChar());
                  tf.getLabel();
                } else {
                  return;
                }
              } else {
                tf.clear();
                tf.setTextScrolled(editorField.getLabel(), editorField.getViewStart());
                tf.setCursor(editorField.getCursor());
              }
                            
              tf.updateScroll(true);
              if (tf.getMode() == 2)
                  tf.wakeBlinker();
              editingText = false;
              updateCommands();
              disposeEditors();
            }
          }
          repaint();
        } 
      } else if (softKey.equals(cancelLabel) && (editingText || commandMenuOpen)) {
          if (commandMenuOpen) {
            if (!alertShown) { 
                if (!form.menu.isSubMenuOpen()) {
                    commandMenuOpen = false;
                    updateCommands();
                } else {
                    form.menu.closeSubMenu(false);
                }
            } else {
                if (!optionMenu.isSubMenuOpen()) {
                  commandMenuOpen = false;
                  updateCommands();
                } else {
                  optionMenu.closeSubMenu(false);
                }
            }
          } else if (editingText) {
            editingText = false;
            updateCommands();
            disposeEditors();
            if (inputMode) {
                refreshInput();
                return;
            }
          }
          repaint();
      } else if (softKey.equals(altSecondaryLabel) && alertShown) {
          if (optionMenu != null && optionMenu.getItems() != null && optionMenu.getItems().size() > 2) {
            commandMenuOpen = true;
            if (optionMenu != null) {
              optionMenu.resetSelection();
            }
          } else {
            resetKeyState();
            if (alertListener != null) {
              alertListener.onMessage((byte) 2, altSecondaryLabel, alertType, alertItems);
            }
            alertType = (byte) 0;
            if (currentAlert != null) {
              currentAlert.release();
            }
            currentAlert = null;
            showNextAlert();
          }
          updateCommands();
          repaint();
      } else if (softKey.equals(leftLabel) && !alertShown) {
          if (hasSubMenu()) {
            commandMenuOpen = true;
            form.menu.resetSelection();
            updateCommands();
            repaint();
          } else {
            if (inputMode) 
              form.listener.onMessage((byte) 4, leftLabel, alertType, alertItems);  
            else
              form.listener.onMessage((byte) 1, leftLabel, alertType, alertItems);
                
            repaint();
          }
      } else if (softKey.equals(rightLabel) && !alertShown) {
          // Unlike commandAction, this clear check covers only focused form fields, not the input
          // bar.
          if (clearEnabled && (form.focusedItem.state == 8
              || form.focusedItem.state == 11) && softKey.equals(clearLabel)) {
            form.focusedItem.onKeyRepeated(-8);
            repaint();
            return;
          }
          
          if (inputMode)
            form.listener.onMessage((byte) 4, rightLabel, alertType, alertItems);  
          else
            form.listener.onMessage((byte) 1, rightLabel, alertType, alertItems);
            
          repaint();
          
      } else if (softKey.equals(altPrimaryLabel) && alertShown) {
          resetKeyState();
          updateCommands();
          if (alertListener != null) {
            alertListener.onMessage((byte) 2, altPrimaryLabel, alertType, alertItems);
          }
          alertType = (byte) 0;
          if (currentAlert != null) {
            currentAlert.release();
          }
          currentAlert = null;
          showNextAlert();
          repaint();
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    
    repaint();
  }
  
  /**
   * Removing a null command does nothing in MIDP; MicroEmulator would throw instead.
   */
  public void removeCommand(final Command cmd) {
    if (cmd != null)
      super.removeCommand(cmd);
  }

  /**
   * Removes all seven commands and re-adds those for the current layer, in the order command menu,
   * editor, alert, then the form's commands when its lastEvent is 0; nothing is added while soft
   * keys are drawn on the canvas. The clear option is refreshed and menuChanged cleared
   * afterwards.
   */
  private void updateCommands() {
    removeCommand(cancelCommand);
    removeCommand(selectCommand);
    removeCommand(optionCommand);
    removeCommand(extraCommand);
    removeCommand(primaryAltCommand);
    removeCommand(secondaryAltCommand);
    removeCommand(doneCommand);
    
    if (!debugEnabled) {
      if (commandMenuOpen) {
        addCommand(selectCommand);
        addCommand(cancelCommand);
      } else if (editingText) {
        if (textEditor != null && !textEditor.hasSelection())
          addCommand(selectCommand);
        else
          addCommand(doneCommand);
        addCommand(cancelCommand);
      } else if (alertShown) {
        if (primaryAltCommand != null) {
          addCommand(primaryAltCommand);
        }
        if (secondaryAltCommand != null) {
          addCommand(secondaryAltCommand);
        }
      } else if (form.lastEvent == 0) {
        if (optionCommand != null) {
          addCommand(optionCommand);
        }
        if (extraCommand != null) {
          addCommand(extraCommand);
        }
      } else if (form.lastEvent == form.defaultState) {
        Vector keySet = null;
        
        for (int i = 0, size = keySet.size(); i < size; i++) {
          try {
            final Command command = (Command) keySet.elementAt(i);
            if (command != null) {
              addCommand(command);
            }
          } catch (final Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    updateSoftKeys();
    menuChanged = false;
  }
  
  /**
   * Selects the current option from the command menu.
   */
  public final void selectMenuItem() {
    ScrollMenu activeMenu = null;
    if (alertShown) {
      if (optionMenu != null) {
        activeMenu = optionMenu; 
      }
    } else {  
      activeMenu = form.menu;
    }
    if (activeMenu != null) {
      // A null selected text leaves the menu open and does nothing.
      final String label = activeMenu.getSelectedText();
      if (label != null) {
        commandMenuOpen = false;
        // displayState INFORMATION_ALERT means an alert owns the menu: the choice dismisses it,
        // goes to the alert listener as event 2, and the next queued alert comes up.
        if (displayState == INFORMATION_ALERT) {
          resetKeyState();
          alertListener.onMessage((byte) 2, label,
            alertType, alertItems);
          alertType = (byte) 0;
          if (currentAlert != null) {
            currentAlert.release();
          }
          currentAlert = null;
          showNextAlert();
          repaint();
          updateCommands();
          return;
        }
        // serviceRepaints paints the closed menu before the listener runs, so the menu is gone
        // from the screen by the time the listener is called.
        repaint();
        serviceRepaints();
        updateCommands();
        
        if (inputMode)
          form.listener.onMessage((byte) 4, label, alertType, alertItems);  
        else
          form.listener.onMessage((byte) 1, label, alertType, alertItems);
      }
    }
  }
  
  /**
   * The previous labels let showMenu tell which commands changed; an empty right label is never
   * stored as previous, so previousRightLabel keeps the last non-empty one.
   */
  private void setSoftKeyLabels(final String rightText, final String leftText) {
    if (!rightLabel.equals(FormCanvas.emptyString)) {
      previousRightLabel = rightLabel;
    }
    previousLeftLabel = leftLabel;
    rightLabel = rightText;
    leftLabel = leftText;
  }

  private void setRightLabel(final String text) {
    setSoftKeyLabels(text, FormCanvas.emptyString);
  }

  /**
   * An alert menu with one label gets only a primary command.
   */
  private void setAltLeftLabel(final String text) {
    setAltLabels(text, FormCanvas.emptyString);
  }

  private void setAltLabels(final String primary, final String secondary) {
    altPrimaryLabel = primary;
    altSecondaryLabel = secondary;
  }
  
  /**
   * Checks for the presence of pop-up menu options.
   *
   * @return true if the form menu has more than two entries
   */
  private boolean hasSubMenu()
  {
    if (form.menu != null && form.menu.getItems() != null && form.menu.getItems().size() > 2) {
      return true;
    }
    return false;
  }
  
  /**
   * Enables or disables queueing for popup alerts.
   *
   * @param queue Whether new alerts are queued
   */
  public final void setQueueAlerts(final boolean queue) {
    // While set, showAlert queues every alert and showNextAlert shows none; clearing it does not
    // drain the queue, so a later showNextAlert call is needed.
    queueAlerts = queue;
  }

  /**
   * Shows the oldest queued alert through showAlert, first in first out, and keeps it as
   * currentAlert so dismissal can release it. showAlert queues it again at the end if alertShown
   * is still set, so callers reset the alert state first.
   */
  public final void showNextAlert() {
    if (pendingAlerts == null)
      return;
    
    if (pendingAlerts.size() != 0 && !queueAlerts) {
      try {
        currentAlert = (PendingAlert) pendingAlerts.elementAt(0);
        pendingAlerts.removeElementAt(0);
        showAlert(currentAlert.type, currentAlert.text, currentAlert.menu, currentAlert.listener,
          currentAlert.primaryLabel, currentAlert.secondaryLabel, currentAlert.items);
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * True when at least one alert waits in the queue, whether or not one is on screen.
   */
  public final boolean hasPendingAlerts() {
    return !(pendingAlerts == null || pendingAlerts.size() == 0);
  }
  
  /**
   * Shows an alert dialog to the user, or queues it while another alert is shown.
   *
   * @param message The message to be displayed on the dialog.
   * @param menu The menu object with options to be shown on the dialog.
   * @param listener The callback interface to be used for menu event callbacks.
   * @throws Exception if the message is null or empty
   */
  public final void showAlert(final byte type, final String message, final ScrollMenu menu, final MessageHandler listener,
      final String primaryLabel, final String secondaryLabel, final Vector items) throws Exception {
    if (form == null) {
      return;
    }
    
    // An empty message still lets the next queued alert come up before the exception reaches the
    // caller.
    if (message == null || message.equals(emptyString)) {
      showNextAlert();
      throw new Exception("Alert message cannot be null or empty");
    }
    
    // A second alert, or any alert while queueing is on, waits in the queue with all its
    // arguments.
    if (alertShown || queueAlerts) {
      if (pendingAlerts == null) {
        pendingAlerts = new Vector();
      }
      final PendingAlert alert = new PendingAlert(
        this,
        type,
        message,
        menu,
        listener,
        primaryLabel,
        secondaryLabel,
        items);
      pendingAlerts.addElement(alert);
      return;
    }  

    // An open form menu and its submenu are closed so the alert's own menu can take the soft keys.
    if (commandMenuOpen) {
        if (form.menu != null) {
          form.menu.closeSubMenu(false);
        }
        commandMenuOpen = false;
    }
    // activeMode must be INFORMATION_ALERT before showMenu runs, so the menu is bound to the alert
    // rather than the form.
    alertType = type;
    alertItems = items;
    displayState = INFORMATION_ALERT;
    alertShown = true;
    alertMessage = message;
    activeMode = INFORMATION_ALERT;
    if (menu != null) {
      showMenu(menu, listener);
    }
    repaint();
  }
  
  /**
   * Checks whether this canvas is in text input mode.
   *
   * @return true if this canvas is in text input mode
   */
  public final boolean isInputMode() {
    return inputMode;
  }

  /**
   * Forces an exit from text input mode.
   */
  public final void exitInputMode() {
    // Leaving input mode empties and unfocuses the shared input field, then lets a queued alert
    // come up.
    inputMode = false;
    inputField.clear();
    inputField.setSelected(false);
    inputField.setHovered(false);
    repaint();
    displayState = 1;
    
    showNextAlert();
  }

  /**
   * Paints a text input mode area on the canvas.
   *
   * @param g The graphics object to draw to this canvas.
   */
  private void paintInputBar(final Graphics g) {
    // The bar is the field's row height plus 10 pixels at the bottom of the content area, with a
    // white border, and the field sits 5 pixels inside it; with a 16 pixel row the bar starts 26
    // pixels above screenHeight and the field 21. The field is repositioned on every paint.
    g.setColor(0x000000);
    g.fillRect(0, screenHeight - (inputField.getRowHeight() + 10), screenWidth, 
        inputField.getRowHeight() + 10);
    g.setColor(0xFFFFFF);
    g.drawRect(0, screenHeight - (inputField.getRowHeight() + 10), screenWidth - 1, 
        inputField.getRowHeight() + 10 - 1);
    inputField.onPress(5, screenHeight - (inputField.getRowHeight() + 5));
    inputField.paint(g);
  }
  
  /**
   * Clears the alert flag, the alert text scroll and displayState, which selectMenuItem reads to
   * know whether an alert owns the menu.
   */
  public final void resetKeyState() {
    if (alertShown) {
      alertShown = false;
    }
    
    scrollable = false;
    listScrollIndex = 0;
    displayState = 1;
  }
  
  /**
   * Paints an alert dialog.
   *
   * @param g The graphics object to be used for rendering.
   */
  private void paintAlert(final Graphics g) {
    try {
      final int background = UiComponent.colorBackground;
      // Wraps the message to the screen width minus 10 pixels. The dialog is one fontHeight per
      // line plus 15 pixels, kept between a quarter of screenHeight and screenHeight minus a
      // fifth: with screenHeight 300 that range is 75 to 240 pixels.
      Vector wrappedLines = UiComponent.wrapText(alertMessage, screenWidth - 10, 0, FormCanvas.defaultFont);
      int alertHeight = wrappedLines.size() * fontHeight + 15;
      int alertTop = 0, maxItems = 0;
      int size = wrappedLines.size();
      if (alertHeight < (screenHeight >> 2)) {
        alertHeight = screenHeight >> 2;
      } else if (alertHeight > (screenHeight - (screenHeight / 5)) && !paused) {
        // too tall: limit the height and scroll the text
        scrollable = true;
        alertHeight = screenHeight - (screenHeight / 5);
        // maxItems is the number of lines that fit, and the scroll index steps back once when it
        // runs past the end, undoing an extra DOWN from keyPressed. With 20 lines, maxItems 15 and
        // index 6, 6 + 15 = 21 > 20, so the index returns to 5.
        maxItems = (alertHeight - 15) / fontHeight;
        if (listScrollIndex + maxItems > size) {
          listScrollIndex--;
        }
        wrappedLines = sublistFrom(listScrollIndex, wrappedLines);
      }
      // Unpaused, the dialog is anchored to the bottom of the content area, 2 pixels above
      // screenHeight.
      if (!paused) {
        g.setColor(background);
        g.fillRect(1, screenHeight - alertHeight - 2, screenWidth - 3, alertHeight);
        alertTop = screenHeight - alertHeight;
        g.setColor(0x000000);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawRect(1, screenHeight - alertHeight - 2, screenWidth - 3, alertHeight);
      } else {
        // paused: the alert uses the whole screen
        alertHeight = screenHeight - 2;
        // A paused canvas shows the alert over the whole screen and scrolls its text the same way
        // when it does not fit.
        if ((size * fontHeight) + 15 > alertHeight) {
          maxItems = (alertHeight - 15) / fontHeight;
          scrollable = true;
          if (listScrollIndex + maxItems > size) {
            listScrollIndex--;
          }
          wrappedLines = sublistFrom(listScrollIndex, wrappedLines);
        }
        g.setColor(UiComponent.colorBackground);
        g.fillRect(1, 1, screenWidth - 2, screenHeight - 2);
        g.setColor(0x000000);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        alertTop = 5;
      }
      if (alertMessage != null && !alertMessage.equals(FormCanvas.emptyString)) {
        g.setColor(0x000000);
        int y = alertTop + 2;
        final int lineHeight = defaultFont.getHeight() + 2;
        g.setFont(defaultFont);
        for (int i = 0; i < wrappedLines.size(); i++) {
          g.drawString((String) wrappedLines.elementAt(i), 6, y, Graphics.TOP | Graphics.LEFT);
          y += lineHeight;
        }
        // The wrapped copy is emptied after drawing and rebuilt on the next paint.
        wrappedLines.removeAllElements();
      }
      
      // The arrows show that text lies above the first visible line or below the last.
      if (scrollable) {
        if (listScrollIndex > 0) {
          g.drawImage(scrollUpImage, screenWidth - 3, screenHeight - alertHeight, 
            Graphics.TOP | Graphics.RIGHT);
        }
        if (listScrollIndex + maxItems < size) {
          g.drawImage(scrollDownImage, screenWidth - 3, screenHeight - 3, 
            Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Copies the lines from scrollIndex to the end into a new Vector; an index at or past the size
   * gives an empty Vector, and a negative one a full copy.
   */
  private Vector sublistFrom(final int scrollIndex, final Vector wrappedLines) {
    Vector newUnwrappedText = new Vector(1); 
    int size = wrappedLines.size();
    for (int i = 0; i < size; i++) {
      if (i >= scrollIndex) {
        newUnwrappedText.addElement(wrappedLines.elementAt(i));
      }
    }
    return newUnwrappedText;
  }
  
  /**
   * Returns the text of the alert of the given type.
   *
   * @param type The type of alert to lookup
   * @return the alert text, or null if there is none
   */
  public final String getAlertText(final byte type) {
    // The visible alert is checked before the queue, and the first queued match wins.
    if (alertShown && alertType == type) {
      return alertMessage;
    }
    if (pendingAlerts != null && !pendingAlerts.isEmpty()) {
      for (int i = 0; i < pendingAlerts.size(); i++) {
        final PendingAlert alert = (PendingAlert) pendingAlerts.elementAt(i);
        if (alert.type == type) {
          return alert.text;
        }
      }
    }
    return null;
  }
  
  /**
   * Sets the text of the alert of the given type.
   *
   * @param type The alert type for which to set the text.
   * @param text The text that will show onscreen.
   */
  public final void setAlertText(final byte type, final String text) {
    // Changes the visible alert when it matches, otherwise every queued alert of that type; queued
    // alerts are left alone when the visible one matches.
    if (alertShown && alertType == type) {
      alertMessage = text;
    } else if (pendingAlerts != null && !pendingAlerts.isEmpty()) {
      for (int i = 0; i < pendingAlerts.size(); i++) {
        final PendingAlert alert = (PendingAlert) pendingAlerts.elementAt(i);
        if (alert.type == type) {
          alert.text = text;
        }
      }
    }
    repaint();
  }
  
  /**
   * True when the visible alert or any queued one has the given type.
   */
  public final boolean hasAlertType(final byte type) {
    if (alertShown && alertType == type) {
      return true;
    }
    if (pendingAlerts != null && !pendingAlerts.isEmpty()) {
      for (int i = 0; i < pendingAlerts.size(); i++) {
        final PendingAlert alert = (PendingAlert) pendingAlerts.elementAt(i);
        if (alert.type == type) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Closes the menu and forces a paint, then reopens it when the form menu has more than two
   * entries so its new content is drawn; with fewer entries the commands are rebuilt instead.
   */
  public final void refreshMenu() {
    commandMenuOpen = false;
    repaint();
    serviceRepaints();
    if (hasSubMenu()) {
        commandMenuOpen = true;
        repaint();
        return;
    }
    updateCommands();
  }
  
  /**
   * Paints once without the input bar, synchronously through serviceRepaints, then asks for a
   * paint with it, so the area the editor covered is redrawn.
   */
  private void refreshInput() {
    inputMode = false;
    repaint();
    serviceRepaints();
    inputMode = true;
    repaint();
  }
  
  /**
   * Sets the currently selected tab.
   *
   * @param currentTab index of the tab to select
   */
  public final void activateTab(final int currentTab) {
    // Only a valid index in tab mode reaches selectTab.
    if (form.tabMode == 0 && currentTab >= 0 && currentTab < form.tabPages.size()) {
      selectTab(currentTab);
    }
  }
  
  /**
   * Sets the active item at the index position.
   *
   * @param index The index of the item to be focused.
   */
  public final void focusItemIndex(final int index) {
    if (form.items == null) {
      return;
    }
    
    final int currentFocus = form.selectedIndex;
    
    // Out-of-range indices leave the focus unchanged.
    if (index < 0 || index >= form.items.size()) {
      return;
    }
    
    form.selectedIndex = index;

    focusItem(form.focusedItem, false);
    
    // A selected chat box that loses focus is deselected first, unless it is the only item.
    if (form.focusedItem.state == 5 && form.items.size() > 1
        && ((ChatBox) form.focusedItem).isSelected()) { 
      ((ChatBox) form.focusedItem).deselect(false);
    }
      
    focusItem((UiComponent) form.items.elementAt(form.selectedIndex), true);
    
    // Focusing a chat box refreshes the clear option and soft keys.
    if (form.focusedItem.state == 5) {
      updateSoftKeys();
    }
    
    // Scrolling follows the direction of the move: forward reveals the item's bottom, backward its
    // top.
    if (currentFocus < index) {
      scrollToBottom();
    } else if (currentFocus > index) {
      scrollToTop();
    }
  }

  /**
   * Adds or removes the clear option depending on the focused text field.
   */
  private void updateSoftKeys() {
    // Keeps a Clear entry among the soft keys while a text field holding text has focus, and takes
    // it out again afterwards; nothing happens with clearing disabled or while an alert, the
    // command menu or the editor is up.
    if (alertShown || !clearEnabled || commandMenuOpen || editingText) {
      return;
    }
    // The trigger is a focused state-8 or state-11 item with non-empty label text outside input
    // mode, or a non-empty input field in input mode.
    if ((!inputMode && (form.focusedItem.state == 8 || form.focusedItem.state == 11) || inputMode)
        && (!inputMode && form.focusedItem.getLabel().length() != 0
            || inputMode && inputField.getLabel().length() != 0)) {
      // The swap happens once: the current right label is saved and the form menu rebuilt so that
      // Clear takes the right soft key.
      if (!menuChanged && !rightLabel.equals(clearLabel)) {
        savedLabel = rightLabel;
        // With a submenu, the right entry is renamed to Clear, its old text is inserted first and
        // the Menu entry removed; showMenu then appends Menu again.
        if (hasSubMenu()) {
          form.menu.renameEntry(rightLabel, clearLabel);
          form.menu.insertEntry(rightLabel, 0);
          form.menu.removeEntry(menuLabel);
          showMenu(form.menu, form.listener);
        } else if (!leftLabel.equals(emptyString)) {
          lastRightLabel = leftLabel;
          if (form.menu == null) {
            form.menu = new ScrollMenu(null);
          } else {
            form.menu.clearEntries();
          }
          form.menu.addEntry(rightLabel);
          form.menu.addEntry(leftLabel);
          form.menu.addEntry(clearLabel);
          showMenu(form.menu, form.listener);
        } else {
          // With only a right label the menu becomes [Clear, right], so Clear takes the right soft
          // key and the old right label moves to the left.
          if (form.menu == null) {
            form.menu = new ScrollMenu(null);
          } else {
            form.menu.clearEntries();
          }
          form.menu.addEntry(clearLabel);
          form.menu.addEntry(rightLabel);
          showMenu(form.menu, form.listener);
        }
        menuChanged = true;
      }
      return;
    }

    // A Clear entry still in the menu forces the restore below even when menuChanged was reset
    // elsewhere.
    if (form.menu != null && form.menu.containsEntry(clearLabel)) {
      menuChanged = true;
    }
    if (menuChanged) {
      // restore the menu without the clear option
      if (hasSubMenu()) {
        // With a submenu, the saved label replaces Clear again and the Menu entry is dropped; if
        // two entries remain, they are rebuilt as [saved, lastRightLabel].
        if (form.menu.containsEntry(savedLabel)) {
          form.menu.removeEntry(savedLabel);
        }
        if (form.menu.containsEntry(clearLabel)) {
          form.menu.renameEntry(clearLabel, savedLabel);
        }
        form.menu.removeEntry(menuLabel);
        
        if (!form.menu.getLastEntryText().equals(menuLabel)
              && form.menu.getItems().size() == 2) {
          form.menu.clearEntries();
          form.menu.addEntry(savedLabel);
          form.menu.addEntry(lastRightLabel);
        }
        showMenu(form.menu, form.listener);
      } else {
        // Without a submenu the menu returns to [lastRightLabel, saved], or to [saved] alone when
        // there is no left label.
        if (!leftLabel.equals(FormCanvas.emptyString)) {
          if (form.menu == null) {
            form.menu = new ScrollMenu(null);
          } else {
            form.menu.clearEntries();
          }
          form.menu.addEntry(lastRightLabel);
          form.menu.addEntry(savedLabel);
          
          lastRightLabel = emptyString;
        } else {
          form.menu.clearEntries();
          form.menu.addEntry(savedLabel);
        }
        showMenu(form.menu, form.listener);
      }
      menuChanged = false;
    }
  }
  
  /**
   * A null name keeps the previous one; the key handlers read the name in lower case for
   * platform-specific key codes.
   */
  public static void setPlatformName(final String platform) {
    if (platform != null)
        platformName = platform;
  }
  
  /**
   * Marks a full redraw for the next paint, scrolls to the top and closes the status panel;
   * commands are rebuilt unless the form menu has more than two entries.
   */
  public final void requestRedraw() {
    needsRedraw = true;
    form.scroll = 0;
    dismissTextInput();
    repaint();
    
    if (!hasSubMenu()) {
      updateCommands();
    }
  }
  
  /**
   * Sets whether the canvas shows the wait message and ignores input.
   *
   * @param busy true while an operation is in progress
   */
  public final void setBusy(final boolean busy) {
    // serviceRepaints makes the wait message appear before this call returns; while busy is set,
    // key handlers and command handlers return at once.
    this.busy = busy;
    repaint();
    serviceRepaints();
  }

  public final byte getAlertType() {
      return alertType;
  }
  
  /**
   * Clears the soft key labels.
   */
  public final void clearSoftKeys() {
    // Resetting the previous labels as well as the current ones makes the next showMenu treat any
    // non-empty label as new and rebuild its command.
    try {
      removeCommand(cancelCommand);
      removeCommand(selectCommand);
      removeCommand(optionCommand);
      removeCommand(extraCommand);
      removeCommand(primaryAltCommand);
      removeCommand(secondaryAltCommand);
      
      rightLabel = emptyString;
      leftLabel = emptyString;
      
      previousRightLabel = emptyString;
      previousLeftLabel = emptyString;
    } catch (final Exception e) {
      //ignore
    }
  }
  
  public final void onPause() {
  }
  
  /**
   * Sends a key to the form.
   *
   * @param key the key code
   */
  public final void forwardKey(final int key) {
    // Exceptions from the form's key handler are printed and swallowed.
    try {
      if (form == null) {
          return;
      }
      
      form.onKeyPressed(key);
    } catch (final Exception e) {
        e.printStackTrace();
    }
  }
  
  /** This method is called when the screen size has changed. */
  protected final void sizeChanged(int w, int h) {
    // The bar height is subtracted as in updateSize, but menuBarHeight itself is not recomputed
    // for the new height.
    screenWidth = w;
    screenHeight = h - menuBarHeight;
    scrollOffset = 0;
    visibleBottom = screenHeight;
    
    // An open editor is cancelled because its position was computed for the old size.
    if (editingText && textEditor != null) {
      commandAction(cancelCommand, this);
    }
    
    // The form is detached and the field nulled before reattaching, since setForm returns at once
    // for the form already attached; this way setForm compares the form's size with the new screen
    // and lays it out again.
    final ItemContainer tempForm = form;
    releaseForm();
    form = null;
    setForm(tempForm);
    
    requestRedraw();
  }
  
  /**
   * Disables the buffered painting.
   *
   * @param b ignored
   */
  public final void invalidateBuffer(final boolean b) {
    // Nothing in this class sets the flag back to false, so buffered painting stays off for the
    // rest of the canvas's life.
    bufferInvalid = true;
  }
  
  /**
   * Paints a buffered version of the form to the supplied graphics object.
   *
   * @param g graphics object to use for rendering the form
   */
  private void paintBuffered(final Graphics g) {
    if (bufferInvalid) return;
    try {
      // The buffer is created lazily at the current screen size; paint drops it in the plain form
      // state, so a size change gets a fresh one.
      if (bufferImage == null) {
        bufferImage = Image.createImage(screenWidth, screenHeight);
      }
      
      // The form, alert and status panel are drawn off-screen and copied to the screen in one
      // drawImage.
      paintForm(bufferImage.getGraphics());
      if (alertShown) {
        paintAlert(bufferImage.getGraphics());
      }
      if (textInput != null)
          textInput.paint(bufferImage.getGraphics());
      
      g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      
      // The overlay image is loaded once and drawn over the copied form on every buffered paint.
      if (backgroundImage == null) {
        backgroundImage = ImageBank.loadImage(14);  
        if (backgroundImage.getHeight() < screenHeight && backgroundImage.getWidth() < screenWidth) {
          resizeImage(backgroundImage, screenWidth, screenHeight);
        }
      }
      g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
   
  /**
   * Attaches the given form to this canvas.
   */
  public final void setForm(final ItemContainer formItem) {
      // Attaching the form that is already attached does nothing.
      if (form == formItem)
          return;
      
      scrollOffset = 0;
      menuFocused = false;
      // The previous form is released before the switch.
      releaseForm();
      form = formItem;
      
      if (form == null)
          return;
      
      // A form laid out for another size is told the new size, and in tab mode its selected tab is
      // laid out again.
      if (form.width != screenWidth || form.height != screenHeight) {
          form.onSizeChanged(screenWidth, screenHeight);
          
          if (form.tabMode == 0) 
              selectTab(form.selectedTab);
      }
    
      // A form with items but no focused item gets its first item focused, unless it waits for the
      // relayout below.
      if (!form.needsRepaint && form.focusedItem == null && form.items != null
          && form.items.size() > 0)
        focusItem((UiComponent) form.items.elementAt(0), true);
      
      scrollOffset = 0;
     
      visibleBottom = screenHeight;
      
      if (form.title != null)
          contentTop = menuTop + menuBandImage.getHeight();
      else   
        contentTop = 0;

      // A form flagged needsRepaint is laid out once, and its selected item is refocused and
      // scrolled into view.
      if (form.needsRepaint) {
          form.needsRepaint = false;

          relayoutItems();
          focusItemIndex(form.selectedIndex);
      }  
      
      form.attached = true;
      
      // Forms whose lastEvent is 0 install their own menu and listener as soft keys.
      if (form.lastEvent == 0 && form.getMenu() != null && form.getListener() != null) {
          showMenu(form.getMenu(), form.getListener());
      }
      
      repaint();
  }
  
  /**
   * Marks the current form detached; a form in its default state also triggers
   * ItemContainer.refreshAll first.
   */
  private void releaseForm() {
      if (form != null) {
        if (form.lastEvent == form.defaultState)
          ItemContainer.refreshAll();

        form.attached = false;
      }
  }
  
  /**
   * Returns the form container for this canvas.
   *
   * @return the form container for this canvas
   */
  public final ItemContainer getForm() {
    return form;
  }
  
  /**
   * Sets the tab label mode of the form.
   *
   * @param align mode used for rendering the tab row
   * @return false if no form is attached
   */
  public final boolean setAlignment(final byte align) {
    if (form == null) {
      return false;
    }
    form.mode = align;
    return true;
  }

  /**
   * Appends the text to the status panel, creating the panel if needed.
   *
   * @param message String to be appended to the panel.
   */
  public final void appendText(final String message) {
    // Reuses the open panel or starts a new one.
    Ticker panel = textInput;
    
    if (panel == null) {
      panel = new Ticker();
    }
    String text = panel.getMessage();
    
    if (text == null) {
      text = message;
    } else {
      // A message already contained in the text, even as part of a longer one, is not added again;
      // otherwise it goes after a comma and a space. A then B gives "A, B", and adding A again
      // leaves it unchanged.
      if (text.indexOf(message) == -1) {
        final StringBuffer buff = new StringBuffer(text);
        text = buff.append(",").append(FormCanvas.spaceString).append(message).toString();
        buff.delete(0, buff.length());
      }     
    }
    
    panel.setMessage(text, (Image) null);
    final boolean firstOccurrence = (textInput == null);
    textInput = panel;
    
    // The tab row and title move down by the panel's height.
    menuTop = textInput.messageHeight;
    
    // Only the panel's first message shifts the layout: contentTop moves below the panel and
    // title, relayoutItems runs with textAppended false so items move down one text row, and later
    // relayouts keep their positions because textAppended is then true.
    if (firstOccurrence) {  
      if (form.title != null)
        contentTop = menuTop + fontHeight + 2; 
      else
        contentTop = menuTop;   
    
      textAppended = false;
      relayoutItems();
      textAppended = true;
      focusItemIndex(0);
      // Without a title, the scroll offset starts at the new content top.
      if (form.title == null)
        scrollOffset = contentTop;
    } 
    repaint();
  }

  /**
   * Closes the status panel.
   */
  public final void dismissTextInputIfOpen() {
    if (textInput == null)
        return;
    
    dismissTextInput();
  }

  public final void showOkAlert(final String text) {
    try {
      // A one-entry menu gives the alert a single primary command labelled OK; with no listener,
      // dismissing it only advances the queue.
      final ScrollMenu menu = new ScrollMenu(null);
      menu.addEntry(okLabel);
      showAlert(
          (byte) 0,
          text,
          menu,
          null,
          null,
          null,
          null);
    } catch (final Exception e) {
        e.printStackTrace();
    }
  }
  
  public final void setMenuFocused(final boolean focused) {
    menuFocused = focused;
  }
  
  public final boolean isMenuFocused() {
    return menuFocused;
  }
  
  /**
   * Calls updateLayout on the grid editor and its mirror field before dropping both, so the next
   * startTextInput builds fresh ones.
   */
  private void disposeEditors() {
      if (textEditor != null) {
        textEditor.updateLayout();
        textEditor = null;
      }
    
      if (editorField != null) {
          editorField.updateLayout();
          editorField = null;
      }
  }

  /**
   * Recomputes the positions of all items in the form.
   */
  public final void relayoutItems() {
    // Recomputes positions in list order, each from the previous item, with the same rules as
    // layoutItem plus tab and status panel cases; reverseScroll is cleared afterwards so an upward
    // shift applies once.
    if (form == null)
        return;
    
    if (form.items != null && !form.items.isEmpty()) {
      int itemCount = form.items.size();
      
      UiComponent item;
      
      for (int i = 0; i < itemCount; i++) 
      {
        item = (UiComponent) form.items.elementAt(i);
        
        if (item.state == 7) {
          layoutTab((TabPage) item);
        } else if (i > 0) {
          UiComponent prevItem = (UiComponent) form.items.elementAt(i - 1);
          
          // With a status panel, items move down one text row only during the pass appendText
          // makes before it sets textAppended.
          if (textInput != null) {
              if (!textAppended)
                  item.onPress(item.paddingX, item.paddingY + (fontHeight + 2));
              else
                  item.onPress(item.paddingX, item.paddingY);
          } else if (item.needsRepaint) {
              if (reverseScroll)
                item.onPress(item.paddingX, item.paddingY - (fontHeight + 2));
              else
                item.onPress(item.paddingX, item.paddingY);
          } else {
            item.onPress(itemSpacing, prevItem.lineSpacing + itemSpacing);
          }
        } else if (textInput != null) {
          // Under a status panel, a fresh first item starts one text row plus itemSpacing down
          // during that pass, and at itemSpacing afterwards.
          if (item.needsRepaint) {
              if (!textAppended)
                  item.onPress(item.paddingX, fontHeight + 2 + item.paddingY);
              else
                  item.onPress(item.paddingX, item.paddingY);
          } else {
              if (!textAppended)
                  item.onPress(itemSpacing, fontHeight + 2 + itemSpacing);
              else
                  item.onPress(itemSpacing, itemSpacing);
          }
        } else if (form.title != null) {
          if (item.needsRepaint) {
            if (reverseScroll)
              item.onPress(item.paddingX, item.paddingY - (fontHeight + 2));
            else
              item.onPress(item.paddingX, item.paddingY);
          } else {
            item.onPress(itemSpacing, contentTop + itemSpacing);
          }   
        } else if (form.tabMode == 0) {
          if (item.needsRepaint) {
            if (reverseScroll)
              item.onPress(item.paddingX, item.paddingY - (fontHeight + 2));
            else
              item.onPress(item.paddingX, item.paddingY);
          } else {
            // In tab mode a fresh first item starts itemSpacing below the tab page content, offset
            // by menuTop.
            item.onPress(itemSpacing, 
                    ((TabPage) form.tabPages.elementAt(form.selectedTab)).getContentHeight() 
                    + itemSpacing + menuTop);
          }
        } else {
          if (item.needsRepaint) {
            if (reverseScroll)
              item.onPress(item.paddingX, item.paddingY - (fontHeight + 2));
            else
              item.onPress(item.paddingX, item.paddingY);
          } else {
            // A plain form without a title places a fresh first item at x 5, y 5.
            item.onPress(5, 5);
          }
        }
      }
      
      if (reverseScroll) {
        reverseScroll = false;
      }
    }
    
    repaint();
  }

  /**
   * Drops the canvas's alert listener; the return value is null in every case.
   */
  static MessageHandler clearAlertListener(final FormCanvas canvas) {
    canvas.alertListener = null;
    return null;
  }
}
