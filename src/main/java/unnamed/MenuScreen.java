/*
 * Runs the license and activation flow as one screen with five modes: home, code entry, device-key
 * display, registration and upgrade. The active mode is the `screen` field, compared against the
 * controller's HOME, CODE, ERROR, REGISTRATION and UPGRADE values. Each mode keeps its own result
 * code and text, which `onResult` stores. `renderScreen` draws the mode into a full-screen
 * off-screen image, wraps it in a `LabelItem`, and then calls `buildMenu` to pick the soft-key
 * entries from the mode and its code. `onMessage` handles menu selections: it switches modes,
 * checks input or calls the controller. `onKeyPressed` scrolls by ten pixels, using `drawY` and
 * `textBottom` from the last render to decide whether scrolling down is allowed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.raltelin.LicenseController;
import com.raltelin.UiController;

public final class MenuScreen extends ItemContainer implements MessageHandler {
  /**
   * Starting y for the CODE and ERROR layouts, before the title band height is added.
   */
  private static final int TOP_PADDING = 2;

  /**
   * Result code for the ERROR mode. -2 means no result, and then no message box is drawn over the
   * device-key view.
   */
  private int thirdChoice;
  /**
   * White for result codes up to 2 and red for codes from 3. Some selections override it, and the
   * home and registration messages are drawn in it.
   */
  private int textColor;
  /**
   * Running y cursor shared by every render branch. Its last value outlives the render, and
   * `onKeyPressed` reads it to decide whether the ERROR, UPGRADE and REGISTRATION modes may scroll
   * further down.
   */
  private int drawY;

  private LicenseController controller;

  /**
   * Result code for HOME. -2 means none, -1 clears the soft keys, and 0 to 2 give Later/Exit when
   * there are no contacts. 3 and above give the key, Exit and Upgrade entries.
   */
  private int choiceCode;

  /**
   * Result code for CODE. From 3 the Submit entry becomes Upgrade, and -1 draws `codeText` under
   * the input.
   */
  private int formChoice;

  /**
   * The mode currently shown. Changing it alone has no visible effect until `renderScreen` runs.
   */
  private int screen;

  /**
   * Result code for UPGRADE. Values 1 and 2 add the red warning and reduce the menu to Continue
   * and Exit.
   */
  private int fifthChoice;

  /**
   * Body text of the home mode. Registration codes 0 and 3 or more, and the Device Key command,
   * copy text into it.
   */
  private String message;
  private String codeText;
  private String listText;

  /**
   * Created once by `initFields`, so typed text survives re-renders.
   */
  private TextField codeInput;
  /**
   * Set by `markConfirmed` and toggled by the Later command. It decides whether Upgrade starts an
   * upgrade or only checks the trial.
   */
  private boolean confirmed;
  /**
   * Y just past the home message, as returned by `drawTextLines`. Both the separator position and
   * the home scroll-down check use it.
   */
  private int textBottom;
  /**
   * Vertical shift of the scrollable content. Starting at 0 and changed only in steps of 10, it
   * stays a non-positive multiple of 10. Up stops at 0.
   */
  private int scrollOffset;
  private int marginOffset;
  private String infoText;
  /**
   * True when CODE or HOME was entered from REGISTRATION. Back then returns to registration, and
   * the home menu shrinks to Back alone.
   */
  private boolean retryPending;
  /**
   * Step between wrapped lines in `drawTextLines`: the small bold font height plus 2, whatever
   * font the lines use.
   */
  private int lineHeight;
  private TextField bodyField;
  private String bodyText;
  private int fourthChoice;
  /**
   * Static so the static `drawBorder` can read the width. The constructor and `renderHome` copy
   * both sizes from `FormCanvas`.
   */
  private static int screenHeight;
  private static int screenWidth;

  /**
   * All result codes start at -2, meaning no result yet. The zeroing of the screen sizes is
   * overwritten a few lines later by the `FormCanvas` values.
   */
  public MenuScreen(LicenseController controller) {
    this.choiceCode = -2;
    this.formChoice = -2;
    this.thirdChoice = -2;
    this.fourthChoice = -2;
    this.drawY = 2;
    this.screen = 0;
    this.screenHeight = 0;
    this.screenWidth = 0;

    this.textBottom = 0;
    this.marginOffset = 0;
    this.controller = controller;
    MenuScreen.screenWidth = FormCanvas.screenWidth;
    MenuScreen.screenHeight = FormCanvas.screenHeight;
    // With a 14-pixel small bold font, for example, each wrapped line advances 16 pixels.
    this.lineHeight = UiConstants.smallBoldFont.getHeight() + 2;
    // The menu must exist before `renderHome`, because every render ends by calling `buildMenu`.
    menu = new ScrollMenu(null);
    renderHome();
    renderScreen();
    buildMenu();
  }

  /**
   * Rebuilds the soft-key entries from scratch for the current mode and that mode's result code.
   * Each branch calls `attach` after adding its entries.
   */
  private void buildMenu() {
    if (menu != null) {
      menu.clearEntries();
    }

    if (this.screen == this.controller.HOME) {
      // The number of contacts chooses between the two home layouts.
      int avail = UiController.instance.getContacts().size();
      if (avail > 0) {
        if ((controller.isActivated()) || (controller.isExpired())) {
          menu.addEntry(Strings.labelActivate);
          menu.addEntry(Strings.labelBack);
          attach(menu, this);
        } else {
          menu.addEntry(Strings.labelEnterKey);
          menu.addEntry(Strings.labelBack);
          attach(menu, this);
        }
      } else {
        // Coming from registration, the home mode offers only Back, which `onMessage` maps back to
        // the registration mode.
        if (retryPending) {
          menu.clearEntries();
          menu.addEntry(Strings.labelBack);
          attach(menu, this);
          return;
        }

        // For codes -2 and -1 with no contacts, neither block matches, so the home menu stays
        // empty.
        if ((choiceCode >= 0) &&
                (choiceCode <= 2)) {
          menu.clearEntries();
          menu.addEntry(Strings.labelLater);
          menu.addEntry(Strings.labelExit);

          attach(menu, this);
        }
        if (choiceCode >= 3) {
          if (menu != null) {
            menu.clearEntries();
          }
          // Enter Key appears only when a device key exists and the controller reports neither
          // activated nor expired. Otherwise Activate is offered.
          if (LicenseController.hasDeviceKey() && !((controller.isActivated()) || (controller.isExpired()))) {
            menu.addEntry(Strings.labelEnterKey);
          } else {
            menu.addEntry(Strings.labelActivate);
          }
          menu.addEntry(Strings.labelExit);
          menu.addEntry(Strings.labelUpgrade);
          attach(menu, this);
        }
      }
      // Resets the cursor to the height of the top scroll icon.
      drawY = ItemContainer.iconSixth.getHeight();
    } else if (screen == controller.CODE) {
      menu.addEntry(Strings.labelClear);
      menu.addEntry(Strings.labelBack);
      // A CODE result of 3 or more replaces Submit with Upgrade. `onMessage` treats both commands
      // alike.
      if (formChoice >= 3) {
        menu.addEntry(Strings.labelUpgrade);
      } else {
        menu.addEntry(Strings.labelSubmit);
      }
      attach(menu, this);
    } else if (screen == controller.ERROR) {
      menu.addEntry(Strings.labelLater);
      menu.addEntry(Strings.labelBack);
      attach(menu, this);
    } else if (screen == controller.REGISTRATION) {
      menu.addEntry(Strings.labelActivate);
      // An empty or null `customerId` gives Clear and Save. A stored id gives Remove instead of
      // Save.
      if ((controller.customerId == null) || (controller.customerId.length() == 0)) {
        menu.addEntry(Strings.labelClear);
      }
      menu.addEntry(Strings.labelDeviceKey);
      menu.addEntry(Strings.labelExit);
      if ((controller.customerId != null) && (controller.customerId.length() != 0)) {
        menu.addEntry(Strings.labelRemove);
      } else {
        menu.addEntry(Strings.labelSave);
      }
      attach(menu, this);
    } else if (screen == controller.UPGRADE) {
      // Codes 1 and 2 leave only Continue and Exit, matching the warning drawn by the upgrade
      // render.
      if ((fifthChoice == 1) || (fifthChoice == 2)) {
        menu.addEntry(Strings.labelContinue);
        menu.addEntry(Strings.labelExit);
        attach(menu, this);
      } else {
        menu.addEntry(Strings.labelDismiss);
        menu.addEntry(Strings.labelCancelUpgrade);
        menu.addEntry(Strings.labelContinue);
        attach(menu, this);
      }
    }
    // Runs after the entries are added. For whichever mode has code -1, the canvas soft keys are
    // cleared.
    if (((screen == controller.HOME) && (choiceCode == -1)) ||
            ((screen == controller.CODE) && (formChoice == -1)) ||
            ((screen == controller.ERROR) && (thirdChoice == -1)) ||
          ((screen == controller.UPGRADE) && (this.fifthChoice == -1)) ||
            ((screen == controller.REGISTRATION) && (this.fourthChoice == -1))) {
      UiController.mainCanvas.clearSoftKeys();
    }
  }

  /**
   * Creates a mode's input field only the first time. For REGISTRATION it also copies a non-empty
   * `customerId` into the field on every call, replacing any typed text.
   */
  private void initFields() {
    if (screen == controller.CODE) {
      if (codeInput == null) {
        codeInput = new TextField(null, (byte) 1);
        codeInput.setWidth(FormCanvas.screenWidth - 10);
        codeInput.setLabel(Strings.labelEnterCode);
      }
    } else if (screen == controller.REGISTRATION) {
      if (bodyField == null) {
        bodyField = new TextField(Strings.labelEnterId, (byte) 1);
        bodyField.setWidth(FormCanvas.screenWidth - 20);
      }
      if (controller.customerId != null && controller.customerId.length() != 0) {
        bodyField.setText(controller.customerId);
      }
    }
  }

  /**
   * Entry point for results: it switches to the given mode, picks the text color, stores the code
   * and text in that mode's fields, and redraws. For code -1 the explicit menu rebuild is skipped,
   * but the render branches still call `buildMenu` themselves.
   */
  public final void onResult(int resultType, int screen, String result) {
    this.screen = screen;
    if (resultType <= 2) {
      textColor = 0xffffff;
    } else {
      textColor = 0xff0000;
    }

    if (this.screen == this.controller.HOME) {
      choiceCode = resultType;
      message = result;
    } else if (this.screen == this.controller.CODE) {
      formChoice = resultType;
      codeText = result;
      // Codes of 3 and above on the code screen also show the text through `showInfo`.
      if (resultType >= 3) {
        UiController.instance.showInfo(codeText);
      }
    } else if (this.screen == this.controller.ERROR) {
      thirdChoice = resultType;
      listText = result;
    } else if (this.screen == this.controller.REGISTRATION) {
      // The field must exist before `renderScreen` reads `bodyField.paddingY`.
      initFields();
      fourthChoice = resultType;
      // Codes 0 and 3 or more also become the home message and code, so a later switch to HOME
      // shows the same outcome.
      if ((resultType == 0) || (resultType >= 3)) {
        message = result;
        choiceCode = fourthChoice;
      } else if (resultType == 1) {
        // Code 1 is drawn red even though codes up to 2 are otherwise white.
        textColor = 0xff0000;
      }
      bodyText = result;
    } else if (this.screen == this.controller.UPGRADE) {
      fifthChoice = resultType;
      infoText = result;
    }

    if (resultType != -1) {
      buildMenu();
    }
    renderScreen();
  }

  /**
   * The argument is not read. Confirmed always becomes true.
   */
  public final void markConfirmed(boolean param) {
    confirmed = true;
  }

  /**
   * The argument is not read. The retry flag is always cleared.
   */
  public final void clearRetry(boolean param) {
    retryPending = false;
  }

  /**
   * Dispatches on the mode. Each branch clears the items, paints a black full-screen image, adds
   * it as a `LabelItem`, requests a repaint and rebuilds the menu. Exceptions end the render
   * silently, except in the registration and home paths, which print a stack trace.
   */
  public final void renderScreen() {
    if (screen == controller.HOME) {
      renderHome();
    } else if (screen == controller.CODE) {
      try {
        clearItems();
        Image img = Image.createImage(screenWidth, screenHeight);
        // In this branch the local `Graphics` named `screen` hides the mode field.
        Graphics screen = img.getGraphics();

        int width = screenWidth - 20;

        drawY = TOP_PADDING;
        drawY += UiConstants.smallBoldFont.getHeight() + 2;

        screen.setColor(0, 0, 0);
        screen.fillRect(0, 0, screenWidth, screenHeight);

        screen.setColor(0xffffff);
        // The device id header and value are drawn only when a non-empty device key exists. Either
        // way, the input field is placed at the same computed offset.
        if (LicenseController.getDeviceKey() != null && LicenseController.getDeviceKey().length() != 0) {
          screen.drawString(Strings.labelDeviceId, screenWidth >> 1, drawY,
                            Graphics.TOP | Graphics.HCENTER);
          screen.setFont(UiConstants.smallFont);
          drawY += UiConstants.smallFont.getHeight();

          screen.drawString(LicenseController.getDeviceKey(), screenWidth >> 1,
                            drawY, Graphics.TOP | Graphics.HCENTER);
        }
        screen.setFont(UiConstants.smallFont);
        drawY += UiConstants.smallBoldFont.getHeight() + 8;
        // The input field's y, captured before the half-line gap below is added.
        int topY = drawY;
        screen.setFont(UiConstants.smallBoldFont);
        screen.setFont(UiConstants.smallFont);

        drawY += UiConstants.smallFont.getHeight() >> 1;

        if (formChoice == -1) {
          screen.setColor(0xffffff);
          // Moves the cursor halfway toward the bottom plus 4. With a height of 320 and `drawY` at
          // 60, this gives 60 + 130 + 4 = 194. The text is bottom-aligned on that line.
          drawY += (screenHeight - drawY) / 2 + 4;
          Vector vector = UiComponent.wrapText(codeText, width, 0,
                                           UiConstants.smallFont);
          drawTextLines(screen, vector, 0, screenWidth >> 1, drawY,
                        UiConstants.smallFont, 0xffffff,
                        Graphics.BOTTOM | Graphics.HCENTER);
        }
        setTitle(Strings.labelTitle);
        LabelItem imageItem = new LabelItem(img, UiController.mainCanvas);
        addItem(imageItem);
        imageItem.onPress(0, 0);
        addItem(codeInput);
        // `onPress` receives the input's x and y and is called after the image item, so the field
        // sits on top of the drawn header.
        codeInput.onPress(5, topY);

        requestRepaint();
        buildMenu();
      } catch (Exception e) { /* ignore */ }
    } else if (screen == controller.ERROR) {
      try {
        clearItems();
        int i;
        int j;
        Image img = Image.createImage(screenWidth, screenHeight);
        Graphics screenImg = img.getGraphics();

        screenImg.setColor(0x000000);
        screenImg.fillRect(0, 0, FormCanvas.screenWidth, FormCanvas.screenHeight);

        drawY = TOP_PADDING;
        drawY += UiConstants.smallBoldFont.getHeight() + 2;
        // Both branches give the same y when the offset is 0. The offset shifts all body text up
        // as the user scrolls down.
        if (scrollOffset == 0) {
          drawY += ItemContainer.iconSixth.getHeight();
        } else {
          drawY = drawY + ItemContainer.iconSixth.getHeight() + scrollOffset;
        }
        screenImg.setColor(0xffffff);
        screenImg.setFont(UiConstants.smallFont);
        drawY = drawY + 4;
        Vector vector = UiComponent.wrapText(Strings.labelLicenseTitle,
                                         screenWidth - 14, 0,
                                         UiConstants.smallFont);
        // `drawTextLines` returns the y below the last line, so the device key follows directly.
        drawY = drawTextLines(screenImg, vector, 0, 10, drawY,
                              UiConstants.smallFont, 0xffffff,
                              Graphics.TOP | Graphics.LEFT);
        screenImg.setFont(UiConstants.smallBoldFont);
        vector = UiComponent.wrapText(LicenseController.getDeviceKey(),
                                  screenWidth - 10, 5, UiConstants.smallFont);

        drawY = drawTextLines(screenImg, vector, 0, screenWidth >> 1, drawY,
                              UiConstants.smallBoldFont, 0xffffff,
                              Graphics.TOP | Graphics.HCENTER);
        // Blanks a strip at y 20, one up-icon tall, so scrolled text does not show behind the up
        // icon.
        screenImg.setColor(0x000000);
        screenImg.fillRect(8, 20, screenWidth - 16,
                           ItemContainer.iconSixth.getHeight());
        // The down icon appears once the text has reached the bottom margin. `onKeyPressed` reuses
        // `drawY` for the same decision.
        if (drawY >= screenHeight - 4 - ItemContainer.iconFifth.getHeight()) {
          screenImg.drawImage(ItemContainer.iconFifth, screenWidth >> 1,
                              (screenHeight >> 1) + 32 +
                              ItemContainer.iconFifth.getHeight(),
                              Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollOffset < 0) {
          screenImg.drawImage(ItemContainer.iconSixth, screenWidth >> 1, 20,
                              Graphics.TOP | Graphics.HCENTER);
        }
        screenImg.setColor(0x000000);
        // Any code other than -2 draws a white message box centered around mid-height. Its height
        // is 20 per wrapped line plus 4, so 3 lines give 64. Codes from 1 use red text and lower
        // codes use black.
        if (thirdChoice != -2) {
          screenImg.setColor(0xff, 0xff, 0xff);
          vector = UiComponent.wrapText(listText, screenWidth - 30, 0, UiConstants.smallBoldFont);
          i = vector.size() * 20 + 4;
          screenImg.fillRect(10, (screenHeight >> 1) - 10, screenWidth - 20, i);
          screenImg.setColor(UiComponent.colorX);
          screenImg.drawRect(10, (screenHeight >> 1) - 10, screenWidth - 20, i);
          j = 0;
          if (thirdChoice >= 1) {
            j = 0xff0000;
          }
          drawTextLines(screenImg, vector, 0, screenWidth >> 1,
                        (screenHeight >> 1) - 5, UiConstants.smallBoldFont, j,
                        Graphics.TOP | Graphics.HCENTER);
        }

        setTitle(Strings.labelMessageTitle);
        LabelItem imageItem = new LabelItem(img, UiController.mainCanvas);
        addItem(imageItem);
        imageItem.onPress(0, 0);
        requestRepaint();
        buildMenu();
      } catch (Exception e) { /* ignore */ }
    } else if (screen == controller.REGISTRATION) {
      try {
        clearItems();
        int j;

        Image img = Image.createImage(screenWidth, screenHeight);
        Graphics screenImg = img.getGraphics();
        screenImg.setColor(0x000000);
        screenImg.fillRect(0, 0, FormCanvas.screenWidth, FormCanvas.screenHeight);
        // Height of the title band. The message box and the up icon are placed relative to it.
        j = UiConstants.smallBoldFont.getHeight() + 2;

        // Only the message box moves with the scroll. The translation is undone before the icons
        // are drawn, so they stay fixed.
        screenImg.translate(0, scrollOffset);

        screenImg.setColor(0x000000);
        // With no `bodyText`, only the id field is shown and no scroll icons are drawn.
        if (bodyText != null) {
          Vector vector = UiComponent.wrapText(bodyText, screenWidth - 30, 0,
                                           UiConstants.smallFont);
          // Box height is the line count times the small bold height plus 4. Two lines with a
          // 14-pixel font give 36.
          drawY = (vector.size()) * (UiConstants.smallBoldFont.getHeight() + 4);
          // bodyField.paddingY is the position set at the end of the previous render, because onPress
          // runs after this box is drawn. Moving onPress earlier would change where the box
          // lands.
          int height = j + bodyField.paddingY + 5 + 25;
          screenImg.fillRect(10, height, screenWidth - 20, drawY);
          screenImg.setColor(UiComponent.colorX);
          screenImg.drawRect(10, height, screenWidth - 20, drawY);
          drawY = drawTextLines(screenImg, vector, 0, screenWidth >> 1,
                                height + 5, UiConstants.smallFont, textColor,
                                Graphics.TOP | Graphics.HCENTER);
          screenImg.translate(0, -scrollOffset);
          // Past this point, when the content extends into the bottom band, that band is blanked
          // and the down icon is drawn there.
          if (height + drawY + scrollOffset > FormCanvas.screenHeight -
              ItemContainer.iconFifth.getHeight() - 2) {
            screenImg.setColor(0x000000);
            screenImg.fillRect(0,
                               screenHeight - 2 -
                               ItemContainer.iconFifth.getHeight(), screenWidth,
                               ItemContainer.iconFifth.getHeight() + 2);
            screenImg.drawImage(ItemContainer.iconFifth, screenWidth >> 1,
                                screenHeight - 1,
                                Graphics.BOTTOM | Graphics.HCENTER);
          }

          // The up icon, just below the title band, appears only once the content has been
          // scrolled down.
          if (scrollOffset < 0) {
            screenImg.setColor(0x000000);
            screenImg.fillRect(0, j, screenWidth, ItemContainer.iconSixth.getHeight() + 2);
            screenImg.drawImage(ItemContainer.iconSixth, screenWidth >> 1, j +
                                1, Graphics.TOP | Graphics.HCENTER);
          }
        }
        setTitle(Strings.labelPrompt);
        // Places the id field under the title, shifted by the scroll offset. This call is what
        // sets the `paddingY` the next render uses.
        bodyField.onPress(10, UiConstants.smallBoldFont.getHeight() + 10 + scrollOffset);
        LabelItem imageItem = new LabelItem(img, UiController.mainCanvas);
        addItem(imageItem);
        imageItem.onPress(0, 0);
        addItem(bodyField);
        requestRepaint();
        buildMenu();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (screen == controller.UPGRADE) {
      try {
        clearItems();
        String version;
        Image img = Image.createImage(screenWidth, screenHeight);
        Graphics screenImg = img.getGraphics();
        String text;
        Vector vect;

        drawY = 0;

        // Side margin of one fifteenth of the width. At 240 pixels that gives 16, so the border
        // width is 240 - 32 = 208.
        int padding = FormCanvas.screenWidth / 15;
        int height = UiConstants.smallBoldFont.getHeight() + 5;
        int width = FormCanvas.screenWidth - (FormCanvas.screenWidth / 15 << 1);

        screenImg.setColor(0x000000);
        screenImg.fillRect(0, 0, FormCanvas.screenWidth, FormCanvas.screenHeight);

        if (scrollOffset == 0) {
          drawY = height + 1 + ItemContainer.iconSixth.getHeight();
        } else {
          drawY = height + 1 + ItemContainer.iconSixth.getHeight() + scrollOffset;
        }

        // Clips off the title band so scrolled text cannot draw over it.
        screenImg.setClip(0, height, FormCanvas.screenWidth, FormCanvas.screenHeight - 4);
        // keep this for the border
        int y = drawY;
        screenImg.setColor(0xffffff);
        screenImg.setFont(UiConstants.smallFont);
        text = infoText;
        vect = UiComponent.wrapText(text, FormCanvas.screenWidth - 2 * (padding + 2), padding, UiConstants.smallFont);
        // The first pass only finds where the text ends. The border height is taken from it, and
        // the text is drawn again at the same y after the border so it sits on top.
        drawY = drawTextLines(screenImg, vect, 0, FormCanvas.screenWidth >> 1, drawY + 5, UiConstants.smallFont, 0xffffff, Graphics.TOP | Graphics.HCENTER);
        int borderHeight = drawY + 5 + 1 - y;

        screenImg.setColor(0x0000FF);

        screenImg.drawRect(padding, y, width, borderHeight);
        y += 5;

        drawTextLines(screenImg, vect, 0, FormCanvas.screenWidth >> 1, y, UiConstants.smallFont, 0xffffff, Graphics.TOP | Graphics.HCENTER);

        screenImg.setColor(0xffffff);
        // Adds a gap of one `fontHeight` before the level and version rows.
        drawY += UiConstants.fontHeight;
        screenImg.setFont(UiConstants.smallBoldFont);
        screenImg.drawString(Strings.labelLevel, padding, drawY, Graphics.TOP | Graphics.LEFT);

        screenImg.setFont(UiConstants.smallFont);
        // The level value is shown as a number followed by " bytes".
        text = controller.getUpgradeLevel() + " bytes";
        screenImg.setColor(0xffffff);
        vect = UiComponent.wrapText(text, FormCanvas.screenWidth - (padding * 2 + 2 + UiConstants.smallFont.stringWidth(Strings.labelLevel)), 0, UiConstants.smallFont);
        drawY = drawTextLines(screenImg, vect, 0, padding + UiConstants.smallFont.stringWidth(Strings.labelLevel), drawY, UiConstants.smallFont, 0xffffff, Graphics.TOP | Graphics.LEFT);

        screenImg.setFont(UiConstants.smallBoldFont);
        screenImg.drawString(Strings.labelVersion, padding, drawY, Graphics.TOP | Graphics.LEFT);

        screenImg.setFont(UiConstants.smallFont);

        version = controller.getUpgradeVersion();
        vect = UiComponent.wrapText(version, FormCanvas.screenWidth - (padding * 2 + 2 + UiConstants.smallFont.stringWidth(Strings.labelVersion)), 0, UiConstants.smallFont);

        drawY = drawTextLines(screenImg, vect, 0, padding + UiConstants.smallFont.stringWidth(Strings.labelVersion), drawY, UiConstants.smallFont, UiComponent.colorX, Graphics.TOP | Graphics.LEFT);

        // Codes 1 and 2 add the red warning under the version row.
        if (fifthChoice == 1 || fifthChoice == 2) {
          screenImg.setColor(0xff0000);
          text = Strings.labelWarning;
          vect = UiComponent.wrapText(text, FormCanvas.screenWidth - padding, 0, UiConstants.smallFont);
          drawY = drawTextLines(screenImg, vect, 0, FormCanvas.screenWidth >> 1, drawY, UiConstants.smallFont, 0xff0000, Graphics.TOP | Graphics.HCENTER);
        }
        // Restores the full clip so the bands and icons below can cover the title and bottom
        // areas.
        screenImg.setClip(0, 0, FormCanvas.screenWidth, FormCanvas.screenHeight);
        screenImg.setColor(0x000000);
        screenImg.fillRect(0, FormCanvas.screenHeight - 6 - ItemContainer.iconFifth.getHeight(), FormCanvas.screenWidth, ItemContainer.iconFifth.getHeight() + 6);
        screenImg.setColor(0x000000);
        height = UiConstants.smallBoldFont.getHeight() + 5;
        screenImg.fillRect(padding, height - 5, FormCanvas.screenWidth, ItemContainer.iconSixth.getHeight());
        // Shows the down icon when the next line would reach the bottom band. `onKeyPressed` uses
        // a slightly different margin on the same `drawY`.
        if (drawY + UiConstants.smallFont.getHeight() >= FormCanvas.screenHeight - 2 - ItemContainer.iconFifth.getHeight()) {
          screenImg.drawImage(ItemContainer.iconFifth, FormCanvas.screenWidth >> 1, FormCanvas.screenHeight - 2 - ItemContainer.iconFifth.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollOffset < 0) {
          screenImg.drawImage(ItemContainer.iconSixth, FormCanvas.screenWidth >> 1, height - 4, Graphics.TOP | Graphics.HCENTER);
        }

        LabelItem imageItem = new LabelItem(img, UiController.mainCanvas);
        setTitle(Strings.labelContinue);
        addItem(imageItem);
        imageItem.onPress(0, 0);
        requestRepaint();
        buildMenu();
      } catch (Exception e) {
        return;
      }
    }
  }

  /**
   * Draws the home mode: logo, two text lines, then either the device key block with warn and
   * expiry dates, or just the message. The message is boxed by `drawBorder`, with scroll icons
   * when needed. Unlike the other modes, it refreshes the static screen size first and flushes
   * repaints right away.
   */
  private void renderHome() {
    int padding;

    try {
      screenWidth = FormCanvas.screenWidth;
      screenHeight = FormCanvas.screenHeight;

      clearItems();
      // Closes any open text input before the home image replaces the current items.
      UiController.mainCanvas.dismissTextInputIfOpen();
      // Used as the wrap width of the message, not as a margin.
      padding = screenWidth - 20;

      if (scrollOffset == 0) {
        drawY = ItemContainer.iconSixth.getHeight();
      } else {
        drawY = ItemContainer.iconSixth.getHeight() + scrollOffset;
      }

      Image img = Image.createImage(screenWidth, screenHeight);
      Graphics screen = img.getGraphics();

      screen.setColor(0, 0, 0);
      screen.fillRect(0, 0, screenWidth, screenHeight);
      screen.drawImage(Icons.logoImage, screenWidth >> 1, drawY,
                       Graphics.TOP | Graphics.HCENTER);

      screen.setColor(0xffffff);
      screen.setFont(UiConstants.smallFont);
      drawY += Icons.logoImage.getHeight() + 2 + 2;

      screen.drawString(ChatConfig.mediaUrl, screenWidth >> 1, drawY,
                        Graphics.TOP | Graphics.HCENTER);
      drawY += UiConstants.smallFont.getHeight();
      screen.drawString("www.getjar.com", screenWidth >> 1, drawY,
                          Graphics.TOP | Graphics.HCENTER);

      // The device key block is drawn only when a device key exists. Without it, only the logo
      // lines and the bottom-aligned message are shown.
      if (LicenseController.hasDeviceKey()) {
        // When the controller reports activated, the `labelExpired` text is drawn in red above the
        // key.
        if (controller.isActivated()) {
          drawY += UiConstants.smallFont.getHeight() + (UiConstants.smallFont.getHeight() >> 1);
          screen.setFont(UiConstants.smallBoldFont);
          screen.setColor(0xff, 0, 0);
          Vector vector = UiComponent.wrapText(Strings.labelExpired,
                                           screenWidth - 6, 0,
                                           UiConstants.smallBoldFont);
          drawY = drawTextLines(screen, vector, 0, screenWidth >> 1, drawY,
                                UiConstants.smallBoldFont, 0xff0000,
                                Graphics.TOP | Graphics.HCENTER);
          // Pulls the cursor back up by the small font height minus 5, so the key line follows the
          // red text closely.
          drawY -= UiConstants.smallFont.getHeight() - 5;
        } else {
          drawY += 5;
        }
        screen.setFont(UiConstants.smallFont);
        drawY += UiConstants.smallFont.getHeight();

        StringBuffer buf = new StringBuffer();
        // Builds the key line in the form label, colon, space, key.
        buf.append(Strings.labelDeviceKey).append(":").append(" ").append(
                LicenseController.getDeviceKey());
        Vector vector = UiComponent.wrapText(buf.toString(), screenWidth - 6, 0,
                                         UiConstants.smallBoldFont);
        buf.delete(0, buf.length());
        drawY = drawTextLines(screen, vector, 0, screenWidth >> 1, drawY,
                              UiConstants.smallBoldFont, 0xffffff,
                              Graphics.TOP | Graphics.HCENTER);
        vector = UiComponent.wrapText(Strings.labelWarnDate + controller.getWarnDate(), screenWidth - 6, 0, UiConstants.smallFont);
        drawY = drawTextLines(screen, vector, 0, screenWidth >> 1, drawY,
                        UiConstants.smallFont, 0xffffff,
                        Graphics.TOP | Graphics.HCENTER);
        screen.drawString(Strings.labelExpiryDate + controller.getExpiryDate(),
                          screenWidth >> 1, drawY, Graphics.TOP | Graphics.HCENTER);

        // The border starts from this y. `drawBorder` adds the large bold font height to it.
        int borderY = drawY;
        drawY += UiConstants.smallFont.getHeight() << 1;

        vector = UiComponent.wrapText(message, padding, 0, UiConstants.smallFont);
        // The first draw yields `textBottom` for the border. The second draw repaints the text
        // over the blue rectangle.
        textBottom = drawTextLines(screen, vector, 0, screenWidth >> 1,
                                   drawY, UiConstants.smallFont, textColor,
                                   Graphics.TOP | Graphics.HCENTER);
        drawBorder(screen, borderY, textBottom + 6);
        drawTextLines(screen, vector, 0, screenWidth >> 1, drawY,
                      UiConstants.smallFont, textColor,
                      Graphics.TOP | Graphics.HCENTER);
      } else {
        int borderY = drawY;
        // Without a device key the message is bottom-aligned, two small lines plus 12 below the
        // border start. So the border is closed 6 pixels above `textBottom` instead of 6 below.
        drawY += (UiConstants.smallFont.getHeight() << 1) + 12;
        Vector vector = UiComponent.wrapText(message, padding, 0,
                                         UiConstants.smallFont);
        textBottom = drawTextLines(screen, vector, 0, screenWidth >> 1,
                                   drawY, UiConstants.smallFont, textColor,
                                   Graphics.BOTTOM | Graphics.HCENTER);
        drawBorder(screen, borderY, textBottom - 6);
        drawTextLines(screen, vector, 0, screenWidth >> 1, drawY,
                      UiConstants.smallFont, textColor,
                      Graphics.BOTTOM | Graphics.HCENTER);
      }

      screen.drawImage(Icons.separatorImage, screenWidth >> 1,
                       textBottom + 5, Graphics.TOP | Graphics.HCENTER);
      // The bottom band is blanked and the down icon is drawn when the content, icon and one
      // default line exceed the screen height. The scroll-down check in `onKeyPressed` uses a
      // wider margin of 50.
      if (textBottom + ItemContainer.iconFifth.getHeight() +
          (UiConstants.defaultFont.getHeight() + 2) > screenHeight) {
        screen.setColor(0, 0, 0);
        screen.fillRect(0,
                        screenHeight - 2 -
                        ItemContainer.iconFifth.getHeight(), screenWidth,
                        ItemContainer.iconFifth.getHeight() + 2);
        screen.drawImage(ItemContainer.iconFifth, screenWidth >> 1,
                         screenHeight - 1,
                         Graphics.BOTTOM | Graphics.HCENTER);
      }
      if (scrollOffset < 0) {
        screen.setColor(0, 0, 0);
        screen.fillRect(0, 0, screenWidth, ItemContainer.iconSixth.getHeight() + 2);
        screen.drawImage(ItemContainer.iconSixth, screenWidth >> 1, 1,
                Graphics.TOP | Graphics.HCENTER);
      }
      LabelItem imageItem = new LabelItem(img, UiController.mainCanvas);
      addItem(imageItem);
      imageItem.onPress(0, 0);
      requestRepaint();
      // Flushes the repaint before the menu is rebuilt.
      UiController.mainCanvas.serviceRepaints();
      buildMenu();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws a blue rectangle from x 8 across the width minus 16. The top is `y` plus the large bold
   * height, and the bottom edge is 5 above `borderBottom`. For example, y 100, font 16 and bottom
   * 200 give a top of 116, a height of 79 and a bottom edge at 195.
   */
  private static void drawBorder(Graphics screenImg, int y, int borderBottom) {
    screenImg.setColor(0, 0, 0xff);
    screenImg.drawRect(8, y + UiConstants.largeBoldFont.getHeight(),
                       MenuScreen.screenWidth - 16,
                       borderBottom - (y + UiConstants.largeBoldFont.getHeight() + 5));
  }

  /**
   * Draws each wrapped line at the same x with the given alignment, stepping by `lineHeight`. It
   * returns the y after the last line: 3 lines from 50 with a step of 16 return 98. An empty
   * vector returns the y unchanged. The `top` argument is not read.
   */
  private int drawTextLines(Graphics screenImg, Vector vector, int top,
                            int drawX, int drawY, Font font, int color,
                            int align) {
    screenImg.setFont(font);
    screenImg.setColor(color);
    int count = vector.size();
    for (int i = 0; i < count; i++) {
      String line = (String) vector.elementAt(i);
      if (i == 0) {
        screenImg.drawString(line, drawX, drawY, align);
      } else {
        screenImg.drawString(line, drawX, drawY, align);
      }
      drawY += lineHeight;
    }
    return drawY;
  }

  /**
   * Clears the home, code and error results and texts, then drops the controller. After this,
   * every method that reads `controller` would fail, so the screen must not be used again. The
   * registration and upgrade codes are left as they are.
   */
  public final void reset() {
    this.formChoice = -2;
    this.choiceCode = -2;
    this.thirdChoice = -2;
    this.codeText = null;
    this.message = null;
    this.listText = null;
    controller = null;
    destroy();
  }

  /**
   * Key -1 scrolls up and key -2 scrolls down, by 10 each time. Up stops at offset 0, and each
   * mode has its own bottom check. The code screen ignores keys, but a redraw follows in every
   * case.
   */
  public final void onKeyPressed(int keyCode) {
    if (this.screen == this.controller.HOME) {
      switch (keyCode) {
        case -1:
          if (scrollOffset < 0) {
            scrollOffset += 10;
          }
          break;
        case -2:
          // The 50-pixel margin lets the home content scroll a little past the point where the
          // down icon first appears.
          if (textBottom + ItemContainer.iconFifth.getHeight() +
              (UiConstants.defaultFont.getHeight() + 50) > screenHeight) {
            scrollOffset -= 10;
          }
          break;
      }
    } else if (this.screen != this.controller.CODE && this.screen != controller.REGISTRATION) {
      if (this.screen == controller.ERROR) {
        switch (keyCode) {
          case -1:
            if (scrollOffset < 0) {
              scrollOffset += 10;
            }
            break;
          case -2:
            // Uses `drawY` as left by the last error-screen render.
            if (drawY + UiConstants.smallFont.getHeight() >= screenHeight -
                4 -
                ItemContainer.iconFifth.getHeight()) {
              scrollOffset -= 10;
            }
            break;
        }
      } else if (this.screen == controller.UPGRADE) {
        switch (keyCode) {
          case -1:
            if (scrollOffset < 0) {
              scrollOffset += 10;
            }
            break;
          case -2:
            if (drawY >= FormCanvas.screenHeight - 4 -
                ItemContainer.iconFifth.getHeight()) {
              scrollOffset -= 10;
            }
            break;
        }
      }
    } else if (this.screen == controller.REGISTRATION) {
      switch (keyCode) {
        case -1:
          if (scrollOffset < 0) {
            scrollOffset += 10;
          }
          break;
        case -2:
          // Adds the id field's row height to the cursor from the last registration render before
          // comparing it against the bottom band.
          if (bodyField.rowHeight + 5 + drawY + scrollOffset > screenHeight -
              ItemContainer.iconFifth.getHeight() - 2) {
            scrollOffset -= 10;
          }
          break;
      }
    }
    renderScreen();
  }

  /**
   * Only message type 1 is handled. The selected command is matched against the label strings of
   * the current mode, and each match returns at once.
   */
  public final void onMessage(byte msgType, String selectedCommand,
                              byte itemIndex, Vector entries) {
    String enteredCode;
    String enteredId;

    if (msgType != 1) {
      return;
    }
    if (screen == this.controller.HOME) {
      // With no contacts, Back returns to registration by replaying its stored code and text
      // through `onResult`. This is the Back offered while `retryPending` is set.
      if (UiController.instance.getContacts().size() == 0 &&
          selectedCommand.equals(Strings.labelBack)) {
        screen = this.controller.REGISTRATION;
        onResult(fourthChoice, screen, bodyText);
        retryPending = false;
        return;
      }

      if (selectedCommand.equals(Strings.labelActivate)) {
        screen = this.controller.CODE;
        initFields();
        buildMenu();
        renderScreen();
        return;
      }

      // Without a device key this starts activation from home. Once confirmed it starts the
      // upgrade. Otherwise it only runs the trial check.
      if (selectedCommand.equals(Strings.labelUpgrade)) {
        if (!LicenseController.hasDeviceKey()) {
          controller.activate(this.controller.HOME);
          return;
        }
        if (confirmed) {
          controller.startUpgrade();
          confirmed = true;
          return;
        }
        controller.checkTrial();
        return;
      }

      if (selectedCommand.equals(Strings.labelBack)) {
        controller.continuePending();
        return;
      }

      // The first Later marks the choice as confirmed and sets the home code to -1, which clears
      // the soft keys. It then upgrades or cancels as the controller decides. A second Later
      // resets the flag and cancels.
      if (selectedCommand.equals(Strings.labelLater)) {
        if (!confirmed) {
          confirmed = true;
          choiceCode = -1;
          if (controller.shouldUpgrade()) {
            controller.startUpgrade();
          } else {
            controller.cancel();
          }
        } else {
          confirmed = false;
          controller.cancel();
        }
        return;
      }

      // Enter Key switches to the mode that shows the device key.
      if (selectedCommand.equals(Strings.labelEnterKey)) {
        screen = this.controller.ERROR;
        buildMenu();
        renderScreen();
        return;
      }

      if (selectedCommand.equals(Strings.labelExit)) {
        controller.finish();
        return;
      }

    } else if (screen == this.controller.CODE) {
      if (selectedCommand.equals(Strings.labelSubmit) ||
          selectedCommand.equals(Strings.labelUpgrade)) {
        // The typed code is read through `getLabel`. It must be 8 or 16 ASCII letters or digits:
        // "AB12CD34" passes, while "AB12-D34" stops at the '-'.
        enteredCode = codeInput.getLabel();
        int length = enteredCode.length();

        if (length != 8 && length != 16) {
          UiController.instance.showInfo(Strings.errorInvalidCode);
          return;
        } else {
          for (int i = 0; i < length; i++) {
            char c = enteredCode.charAt(i);
            if ((c < '0' || c > '9') && (c < 'A' ||
                                         c > 'Z') && (c < 'a' ||
                c > 'z')) {
              UiController.instance.showInfo(Strings.errorInvalidCode);
              return;
            }
          }
          controller.setPreviousKey(enteredCode);
          controller.activate(this.controller.CODE);
          return;
        }
      }

      if (selectedCommand.equals(Strings.labelClear)) {
        // Resetting the code to -2 removes the result text from the next render.
        formChoice = -2;
        codeInput.setText("");
        renderScreen();
        return;
      }

      if (selectedCommand.equals(Strings.labelBack)) {
        // Returns to registration when the code screen was opened from it. Otherwise it goes home
        // with the color that the home code implies.
        if (retryPending) {
          screen = this.controller.REGISTRATION;
          retryPending = false;
          if (fourthChoice < 3) {
            textColor = 0xffffff;
          }
        } else {
          screen = this.controller.HOME;
          if (choiceCode <= 2) {
            textColor = 0xffffff;
          } else {
            textColor = 0xff0000;
          }
        }
        // The input and its result text are cleared, so a later visit starts empty.
        codeInput.setText("");
        codeText = null;
        buildMenu();
        renderScreen();
        return;
      }
    } else if (screen == this.controller.ERROR) {
      if (selectedCommand.equals(Strings.labelLater)) {
        controller.deactivate();
        return;
      }

      if (selectedCommand.equals(Strings.labelBack)) {
        screen = this.controller.HOME;
        if (choiceCode <= 2) {
          textColor = 0xffffff;
        } else {
          textColor = 0xff0000;
        }
        // Removes the message box, so the device-key view is plain on the next visit.
        thirdChoice = -2;
        listText = null;
        buildMenu();
        renderScreen();
        return;
      }
    } else if (screen == this.controller.REGISTRATION) {
      if (selectedCommand.equals(Strings.labelSave)) {
        enteredId = bodyField.getLabel();
        // An id that fails `StringUtil.isValid` only shows an error. A valid id is sent with white
        // text selected for the reply.
        if (!StringUtil.isValid(enteredId)) {
          UiController.instance.showInfo(Strings.errorInvalidId);
          return;
        }
        textColor = 0xffffff;
        controller.requestTrial(enteredId);
        return;
      }

      if (selectedCommand.equals(Strings.labelRemove)) {
        // Emptying `customerId` makes the menu offer Clear and Save again. The final render
        // rebuilds the menu after `bodyText` has been cleared.
        fourthChoice = -2;
        controller.customerId = "";
        bodyField.setText(controller.customerId);
        buildMenu();
        bodyText = null;
        renderScreen();
        return;
      }

      if (selectedCommand.equals(Strings.labelActivate)) {
        // Set so that Back on the code screen comes back here.
        retryPending = true;
        screen = this.controller.CODE;
        initFields();
        buildMenu();
        renderScreen();
        return;
      }

      if (selectedCommand.equals(Strings.labelClear)) {
        bodyField.setText("");
        renderScreen();
        return;
      }

      if (selectedCommand.equals(Strings.labelDeviceKey)) {
        // Goes home in retry mode, copying codes 0 and 3 or more, with their message for code 0.
        // `onResult` then redraws home with the reduced Back-only menu when there are no contacts.
        retryPending = true;
        screen = this.controller.HOME;
        if (fourthChoice == 0) {
          message = bodyText;
          choiceCode = fourthChoice;
          textColor = 0xffffff;
        } else if (fourthChoice >= 3) {
          choiceCode = fourthChoice;
        }

        onResult(choiceCode, screen, message);
        return;
      }

      if (selectedCommand.equals(Strings.labelExit)) {
        controller.finish();
        return;
      }

    } else if (screen == this.controller.UPGRADE) {
      // Continue installs the upgrade. Cancel and Dismiss each report their choice to the
      // controller and then let the pending flow continue.
      if (selectedCommand.equals(Strings.labelContinue)) {
        controller.installUpgrade();
      } else if (selectedCommand.equals(Strings.labelCancelUpgrade)) {
        controller.skipUpgrade();
        controller.continuePending();
      } else if (selectedCommand.equals(Strings.labelDismiss)) {
        controller.acceptUpgrade();
        controller.continuePending();
      } else if (selectedCommand.equals(Strings.labelExit)) {
        controller.finish();
      }
    }
  }
}
