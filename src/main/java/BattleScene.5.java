public final class BattleScene extends BaseScreen {

  public Sprite cursorSprite;

  public Actor menuPanel;

  public Actor commandCanvas;

  public int viewWidth;

  public int viewHeight;

  private int cursorX;

  private Sprite[] portraitCache;

  private Dialog[] optionRows;

  private Dialog pageBar;

  private Dialog pageLabel;

  private Dialog pageText;

  private byte listMode;

  private String[] optionLabels;

  private boolean canPlaceAt(Unit unit, int x, int y) {
    if (unit == null) {
      return false;
    } else if (unitAt(x, y) != null) {
      return false;
    } else if (Stats.distance(unit, x, y) > 60) {
      return false;
    } else {
      return true;
    }
  }

  public final Sprite loadPortrait(int i) {
    if (portraitCache == null) {
      portraitCache = new Sprite[40];
    }
    // Only one portrait is kept in memory at a time
    for (int slot = 0; slot < 40; slot++) {
      portraitCache[slot] = null;
    }
    System.gc();
    if (i < 0 || i >= portraitCache.length) {
      return null;
    }
    System.out.println(new StringBuffer().append("i=====").append(i).toString());
    try {
      if (portraitCache[i] == null) {
        if (i >= 10) {
          portraitCache[i] = Sprite.load(new StringBuffer().append("portraits_").append(i).toString());
        } else {
          portraitCache[i] = Sprite.load(new StringBuffer().append("portraits_0").append(i).toString());
        }
      }
    } catch (Exception exception) {
      return null;
    }
    return portraitCache[i];
  }

  private Dialog buildOptionsMenu(BaseScreen backScreen, byte option) {
    Dialog menu = new Dialog((byte) 15, 15, 15);
    menu.maxHeight = screenHeight;
    Dialog title = new Dialog((byte) 10, 0, 15);
    title.normalStyle = DisplayManager.titleStyle;
    title.selectedStyle = DisplayManager.titleFocusStyle;
    title.setText(null, BaseScreen.getText(32), viewWidth, -1);
    menu.add(title, 0, 0, 20);
    int rowY = title.height;
    String[] names = DisplayManager.optionNames;
    int rowHeight = (screenHeight - rowY) / names.length;
    Dialog[] labels = new Dialog[names.length];
    optionRows = new Dialog[names.length];
    for (int index = 0; index < names.length; index++) {
      int labelAnchor = 8;
      if (index != 0) labelAnchor = 9;
      if (index != 2) labelAnchor |= 2;
      labels[index] = new Dialog((byte) 10, labelAnchor, 15);
      // Small screens drop the two-character prefix of each option name
      if (viewWidth <= 128) {
        labels[index].setText(null, names[index].substring(2), cursorX, rowHeight);
      } else {
        labels[index].setText(null, names[index], cursorX, rowHeight);
      }
      menu.add(labels[index], 0, rowY, 20);
      labels[index].selectedStyle = labels[index].normalStyle = DisplayManager.plainStyle;
      int valueAnchor = 4;
      if (index != 0) valueAnchor = 5;
      if (index != 2) valueAnchor |= 2;
      optionRows[index] = new Dialog((byte) 14, valueAnchor, 15);
      optionRows[index].setItems(optionLabels, cursorX, labels[index].height);
      optionRows[index].selectedIndex = DisplayManager.optionValues[index] ? 0 : 1;
      optionRows[index].selectedStyle = optionRows[index].normalStyle = DisplayManager.plainStyle;
      menu.add(optionRows[index], valueColumnX, rowY, 20);
      rowY += labels[index].height;
    }
    menu.layout = 2;
    menu.attach(backScreen);
    BaseScreen.display.show(menu);
    return menu;
  }

  private void setupPageBar(String title, String text, byte mode, Dialog owner) {
    this.listMode = mode;
    pageBar = new Dialog((byte) 15, 15, 15);
    pageBar.maxHeight = screenHeight;
    int pageCount = 1;
    if (mode == 1) {
      pageCount = 8;
    } else if (mode == 4) {
      pageCount = GameData.records.size();
    }
    String[] pages = new String[pageCount];
    for (int page = 1; page <= pageCount; page++) {
      pages[page - 1] = new StringBuffer().append(title).append(" ").append(page).append("/").append(pageCount).toString();
    }
    pageLabel = new Dialog((byte) 14, 12, 15);
    pageLabel.setItems(pages, viewWidth, -1);
    pageLabel.normalStyle = DisplayManager.pageStyle;
    pageLabel.selectedStyle = DisplayManager.pageFocusStyle;
    pageText = new Dialog((byte) 10, 12, 15);
    int textMode = 3;
    if (this.listMode == 4) {
      pageText.alignment = 1;
      textMode = 2;
    }
    pageText.setWrappedText(null, null, text, viewWidth, screenHeight - pageLabel.height, (byte) textMode);
    pageText.selectedStyle = pageText.normalStyle = DisplayManager.plainStyle;
    int top = 0;
    pageBar.add(pageLabel, cursorX, 0, 17);
    int textY = 0 + pageLabel.height;
    pageBar.add(pageText, cursorX, textY, 17);
    pageBar.attachDialog(owner);
    pageBar.modal = true;
    BaseScreen.display.show(pageBar);
  }

  private Dialog createButtonRow(String title, String iconsPath, Dialog backScreen, BaseScreen parent) {
    Dialog button = createTextButton(null, iconsPath, viewHeight, -1);
    button.setFlag((byte) 0, true);
    button.attach(parent);
    button.normalStyle = DisplayManager.buttonStyle;
    button.previous = backScreen;
    BaseScreen.display.show(button);
    return button;
  }
}
