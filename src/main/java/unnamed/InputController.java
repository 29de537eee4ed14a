/*
 * Routes pointer events from onTouch through a fixed order of screen layers (menus, stats overlay,
 * layout prompt, toolbar, suggestions, editor, dialog, key capture, form state, then the page),
 * and runs a long-press detector alongside. Action 0 acts as a press that sets the anchor, 1 as a
 * move and 2 as a release that ends the gesture. The anchor, start and current points move
 * together: shiftAnchors puts them into tab, view or page coordinates while a layer runs, and a
 * finally block shifts them back. On a press that may become a hold, handlePointer wakes pollLoop
 * through BrowserTab.monitor. pollLoop and drawSpinner share holdCount and holdStartTime, and a
 * move past 8 px or a release sets idle, which makes the loop give up. A completed hold opens the
 * navigation menu and sets BrowserScreen.holdFired, which the next release consumes.
 */
package unnamed;

public final class InputController {
  /**
   * Shared screen whose repaint flags, menus and pages the handlers below read and change.
   */
  private BrowserScreen screen = BrowserScreen.getInstance();
  private static InputController instance = new InputController();
  /**
   * Set by a press on the node that is already hovered (in handleSelection). While it is set, a
   * locked-mode tap on release does not step focus.
   */
  private static boolean dragCancelled = false;
  /**
   * Set by a release and by a move past 8 px, and cleared by a press in handlePointer. pollLoop
   * drops a hold in progress as soon as it sees it set.
   */
  public static boolean idle = false;
  /**
   * Created and started lazily, the first time handlePointer gets past the scrollable-form check.
   */
  private static BackgroundWorker ticker = null;
  /**
   * Long.MAX_VALUE means no hold. The current time minus it is hugely negative, so both the 200 ms
   * test and the 900 ms test in pollLoop fail.
   */
  private static long holdStartTime =
      Long.MAX_VALUE;
  /**
   * Counts the dots drawn by drawSpinner since the hold began. pollLoop needs it to reach 12.
   */
  private static int holdCount = 0;
  /**
   * Time of the last accepted move, used by the 40 ms throttle in onTouch.
   */
  private static long lastTapTime = 0;

  /**
   * Press point. It is shifted in the same frame as startX and curX, so differences such as curX -
   * anchorX stay valid after a shift.
   */
  public short anchorX = 0;
  public short anchorY = 0;
  /**
   * Previous event point. After each move onTouch sets it to the current point, so deltaX and
   * deltaY are per-event steps.
   */
  private short startX = 0;
  private short startY = 0;
  private short curX = 0;
  private short curY = 0;
  /**
   * Movement since the previous event, not since the press. Press at (100, 200), then moves to
   * (110, 190) and (115, 190), give deltas (10, -10) and then (5, 0).
   */
  private short deltaX = 0;
  private short deltaY = 0;

  /**
   * Set by an unlocked press. The next release shows message 470 and clears it. While set, it also
   * blocks the lock-stage advance in handleContentPointer.
   */
  private static boolean suppressed = false;

  public static InputController getInstance() {
    return instance;
  }

  /**
   * The deltas are left alone because they are differences and do not depend on the frame. Callers
   * pair each shift with its negation in a finally block, so later handlers see screen coordinates
   * again.
   */
  private void shiftAnchors(int offsetX, int offsetY) {
    this.anchorX += offsetX;
    this.anchorY += offsetY;
    this.startX += offsetX;
    this.startY += offsetY;
    this.curX += offsetX;
    this.curY += offsetY;
  }

  /**
   * Hit-tests a 1x1 rectangle at the pointer and returns true on any hit. A hit on a new node or
   * index moves the hover there and bumps form.version. A hit on the node already hovered acts
   * instead: a release sends key -2035 to the open sub tab, else to the form's screen, else
   * requests a repaint with the form's command id; a press sets dragCancelled.
   */
  private boolean handleSelection(int action, FormView form) {
    boolean success = false;
    // Adding the scroll offsets turns view coordinates into page coordinates for findHit. The
    // finally block takes them off again even when findHit throws.
    shiftAnchors(form.scrollX, form.scrollY);
    try {
      // One-element arrays act as out-parameters: findHit writes the node and the index it hit
      // into them.
      LayoutNode[] current = new LayoutNode[]{form.root};
      int[] selection = new int[]{-1};
      if (form.layoutEngine.findHit(current[0], -2427720851889424L,
          new int[]{this.curX, this.curY, 1, 1}, current, selection, 1) !=
              null) {
        success = true;
        if (form.hoverNode == current[0] &&
            form.hoverIndex == selection[0]) {
          if (action == 2) {
            BrowserTab tab = this.screen.currentPage();
            if (tab.subTab != null) {
              tab.subTab.handleKey(-2035, action, new int[]{0});
            } else if (form != null && form.hasScreen()) {
              form.screen.handleKey(-2035, action,
                  new int[]{0});
            } else {
              this.screen.requestRepaint(form.getCommandId());
            }
          } else if (action == 0) {
            dragCancelled = true;
          }
        } else {
          form.hoverNode = current[0];
          form.hoverIndex = selection[0];
          ++form.version;
          this.screen.requestRepaint(256);
        }
      }
      return success;
    } catch (Exception exception) {
      return success;
    } finally {
      shiftAnchors(-form.scrollX, -form.scrollY);
    }
  }

  // Waits for a press, then reports a long press once it has been held
  // for 900 ms and the spinner has gone round once.
  public final void pollLoop() {
    waiting:
    while (true) {
      // Each hold starts here. handlePointer notifies this monitor on a press that may become a
      // long press.
      synchronized (BrowserTab.monitor) {
        try {
          BrowserTab.monitor.wait();
        } catch (InterruptedException interruptedException) {
        }
      }

      // Timing starts when this thread wakes, not at the moment of the press.
      holdStartTime = System.currentTimeMillis();

      long holdDuration;
      // The loop exits only when both limits are met: 12 spinner dots drawn and 900 ms held. With
      // a pass every 60 ms, that takes at least 15 passes.
      do {
        // The first 200 ms of a hold change nothing visible. Past that, bit 2 of touchFlags is
        // set on every 60 ms pass. resetCounters clears it again.
        if ((holdDuration = System.currentTimeMillis() - holdStartTime) > 200L) {
          BrowserScreen.touchFlags = (byte) StringUtil.addFlag(BrowserScreen.touchFlags, 2);
          BrowserScreen.getInstance().requestRepaint(512);
        }

        StringUtil.sleep(60L);
        // idle is set by a release or by a move past 8 px. The hold is dropped and its visual
        // state cleared before the thread waits again.
        if (idle) {
          releaseHold();
          continue waiting;
        }
      } while (holdCount < 12 || holdDuration < 900L);

      // After a completed hold, holdFired stays set until the matching release. That release is
      // then kept out of dispatch in onTouch and does not repaint.
      BrowserScreen.getInstance().currentPage().openNavMenu(this.anchorX, this.anchorY);
      // Clears bit 2 and the counters before holdFired is set, so the spinner stops when the menu
      // opens.
      releaseHold();
      BrowserScreen.holdFired = true;
    }
  }

  /**
   * Resets the hold counters and requests a full repaint. It does not change idle.
   */
  public static void releaseHold() {
    resetCounters();
    BrowserScreen.getInstance().requestRepaint(2359418);
  }

  /**
   * Called on release, on a cancelling move and after each hold. Setting holdStartTime to
   * Long.MAX_VALUE makes the loop's elapsed time negative.
   */
  private static void resetCounters() {
    BrowserScreen.touchFlags = (byte) StringUtil.removeFlag(BrowserScreen.touchFlags, 2);
    holdCount = 0;
    holdStartTime = Long.MAX_VALUE;
  }

  public final void onTouch(int action, int x, int y) {
    // A move less than 40 ms after the previous accepted move is dropped entirely: no coordinates,
    // no dispatch, no repaint.
    if (action == 1) {
      long now = System.currentTimeMillis();
      if (now - lastTapTime < 40) {
        return;
      }
      lastTapTime = now;
    }
    // An unlocked press first tears down transient input: predictive text, an inline editor of
    // type 0 and any dialog. It then resets the screen.
    if (!Platform.isLocked() && action == 0) {
      if (PredictiveTextInput.getInstance().isActive()) {
        PredictiveTextInput.getInstance().stopInput();
      }
      if (TextEditor.isInline() && TextEditor.getInstance().type == 0) {
        TextEditor.getInstance().close();
      }
      if (this.screen.hasDialog()) {
        this.screen.dialog.close();
        this.screen.dialog = null;
      }
      this.screen.reset();
      Resources.tapCount = 0;
      Resources.flush();
      suppressed = true;
    }
    // While loadingState is 1, this event only clears it and the coordinates and deltas keep their
    // old values. Dispatch below still runs.
    if (BrowserScreen.loadingState == 1) {
      BrowserScreen.loadingState = 0;
      this.screen.requestRepaint(2359418);
    } else {
      // Logs only when memory is not low and at least 2 MiB (2097152 bytes) is free.
      if (!Platform.isMemoryLow() && Platform.freeMemory() >= 2097152L) {
        Platform.getPlatform().log(29);
        this.screen.requestRepaint(2359418);
      }
      PredictiveTextInput.getInstance().enable();
      this.curX = (short) x;
      this.curY = (short) y;
      switch (action) {
        case 0:
          dragCancelled = false;
          this.screen.cancelToast();
          BrowserScreen.cursorMode = 0;
          BrowserScreen.touchFlags = 0;
          // A press fixes anchor and start at the press point, clears the deltas and resets
          // cursorMode and touchFlags.
          this.anchorX = this.startX = (short) x;
          this.anchorY = this.startY = (short) y;
          this.deltaY = this.deltaX = 0;
          break;
        case 1:
          this.deltaX = (short) (x - this.startX);
          this.deltaY = (short) (y - this.startY);
          break;
        case 2:
          if (PredictiveTextInput.getInstance().isActive()) {
            PredictiveTextInput.getInstance().repaintPending = false;
          }
          break;
      }
    }
    // A release is not dispatched when it ends a fired long press or when hasOption is true. It
    // only reaches the bookkeeping below.
    dispatch:
    if (action != 2 ||
        !BrowserScreen.holdFired && !BrowserScreen.hasOption()) {
      // In menu mode, the menu bar and the form state get the event first. Only points inside the
      // toolbar continue to the layers below.
      if (BrowserScreen.isMenuMode()) {
        if (this.screen.menuBar.mode != 0) {
          BrowserTab tab;
          ListMenu popup;
          boolean consumed;
          // An open dialog menu takes priority over the current popup, and either one is used only
          // when dirty.
          if ((tab = this.screen.currentPage()).dialogMenu != null && tab.dialogMenu.dirty) {
            tab.handleMenuItems(tab.dialogMenu, this.curX, this.curY, action);
            consumed = true;
          } else if ((popup = tab.currentMenu()) != null && popup.dirty) {
            tab.handleMenuItems(popup, this.curX, this.curY, action);
            consumed = true;
          } else {
            consumed = this.screen.menuBar.mode == 0 && this.screen.menuBar.state == 2;
          }
          if (consumed) {
            this.screen.requestRepaint(128);
            break dispatch;
          }
        }
        if (this.screen.menuBar.contains(this.curX, this.curY)) {
          if (this.screen.menuBar.handle(action, this.curX, this.curY)) {
            this.screen.requestRepaint(4096);
          }
        } else if (this.screen.formState.contains(this.curX, this.curY)) {
          this.screen.formState.handle(action, this.curX, this.curY);
        } else if (this.screen.menuBar.mode == 0 &&
            !this.screen.toolbar.contains(this.curX, this.curY) && action == 2) {
          // A release while the menu bar is in mode 0, outside the menus, the form state and the
          // toolbar, switches to zone 2.
          this.screen.selectZone(2);
          this.screen.updateLayout();
        }
        if (!this.screen.toolbar.contains(this.curX, this.curY)) {
          break dispatch;
        }
      }
      // An active stats overlay that handles the pointer consumes the event.
      if (!Stats.isActive() ||
          !Stats.getInstance().handlePointer(this.curX, this.curY, action)) {
        if (this.screen.layout != null) {
          BaseBox prompt;
          // A prompt box under the pointer may consume the event. A release that the box declines
          // closes it.
          if ((prompt = this.screen.layout.findAt(this.curX, this.curY)) != null) {
            if (prompt.handlePress(action)) {
              BrowserScreen.getInstance().requestRepaint(112);
              break dispatch;
            }
            if (action == 2) {
              prompt.close();
            }
          }
        }
        // Toolbar handling runs only while cursorMode is 0. A content press sets cursorMode to 1
        // and a release sets it back to 0.
        if (BrowserScreen.cursorMode == 0) {
          if (!this.screen.toolbar.contains(this.curX, this.curY)) {
            if (this.screen.toolbar.isVisible()) {
              this.screen.requestRepaint(8);
            }
          } else if (!PredictiveTextInput.getInstance().isActive()) {
            if (this.screen.toolbar.handlePointer(action, this.curX, this.curY)) {
              this.screen.requestRepaint(8);
              break dispatch;
            }
          } else {
            PredictiveTextInput.getInstance().reset();
            this.screen.requestRepaint(2359418);
          }
        }
        // While the screen is loading, only long-press tracking runs, on currentSpace2.
        if (BrowserScreen.isLoading()) {
          this.handlePointer(this.screen.currentSpace2, action);
        } else if (!SuggestBox.getInstance().handlePointer(this.curX,
            this.curY, action) &&
            (this.screen.coreHandler == null ||
                !this.screen.coreHandler.contains(this.curX, this.curY)) &&
            !TextEditor.getInstance().pointerEvent(this.curX, this.curY,
                action)) {
          // Dialogs receive only the vertical coordinate.
          if (this.screen.hasDialog()) {
            this.screen.dialog.onPointer(this.curY, action);
          } else if (BrowserScreen.isKeyCapture()) {
            KeyClass keyClass = KeyClass.getInstance();
            // A release that the key-capture tab does not handle commits the key capture.
            if (!this.handleTabPointer(keyClass.tab, action) &&
                action == 2) {
              keyClass.commit();
            }
          } else {
            // The form-state shortcut applies only when no other mode, input, history, busy state
            // or dialog is active.
            if ((this.screen.formState.mode) == 0 && BrowserScreen.cursorMode == 0 && !PredictiveTextInput.getInstance().isActive() &&
                !BrowserScreen.hasHistory() && !BrowserScreen.isBusy() &&
                !this.screen.hasDialog()) {
              if (!BrowserScreen.hitTest(this.screen.formState, this.curX, this.curY)) {
                this.screen.formState.reset();
              } else {
                short[] bounds = this.screen.formState.bounds(0);
                // adsEnabled records whether the pointer is inside the first bounds rectangle. It
                // also lets handlePointer start a hold when the anchor is off screen.
                if ((BrowserScreen.adsEnabled =
                    StringUtil.contains(this.curX, this.curY, bounds[0],
                        bounds[1], bounds[2], bounds[3])) &&
                    this.handlePointer(
                        this.screen.currentPage().getCurrentItem(), action)) {
                  break dispatch;
                }

                if (action == 2) {
                  BrowserScreen.adsEnabled = false;
                }
                this.screen.formState.handle(action, this.curX, this.curY);
                break dispatch;
              }
            }
            BrowserTab tab = this.screen.currentPage();
            // handlePointer returns true when the long-press tracker consumed the event, for
            // example a move still within 8 px of the press. The page then sees no jitter.
            if (!this.handlePointer(tab.getCurrentItem(), action)) {
              boolean handled = false;
              // Fling tracking is skipped while predictive text is in state 2 or 3.
              if (PredictiveTextInput.getInstance().getState() == 2 ||
                  PredictiveTextInput.getInstance().getState() == 3) {
                handled = false;
              } else {
                switch (action) {
                  case 0:
                    StringUtil.reset();
                    StringUtil.velocityX = 0;
                    StringUtil.velocityY = 0;
                    break;
                  case 1:
                    StringUtil.recordPoint(this.curX, this.curY, System.currentTimeMillis());
                    break;
                  case 2:
                    // A release near the anchor counts as a tap and never flings.
                    if (!StringUtil.isNear(this.curX, this.curY, this.anchorX, this.anchorY)) {
                      StringUtil.recordPoint(this.curX, this.curY, System.currentTimeMillis());
                      StringUtil.update();
                      if (StringUtil.velocityY != 0 ||
                          StringUtil.velocityX != 0) {
                        // A nonzero velocity hands the release to fling scrolling instead of the
                        // tab.
                        BrowserTab.mode = 1;
                        BrowserScreen.lastScrollTime = System.currentTimeMillis();
                        this.screen.requestRepaint(112);
                        handled = true;
                      }
                    }
                }
              }
              if (!handled) {
                this.handleTabPointer(tab, action);
              }
            }
          }
        }
      }
    }
    PredictiveTextInput.getInstance().disable();
    boolean needsRepaint = true;
    // This bookkeeping runs after dispatch, whichever layer consumed the event.
    switch (action) {
      case 0:
        break;
      case 1:
        // After a move, the start point follows the pointer, so the next delta is relative to this
        // event.
        this.startX = this.curX;
        this.startY = this.curY;
        break;
      case 2:
        if (suppressed) {
          this.screen.showMessage(Strings.get(470));
          suppressed = false;
        }
        // The release that ends a fired long press skips the repaint.
        if (BrowserScreen.holdFired) {
          BrowserScreen.holdFired = false;
          needsRepaint = false;
        }
        BrowserScreen.adsEnabled = false;
        // Marks the gesture as over, so a pending pollLoop gives up.
        idle = true;
        resetCounters();
    }
    if (needsRepaint) {
      this.screen.repaint();
    }
  }

  /**
   * Returns true when the tab consumed the event. It works in tab-local coordinates. An exception
   * returns false after the offsets are restored.
   */
  private boolean handleTabPointer(BrowserTab tab, int action) {
    if (StringUtil.contains(this.curX, this.curY, 0, 0, this.screen.width,
        this.screen.height)) {
      shiftAnchors(0, 0);
      try {
        if (!StringUtil.contains(this.curX, this.curY, tab.originX,
            tab.originY, tab.width, tab.height)) {
          return false;
        }
        short contentX = tab.originX;
        short contentY = tab.originY;
        // From here on, curX, anchorX and startX are relative to the tab's origin.
        shiftAnchors(-contentX, -contentY);
        try {
          // The bar strip runs from contentY to contentY + barHeight. Any event in it returns
          // true, unless it throws, even when nothing changes.
          if (tab.barState == 0 && this.curY >= tab.contentY &&
              this.curY <= tab.contentY + tab.barHeight) {
            FormView form;
            // Only a press selects. Moves and releases on the bar just return true.
            if (!tab.isActiveState() && !PredictiveTextInput.getInstance().isActive() &&
                action == 0 && (form = tab.getFocusedItem()).tabs != null) {
              // The outer 10 px at each side step to the previous or next sub item. The right edge
              // is measured from the screen width, while the cells are measured from tab.barWidth.
              if (this.curX < 10) {
                tab.stepSubItem(form, -1);
                tab.repaintHost();
              } else if (this.curX > BrowserScreen.getInstance().getWidth() - 10) {
                tab.stepSubItem(form, 1);
                tab.repaintHost();
              } else {
                // five cells between the arrows; the middle one takes the remainder
                int barWidth = tab.barWidth - 24;
                // Example: a barWidth of 240 leaves 216, so cells are 43 wide and the middle one
                // 44. Together they cover x 12 to 228, with the middle cell at 98 to 142.
                int cellWidth = barWidth / 5;
                int middleWidth = cellWidth + barWidth % 5;
                int cellX = 12;
                for (int cell = 0; cell < 5; cell++) {
                  int width = cell == 2 ? middleWidth : cellWidth;
                  if (this.curX >= cellX && this.curX < cellX + width) {
                    // The five cells show tabOrder entries, starting at the one equal to
                    // firstVisibleTab. A cell past the end of tabOrder, or beyond the form's tab
                    // count, does nothing.
                    for (int k = 0; k < this.screen.tabOrder.length; k++) {
                      if (this.screen.tabOrder[k] == form.firstVisibleTab) {
                        if (k + cell < this.screen.tabOrder.length &&
                            this.screen.tabOrder[k + cell] < form.tabs.size()) {
                          tab.selectSubItem(form, this.screen.tabOrder[k + cell]);
                          form.tabPressed = 1;
                          tab.repaintHost();
                        }
                        break;
                      }
                    }
                    break;
                  }
                  cellX += width;
                }
              }
            }
            return true;
          }
          FormView form;
          if ((form = tab.getFocusedItem()) != null) {
            // A touch below the bar clears the bar's pressed state.
            form.tabPressed = 0;
          }
          return this.handleContentPointer(tab, action);
        } finally {
          shiftAnchors(contentX, contentY);
        }
      } catch (Exception exception) {
        return false;
      } finally {
        shiftAnchors(0, 0);
      }
    }
    return false;
  }

  /**
   * Returns false only when the tab has no current item. Everything else counts as handled,
   * including points outside the view and exceptions.
   */
  private boolean handleContentPointer(BrowserTab tab, int action) {
    if (!StringUtil.contains(this.curX, this.curY, 0, tab.viewY,
        tab.viewWidth, tab.viewHeight)) {
      return true;
    }
    short bodyY = tab.viewY;
    // Makes the coordinates relative to the top of the view.
    shiftAnchors(0, -bodyY);
    try {
      FormView form;
      if ((form = tab.getCurrentItem()) == null) {
        return false;
      }
      // Only points inside the form's view reach form input. Other points go straight to the box
      // overlay.
      if (StringUtil.contains(this.curX, this.curY, FormView.originX(),
          FormView.originY(), form.viewWidth, form.viewHeight)) {
        FormView.originX();
        FormView.originY();
        shiftAnchors(0, 0);
        boolean swiped = false;
        try {
          formInput:
          {
            boolean changed = false;
            // a wide horizontal swipe runs a page command
            if (!PredictiveTextInput.getInstance().isActive() &&
                !BrowserScreen.isKeyCapture() &&
                !StringUtil.hasFlag(BrowserScreen.touchFlags, 1) &&
                action == 1) {
              // Measured from the press, so the swipe fires once the whole gesture passes the
              // threshold. With a width of 240 the threshold is 60: dragging from x 100 to x 170,
              // with at most 40 px of vertical drift, dispatches -2005, and a leftward drag
              // dispatches -2004.
              int dx = this.curX - this.anchorX;
              int dy = Math.abs(this.curY - this.anchorY);
              int command = dx > 0 ? -2005 : -2004;
              if (Math.abs(dx) > BrowserScreen.getInstance().getWidth() >> 2 &&
                  dy <= 40 && (!form.isFirst() || !form.isLast()) &&
                  !form.hasState(3)) {
                this.screen.currentPage().dispatchKey(command);
                // Bit 1 blocks further swipes in the same gesture. A press clears touchFlags in
                // onTouch.
                BrowserScreen.touchFlags = (byte) StringUtil.addFlag(BrowserScreen.touchFlags, 1);
                swiped = true;
                break formInput;
              }
            }
            short x = this.curX;
            short y = this.curY;
            if (form.isScrollable()) {
              switch (action) {
                case 0:
                  BrowserScreen.cursorMode = 1;
                  break;
                case 1:
                  // startY is the previous event's point, so the form scrolls by the finger's
                  // travel since then. Moving up 10 px scrolls by +10 before clamping.
                  BrowserTab.scrollBy(form,
                      form.clampScroll(this.startY - this.curY));
                  break;
                case 2:
                  BrowserScreen.cursorMode = 0;
                  // A release re-centres the view on the release point, in content coordinates,
                  // and commits the scroll.
                  int contentX = form.toContentX(x);
                  int contentY = form.toContentY(y);
                  form.scrollTo(contentX - (form.viewWidth >>> 1),
                      contentY - (form.viewHeight >>> 1));
                  form.commitScroll();
                  this.screen.requestRepaint(2359418);
                  break;
                default:
                  break;
              }
            } else {
              // Page coordinates, used by predictive text and for stored click points.
              int pageX = x + form.scrollX;
              int pageY = y + form.scrollY;
              switch (action) {
                case 0:
                  BrowserScreen.cursorMode = 1;
                  if (PredictiveTextInput.getInstance().isActive()) {
                    PredictiveTextInput.getInstance().onKeyPressed(pageX, pageY);
                    break;
                  }
                  handleSelection(action, form);
                  break;
                case 1:
                  if (BrowserScreen.cursorMode == 1) {
                    // Scrolls opposite to the finger's step: a drag down by 10 moves scrollY by
                    // -10.
                    int scrollY = -this.deltaY;
                    int scrollX = -this.deltaX;
                    if (PredictiveTextInput.getInstance().isActive()) {
                      PredictiveTextInput.lastX = x;
                      PredictiveTextInput.lastY = y;
                      // The anchor in page coordinates, passed to onKeyRepeat.
                      int limitY = form.scrollY + this.anchorY;
                      // Scrolling happens only when predictive text declines the repeat.
                      if (!PredictiveTextInput.getInstance().onKeyRepeat(pageX,
                          pageY, limitY)) {
                        changed = form.scrollBy(scrollX, scrollY);
                      }
                      break;
                    }
                    changed = form.scrollBy(scrollX, scrollY);
                  }
                  break;
                case 2:
                  BrowserScreen.cursorMode = 0;
                  if (PredictiveTextInput.getInstance().isActive()) {
                    PredictiveTextInput.getInstance().onKeyReleased(pageX, pageY);
                    break;
                  }
                  // A release on a selectable node records the click in page coordinates and skips
                  // the lock handling.
                  if (handleSelection(action, form)) {
                    form.clickX = (short) pageX;
                    form.clickY = pageY;
                    break;
                  }
                  // At lock stage 3, a tap advances to stage 1 and sets loadingState, so the next
                  // event in onTouch only clears loadingState.
                  if (Platform.isLocked() && BrowserScreen.loadingState == 0) {
                    if (Resources.lockStage == 3 && !suppressed) {
                      Resources.lockStage = 1;
                      Resources.flush();
                      BrowserScreen.loadingState = 1;
                      this.screen.requestRepaint(2359418);
                      break;
                    }
                    if (Resources.lockStage == 1) {
                      // A tap near the press in the lower half of the view moves focus down;
                      // otherwise focus moves up. For example, with viewHeight 300 a tap at view y
                      // 200 moves down. Any other release clears dragCancelled.
                      if (!dragCancelled && StringUtil.isNear(this.curX,
                          this.curY, this.anchorX, this.anchorY)) {
                        if (pageY - form.scrollY > form.viewHeight / 2) {
                          changed = form.moveFocus(0, 1);
                          break;
                        }
                        changed = form.moveFocus(0, -1);
                        break;
                      }
                      dragCancelled = false;
                    }
                  }
                  break;
                default:
                  break;
              }
            }
            if (changed) {
              this.screen.requestRepaint(112);
            }
            // In keyMode 3 the event also goes to the KeyClass overlay, using view-local
            // coordinates.
            if (BrowserScreen.keyMode == 3) {
              KeyClass keyClass = KeyClass.getInstance();
              short pointerX = this.curX;
              short pointerY = this.curY;
              byte[] data = keyClass.form.getFocusData();
              switch (action) {
                case 0:
                  // Only focus data whose first byte is 49 or 50 selects. For 49 the record is the
                  // id itself; for 50 the id is the record's first element.
                  if (data != null && (data[0] == 50 || data[0] == 49)) {
                    int index = LayoutNode.findFieldOffset(data, BrowserTab.tagBytes, 0);
                    Object item = keyClass.form.records.elementAt(index);
                    keyClass.selectedId =
                        (Integer) (data[0] == 49 ? item : ((Object[]) item)[0]);
                    keyClass.screen.requestRepaint(64);
                  }
                  break;
                case 1:
                  if (data != null) {
                    int nodeX = LayoutNode.originX(keyClass.form.hoverNode);
                    int nodeY = LayoutNode.originY(keyClass.form.hoverNode);
                    LayoutNode node = keyClass.form.hoverNode;
                    int index = keyClass.form.hoverIndex;
                    // A move that leaves the hovered cell's rectangle clears both the selection
                    // and the hover.
                    if (!StringUtil.contains(pointerX, pointerY,
                        node.xs[index] + nodeX, node.ys[index] + nodeY,
                        node.widths[index], node.heights[index])) {
                      keyClass.selectedId = -1;
                      keyClass.form.hoverNode = null;
                      keyClass.form.hoverIndex = -1;
                      keyClass.screen.requestRepaint(64);
                    }
                  }
                  break;
                default:
                  break;
              }
            }
          }
        } catch (Exception exception) {
          // a failing form handler still lets the overlay see the event
        } finally {
          shiftAnchors(0, 0);
        }
        // A swipe skips the box overlay.
        if (swiped) {
          return true;
        }
      }
      if (tab.box != null) {
        BaseBox box;
        if ((box = tab.box.findAt(this.curX, this.curY)) != null) {
          if (action == 2 && box.isPressed()) {
            box.handlePress(2);
          } else if (StringUtil.hasFlag(box.flags, BaseBox.HIGHLIGHTS)) {
            box.highlight();
            BrowserScreen.getInstance().requestRepaint(256);
            BrowserScreen.getInstance().activeBox = box;
          }
        }
        // Any previously active box other than the one under the pointer is closed, including when
        // no box is under the pointer.
        if (box != BrowserScreen.getInstance().activeBox &&
            BrowserScreen.getInstance().activeBox != null) {
          BrowserScreen.getInstance().activeBox.close();
          BrowserScreen.getInstance().requestRepaint(256);
        }
      }
    } catch (Exception exception) {
      return true;
    } finally {
      shiftAnchors(0, bodyY);
    }
    return true;
  }

  /**
   * Long-press tracker. Returns true when the event should go no further: a press while hasOption
   * is true, a move still within 8 px of the press, or any move or release after a hold has fired.
   * Scrollable forms opt out because it returns false at once.
   */
  public final boolean handlePointer(FormView form, int action) {
    if (form != null && form.isScrollable()) {
      return false;
    }
    if (ticker == null) {
      (ticker = new BackgroundWorker(BackgroundWorker.LONG_PRESS, this)).start();
    }
    switch (action) {
      case 0:
        idle = false;
        if (ticker != null) {
          boolean startHold;
          // A hold may start only on a page that is not scrolling and whose current item is a
          // non-scrollable form without focused input. It also needs keyMode 0 and none of these:
          // a dialog, a busy state, predictive text, an open sub tab, an open form screen, or a
          // layout box under the pointer other than the layout itself.
          if (!BrowserScreen.isBusy() && !this.screen.hasDialog()) {
            BrowserTab tab;
            if ((tab = this.screen.currentPage()) == null) {
              startHold = false;
            } else if (tab.isScrolling()) {
              startHold = false;
            } else {
              FormView current;
              if ((current = this.screen.currentPage().getCurrentItem()) != null &&
                  !current.isScrollable() && !current.hasFocusedInput()) {
                // The anchor must be on screen unless adsEnabled is set. When the hold is refused
                // here, adsEnabled is cleared.
                if (StringUtil.contains(this.anchorX, this.anchorY, 0, 0,
                    this.screen.width, this.screen.height) ||
                    BrowserScreen.adsEnabled) {
                  BaseBox box;
                  startHold = PredictiveTextInput.getInstance().isActive() ? false
                      : tab.subTab != null && !tab.subTab.isClosed() ? false
                      : this.screen.layout != null &&
                          (box = this.screen.layout.findAt(this.curX, this.curY)) != null &&
                          box != this.screen.layout ? false
                      : current.screen != null &&
                          !current.screen.isClosed() ? false
                      : BrowserScreen.keyMode == 0;
                } else {
                  BrowserScreen.adsEnabled = false;
                  startHold = false;
                }
              } else {
                BrowserScreen.adsEnabled = false;
                startHold = false;
              }
            }
          } else {
            startHold = false;
          }
          if (startHold) {
            // Wakes pollLoop, which starts timing the hold.
            synchronized (BrowserTab.monitor) {
              BrowserTab.monitor.notify();
            }
          }
        }
        if (BrowserScreen.hasOption()) {
          return true;
        }
        break;
      case 1:
        if (!idle) {
          // A box of ±8 px around the press. Inside it the hold continues and the move is
          // consumed.
          if (this.curX - this.anchorX <= 8 && this.curX - this.anchorX >= -8 &&
              this.curY - this.anchorY <= 8 && this.curY - this.anchorY >= -8) {
            return true;
          }
          // Leaving the box cancels the hold for the rest of the gesture.
          idle = true;
          resetCounters();
        }
        if (BrowserScreen.holdFired) {
          return true;
        }
        break;
      case 2:
        idle = true;
        // Stops pollLoop's timer at once. idle makes the loop drop the hold on its next pass.
        holdStartTime = Long.MAX_VALUE;
        // The release that ends a fired long press is consumed and clears holdFired.
        if (BrowserScreen.holdFired) {
          BrowserScreen.holdFired = false;
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Each call draws one dot of the hold spinner and advances holdCount. The 12 positions lie on a
   * ring about 28 px from the anchor, going clockwise from the top: step 0 at (0, -28), step 3 at
   * (28, 0), step 6 at (0, 28).
   */
  public final void drawSpinner(Graphics2 g) {
    g.save();
    int[] offsetsX =
        new int[]{0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14};
    int[] offsetsY = new int[]{-28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24};
    int[] colors = new int[]{6141426, 5746667, 5285860, 4825565, 4233170,
        3641033, 3048639, 2390452, 1863851, 1271714, 876955, 481941};
    // Wrapping before the increment leaves holdCount at 12 after the twelfth dot, which is the
    // value pollLoop waits for. The next call wraps it back to 0.
    holdCount %= 12;
    g.setColor(colors[holdCount]);
    // The -4 centres the 8x8 dot on its ring point.
    g.translate(this.anchorX + offsetsX[holdCount] - 4,
        this.anchorY + offsetsY[holdCount] - 4);
    g.fillDot(0, 0, 8, 8);
    ++holdCount;
    g.restore();
  }
}
