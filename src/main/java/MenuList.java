/*
 * A scrollable list of MenuItem rows for a MIDP canvas, drawn with an optional animated title
 * icon, two bottom soft keys and up/down arrow images, and driven by keys and touch. Callers add
 * items and call layout(), which picks the first focusable row, the inclusive window
 * firstVisible..lastVisible and a centring scrollOffset; paint and the input handlers then work on
 * that state. fillWindow rebuilds the window from the free height, either forward from
 * firstVisible or backward from lastVisible, and in pixel mode (layoutMode 2) from scrollOffset.
 * Actions go back to the SlotGameCanvas listener as synthetic key codes, onMenuAction and onToggle
 * calls, or a new currentScreen. Touch handling shares pressed, pressY, dragStartOffset,
 * suppressClick and handled, so handlePress must run before handleDrag and handleRelease.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
	Vector 	items = new Vector();
	/**
	 * focusIndex is -1 when no row has the focus; paddingX is the horizontal offset from x at
	 * which rows are drawn.
	 */
	public	int height, y, paddingX, scrollOffset, contentHeight, focusIndex = -1;
	private	int width, x;
	public	byte type = -1;
	/**
	 * firstVisible and lastVisible are inclusive item indices of the rows drawn; alignment is
	 * passed unchanged to every item paint.
	 */
	private	int firstVisible = 0, lastVisible = 0, alignment = Graphics.TOP|Graphics.HCENTER;
	/**
	 * Bottom space kept free for the soft keys; layout only ever raises it, except for type 23,
	 * which uses the back button height.
	 */
	private	byte reservedHeight = 0;
	/**
	 * iconIndex selects the title image in SlotGameCanvas.images, -1 for none; pendingScroll holds
	 * the direction handleKey stores in pixel mode for applyPendingScroll.
	 */
	private	int iconIndex = -1, pendingScroll = 0;

	private static int markerYOffset = 0;
	
	private static	int padding = 3, smallGap = 2, arrowInset = 2, bottomMargin = 2, scrollBarOffset = -1;
	/** Márgenes escalados al doble. */
	static {
		// Every margin is doubled once at class load: padding 3 to 6, smallGap 2 to 4, arrowInset
		// 2 to 4, bottomMargin 2 to 4, scrollBarOffset -1 to -2.
		markerYOffset = 6;
		padding <<= 1;
		smallGap <<= 1;
		arrowInset <<= 1;
		bottomMargin <<= 1;
		scrollBarOffset <<= 1;
	}
	
	/**
	 * When true, moving past the first or last row jumps to the other end.
	 */
	public	boolean wrap = true;
	/** 0: avance por elementos, 1: avance por páginas, 2: desplazamiento por píxeles. */
	public	byte layoutMode = 0;
	public	MenuItem leftSoftKey, rightSoftKey;

	private	int pressY;
	public	boolean pressed;
	private	boolean suppressClick, handled;
	private	int dragStartOffset;
	
	/**
	 * Receives all synthetic key codes and menu callbacks; most handlers call it without a null
	 * check, so it must be set before input arrives.
	 */
	public	SlotGameCanvas listener;
	
	/** Inicializa el menú con sus coordenadas, tamaño e icono. */
	public MenuList(int mx, int my, int mw, int mh, int iconId) {
		width  = mw;
		height = mh;
		x      = mx;
		y      = my;
		// alignment is fixed to TOP|HCENTER, so paddingX becomes half the width: with width 200,
		// rows are centred at x+100.
		if ((alignment & Graphics.HCENTER)  != 0) paddingX = width >> 1;
		if ((alignment & Graphics.LEFT)     != 0) paddingX = 0;
		iconIndex = iconId;
	}

	/** Agrega un elemento a la lista. */
	public final void addItem(MenuItem item) {
		items.addElement(item);
	}

	/** Para tipos especiales como textlist (2). */
	public final void addTyped(byte type, Object data) {
		// A string array becomes one kind-1 item per string and switches the list to page mode.
		if (type == 2) {
			layoutMode = 1;
			for (int i = 0; i < ((String[])data).length; i++) addItem(new MenuItem((byte)1, ((String[])data)[i]));
		} else {
			addItem(new MenuItem(type, data));
		}
	}

	/** Vacía la lista completa. */
	public final void clear() {
		items.removeAllElements();
	}

	/** Calcula la ventana visible y el desplazamiento inicial. */
	public final void layout() {
		firstVisible = 0;
		contentHeight = 0;
		if (layoutMode != 2) {
			if (!items.isEmpty()) {
				// Skips leading non-selectable rows; if no row is selectable the window starts at
				// the top and no row has the focus.
				while (firstVisible < items.size() && !((MenuItem)items.elementAt(firstVisible)).isSelectable()) firstVisible++;
				focusIndex = firstVisible < items.size() ? firstVisible : -1;
				if (focusIndex < 0) firstVisible = 0;
				lastVisible = firstVisible;
				// Only selectable rows count towards contentHeight in item and page modes.
				for (int i = 0; i < items.size(); i++) {
					MenuItem item = (MenuItem)items.elementAt(i);
					if (item.isSelectable()) {
						contentHeight += item.height;
					}
				}
			} else {
				focusIndex = -1;
			}
		} else if (layoutMode == 2) {
			// Pixel mode keeps every row in the window and focuses row 0, because firstVisible was
			// reset above; contentHeight adds all rows plus 5 pixels of slack.
			if (!items.isEmpty()) {
				focusIndex = firstVisible;
				lastVisible = items.size() - 1;
				contentHeight = 0;
				for (int i = 0; i < items.size(); i++) contentHeight += ((MenuItem)items.elementAt(i)).height;
				contentHeight += 5;
			}
		}
		
		if (leftSoftKey  != null && leftSoftKey.height  > reservedHeight) reservedHeight = (byte)leftSoftKey.height;
		if (rightSoftKey != null && rightSoftKey.height > reservedHeight) reservedHeight = (byte)rightSoftKey.height;
		if (type == 23) reservedHeight = (byte)SlotGameCanvas.backButton.height;
		
		// Fills forward from firstVisible so lastVisible is known before centring.
		fillWindow(false);
		// Example: height 300, reservedHeight 40, bottomMargin 4 gives 256; a 50-pixel icon plus
		// padding 6 leaves 200.
		int maxVisibleHeight = (height - reservedHeight) - bottomMargin;
		if (iconIndex >= 0) maxVisibleHeight -= SlotGameCanvas.images[iconIndex].getHeight() + padding;

		
		if (!items.isEmpty()) {
			// Content that fits is centred: 120 pixels in 200 gives scrollOffset (200-120)>>1 =
			// 40. Otherwise only item mode centres the filled window, and the other modes keep the
			// old offset.
			if (contentHeight < maxVisibleHeight) {
				scrollOffset = (maxVisibleHeight - contentHeight) >> 1;
			}
			else if (layoutMode == 0) {
				int total = 0;
				for (int i = firstVisible; i <= lastVisible; i++) total += ((MenuItem)items.elementAt(i)).height;
				scrollOffset = (maxVisibleHeight - total) >> 1;
			}
		}
	}

	

	public final void paint(Graphics g) {
		int sx = x;
		int sy = y;
		int lx, ty, rx, by;

		// Image 1 ends at iconX, image 2 starts one image-3 width to its right, and the gap
		// between them shows one of frames 3 to 5.
		if (iconIndex >= 0) {
			int titleHeight = SlotGameCanvas.image(3).getHeight();
			int iconX = ((width >> 1) - ((SlotGameCanvas.image(1).getWidth() + SlotGameCanvas.image(2).getWidth() + SlotGameCanvas.image(3).getWidth()) >> 1)) + SlotGameCanvas.image(1).getWidth();
			int iconY = padding + (titleHeight >> 1);

			
			g.drawImage(SlotGameCanvas.image(1), iconX, iconY + 3, Graphics.VCENTER | Graphics.RIGHT);
			
			g.drawImage(SlotGameCanvas.image(2), iconX + SlotGameCanvas.image(3).getWidth(), iconY + 3, Graphics.VCENTER | Graphics.LEFT);
			// Each frame lasts two frameCount ticks: counts 0-1 give image 3, 2-3 image 4, 4-5
			// image 5, then it repeats.
			int loadingAnimIndex = 3 + (SlotGameCanvas.frameCount / 2) % 3;
			g.drawImage(SlotGameCanvas.image(loadingAnimIndex), iconX, iconY, Graphics.VCENTER | Graphics.LEFT);

			// Rows start below the icon block; handleRelease and getViewHeight subtract the same
			// amount.
			sy += SlotGameCanvas.images[iconIndex].getHeight() + smallGap + padding;
		}

		
		if (leftSoftKey != null && leftSoftKey.isSelectable()) leftSoftKey.paint(g, x + arrowInset, y + height - bottomMargin, Graphics.BOTTOM | Graphics.LEFT);
		if (rightSoftKey != null && rightSoftKey.isSelectable()) rightSoftKey.paint(g, x + width - arrowInset, y + height - bottomMargin, Graphics.BOTTOM | Graphics.RIGHT);

		boolean canUp = canScrollUp();
		boolean canDown = canScrollDown();
		
		if (canUp || canDown) {
			// images[10] holds both arrows stacked, each half its height; clipping shows the top
			// half for up and the lower half for down, both near the screen bottom. Type 22
			// instead puts images[11] halves just above and just below the list box.
			if (type != 22) {
				Image arrowImg;
				int arrowWidth = (arrowImg = SlotGameCanvas.images[10]).getHeight() >> 1;
				int arrowY = SlotGameCanvas.screenHeight - (arrowWidth << 1) + scrollBarOffset; 
				if (canUp) {
					g.setClip(x, arrowY - 1, width, arrowWidth);
					g.drawImage(arrowImg, x + (width >> 1), arrowY - 1, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 480, SlotGameCanvas.screenHeight);
				}
				if (canDown) {
					g.setClip(x, arrowY + arrowWidth, width, arrowWidth);
					g.drawImage(arrowImg, x + (width >> 1), arrowY, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 480, SlotGameCanvas.screenHeight);
				}
			} else {
				Image arrowImg;
				int arrowD = (arrowImg = SlotGameCanvas.images[11]).getHeight() >> 1;
				if (canUp) {
					g.setClip(x, y - 1 - arrowD, width, arrowD);
					g.drawImage(arrowImg, x + (width >> 1), y - 1 - arrowD, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 480, SlotGameCanvas.screenHeight);
				}
				if (canDown) {
					g.setClip(x, y + height + 1, width, arrowD);
					g.drawImage(arrowImg, x + (width >> 1), y + height + 1 - arrowD, Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 480, SlotGameCanvas.screenHeight);
				}
			}
		}

		
		// Clip bounds handed to each item; only pixel mode narrows them to the list area, so rows
		// scrolled partly out are cut.
		lx = 0;
		ty = 0;
		rx = 480;
		by = SlotGameCanvas.screenHeight;
		if (layoutMode == 2) {
			if (type == 22) {
				lx = x;
				ty = y;
				rx = x + width;
				by = y + height;
			}
			else {
				lx = x;
				ty = sy;
				rx = x + width;
				by = y + height - reservedHeight - bottomMargin;
			}
			g.setClip(lx, ty, rx - lx, by - ty);
		}

		
		sx += paddingX;
		sy += scrollOffset;
		
		// In pixel mode scrollOffset is the content position, so the heights of the skipped rows
		// are added back to place firstVisible where it really lies.
		if (layoutMode == 2) {
			for (int i = 0; i < firstVisible; i++) sy += ((MenuItem)items.elementAt(i)).height;
		}

		if (!items.isEmpty()) {
			for (int i = firstVisible; i <= lastVisible; i++) {
				MenuItem it = (MenuItem)items.elementAt(i);
				// Kinds 0 and 4 show focus as image 9 drawn above the row, and are painted with
				// selectedFlag cleared for that call only, then restored.
				if (it.kind != 0 && it.kind != 4) {
					it.paint(g, sx, sy, alignment, lx, ty, rx, by);
				} else if (focusIndex == i) {
					g.drawImage(SlotGameCanvas.image(9), sx, sy - markerYOffset, Graphics.TOP | Graphics.HCENTER);
					int oldSel = it.selectedFlag;
					it.selectedFlag = 0;
					it.paint(g, sx, sy, alignment, lx, ty, rx, by);
					it.selectedFlag = oldSel;
				} else {
					it.paint(g, sx, sy, alignment, lx, ty, rx, by);
				}
				sy += it.height;
			}
		}

		
		if (layoutMode == 2) g.setClip(0, 0, 480, SlotGameCanvas.screenHeight);
	}

	public final void handlePress(int px, int py) {
		// handled is set when a press lands on an arrow zone, so the following release does not
		// also select a row.
		handled = false;
		
		// Presses in a soft key corner, twice its paddingX wide and twice its height tall, are
		// left to handleRelease, which fires the key only while pressed is false.
		if (leftSoftKey != null && px < (leftSoftKey.paddingX << 1) && py > SlotGameCanvas.screenHeight - (leftSoftKey.height << 1)) return;
		if (rightSoftKey != null && px > 480 - (rightSoftKey.paddingX << 1) && py > SlotGameCanvas.screenHeight - (rightSoftKey.height << 1)) return;
		
		if (type != 22) {
			Image arrowImg;
			if ((arrowImg = SlotGameCanvas.images[10]) != null) {
				int wt = arrowImg.getWidth();
				int ht = arrowImg.getHeight() >> 1;
				int arrowY = SlotGameCanvas.screenHeight - (ht << 1) + scrollBarOffset;
				// For types other than 22 any press at or below the arrow strip is consumed;
				// inside the image width the upper half sends KEY_NUM2 and the lower half
				// KEY_NUM8.
				if (py >= arrowY - 1) {
					handled = true;
					if (px >= x + (width >> 1) - (wt >> 1) && px <= x + (width >> 1) + (wt >> 1)) {
						if (canScrollUp() && py < arrowY + ht) listener.keyPressed(Canvas.KEY_NUM2);
						if (canScrollDown() && py >= arrowY + ht) listener.keyPressed(Canvas.KEY_NUM8);
					}
					return;
				}
			}
		} else {
			Image arrowImg;
			int wt = (arrowImg = SlotGameCanvas.images[11]).getWidth();
			int ht = arrowImg.getHeight() >> 1;
			int upY = y - ht - 1;
			int downY = y + height + 1;
			if (px >= x + (width >> 1) - wt && px <= x + (width >> 1) + wt) {
				if (canScrollUp() && py >= upY - ht && py <= upY + ht) {
					handled = true;
					listener.keyPressed(Canvas.KEY_NUM2);
					return;
				} else if (canScrollDown() && py >= downY && py <= downY + ht + ht) {
					handled = true;
					listener.keyPressed(Canvas.KEY_NUM8);
					return;
				}
			}
		}

		// Only a press within the list's vertical span can start a drag; it records the start y
		// and either firstVisible (item mode) or scrollOffset (pixel mode).
		if (py >= y && py <= y + height) {
			pressed = true;
			suppressClick = false;
			pressY = py;
			if (layoutMode == 0) dragStartOffset = firstVisible;
			else if (layoutMode == 2) {
				dragStartOffset = scrollOffset;
			}
		}
	}

	/** Procesa una suelta de clic para ejecutar la acción del elemento seleccionado o de los softkeys. */
	public final void handleRelease(int px, int py) {
		pendingScroll = 0;

		// Type 0 treats the 40x40 bottom-left corner as the left soft key.
		if (type == 0) {
			if (px < 40 && py > SlotGameCanvas.screenHeight - 40) {
				listener.keyPressed(-6);
				return;
			}
		}
		if (leftSoftKey != null && !pressed && px < (leftSoftKey.paddingX << 1) && py > SlotGameCanvas.screenHeight - (leftSoftKey.height << 1)) {
			listener.keyPressed(-6);
			return;
		}
		if (rightSoftKey != null && !pressed && px > 480 - (rightSoftKey.paddingX << 1) && py > SlotGameCanvas.screenHeight - (rightSoftKey.height << 1)) {
			listener.keyPressed(-7);
			return;
		}
		pressed = false;
		
		// A drag that moved the window sets suppressClick, so that release selects nothing.
		if (suppressClick) {
			suppressClick = false;
			return;
		}
		if (handled) return;

		// Rows are assumed to share item 0's height. Example: y 20, scrollOffset 40, no icon,
		// 30-pixel rows, py 125 gives 65/30 = 2, so row firstVisible+2.
		if (layoutMode == 0 && listener != null && !items.isEmpty()) {
			if (iconIndex >= 0) py -= SlotGameCanvas.images[iconIndex].getHeight() + smallGap + padding;
			py -= scrollOffset;
			py -= y;
			int row = py / ((MenuItem)items.elementAt(0)).height + firstVisible;
			MenuItem it = null;
			// An index past the list makes elementAt throw, leaving it null.
			try {
				it = (MenuItem)items.elementAt(row);
				// The hit box is centred at x+width/2, as wide as the item's paddingX+10 but at
				// least two fifths of the width, plus 5 pixels each side; width 200 accepts px
				// strictly within 45 of the centre.
				int w = it.paddingX + 10;
				int cx = x + width / 2;
				int wid = w < (width << 1) / 5 ? (width << 1) / 5 : w;
				if (px <= cx - wid / 2 - 5 || px >= cx + wid / 2 + 5) it = null;
			} catch (Exception e) {
			}
			// A hit on an activatable row focuses it and sends -5 as a select key.
			if (it != null && it.canActivate()) {
				focusIndex = row;
				listener.keyPressed(-5);
			}
		}
	}

	/** Controla el desplazamiento vertical al arrastrar el dedo sobre la lista táctil. */
	public final void handleDrag(int py) {
		if (!pressed) return;
		// Whole rows scrolled equal drag distance over row height: dragging up 65 pixels with
		// 30-pixel rows shifts by 2.
		if (layoutMode == 0 && !items.isEmpty()) {
			int ih = ((MenuItem)items.elementAt(0)).height; 
			int newIndex = dragStartOffset + ((pressY - py) / ih);

			if (newIndex != firstVisible) suppressClick = true;
			int size = items.size();
			// The shift is clamped so the window keeps its size and stays inside 0..size-1.
			int diff = newIndex - firstVisible;
			if (diff + lastVisible >= size) diff = size - lastVisible - 1;
			if (diff + firstVisible < 0) diff = -firstVisible;

			firstVisible += diff;
			lastVisible += diff;

			if (focusIndex < firstVisible) {
				focusIndex = firstVisible;
			} else if (focusIndex > lastVisible) {
				focusIndex = lastVisible;
			}
		} else if (layoutMode == 2) {
			// A positive starting offset means the content was centred because it fits, so no drag
			// scrolling happens.
			if (dragStartOffset > 0) return;
			int diff = pressY - py;
			// The offset follows the finger, clamped between 0 and viewHeight-contentHeight-1.
			scrollOffset = dragStartOffset - diff;
			if (scrollOffset > 0) scrollOffset = 0;
			if (scrollOffset < getViewHeight() - contentHeight - 1) scrollOffset = getViewHeight() - contentHeight - 1;
			fillWindow(false);
		}
	}

	/** Recibe los códigos de tecla y de acción propios del juego. */
	public final void handleKey(int keyCode, int gameAction) {
		// Confirm order: a left soft key with a target switches screen and then notifies;
		// otherwise a focused row with a target switches screen without notifying; otherwise the
		// row is reported unless the type is 17, 11, 24 or 13, which fall back to the left soft
		// key action.
		if (keyCode == 1 || keyCode == 13 || gameAction == 3) {
			if (leftSoftKey != null || focusIndex >= 0) {
				if (leftSoftKey != null && leftSoftKey.isSelectable() && leftSoftKey.target != null) {
					if (leftSoftKey.target.type == 2) listener.updateTopItem(leftSoftKey.target);
					listener.currentScreen = leftSoftKey.target;
					listener.onMenuAction(this, leftSoftKey);
					return;
				}  else if (focusIndex >= 0 && ((MenuItem)items.elementAt(focusIndex)).target != null) {
					MenuItem it = (MenuItem)items.elementAt(focusIndex);
					if (it.target.type == 2) listener.updateTopItem(it.target);
					listener.currentScreen = it.target;
					return;
				} 
				
				else if (focusIndex >= 0 && type != 17 && type != 11 && type != 24 && type != 13) {
					listener.onMenuAction(this, (MenuItem)items.elementAt(focusIndex));
					return;
				}
				if (leftSoftKey != null && leftSoftKey.isSelectable()) listener.onMenuAction(this, leftSoftKey);
			}
		} else if (keyCode == 2) {
			MenuItem softKey;
			if ((softKey = rightSoftKey) != null && softKey.isSelectable()) {
				listener.onMenuAction(this, softKey);
				if (softKey.target != null) {
					if (softKey.target.type == 2) listener.updateTopItem(softKey.target);
					listener.currentScreen = softKey.target;
				}
			}
			return;
		} else {
			while (focusIndex != -1) {
				// Key 16 or action 5 moves down, key 10 or action 4 moves up; pixel mode only
				// records the direction.
				if (keyCode == 16 || gameAction == 5) {
					if (layoutMode == 2) pendingScroll = 1;
					else moveFocus(false);
				} else if (keyCode == 10 || gameAction == 4) {
					if (layoutMode == 2) pendingScroll = -1;
					else moveFocus(true);
				}
				if (items.size() == 0 || focusIndex != -1 || (((MenuItem)items.elementAt(focusIndex)).isSelectable() && ((MenuItem)items.elementAt(focusIndex)).canActivate())) break;
			}
			// Left/right keys go to the focused item, and its resulting value is reported through
			// onToggle.
			if (keyCode == 14 || gameAction == 7) {
				if (focusIndex != -1 && items.size() > 0) {
					MenuItem im = (MenuItem)items.elementAt(focusIndex);
					im.handleKey(14);
					listener.onToggle(im, im.value);
				}
				return;
			} else if (keyCode == 12 || gameAction == 6) {
				if (focusIndex != -1 && items.size() > 0) {
					MenuItem im = (MenuItem)items.elementAt(focusIndex);
					im.handleKey(12);
					listener.onToggle(im, im.value);
				}
				return;
			}
		}
	}

	

	public final void resetScroll() {
		pendingScroll = 0;
	}

	/**
	 * Repeats the stored direction, 8 pixels per call, until resetScroll or a release clears it.
	 */
	public final void applyPendingScroll() {
		if (layoutMode != 2) return;
		if (pendingScroll == 1) {
			moveFocus(false);
		} else if (pendingScroll == -1) {
			moveFocus(true);
		}
	}

	/**
	 * Moves focus one step, or one page in page mode, sliding the window and refilling it with
	 * fillWindow. In pixel mode it scrolls 8 pixels instead.
	 */
	private void moveFocus(boolean up) {
		int size = items.size();
		if (up) {
			if (focusIndex > 0 || layoutMode == 2) {
				if (layoutMode == 1) {
					// Page mode shows the previous page, filled backward from the row before the
					// current first one.
					if (firstVisible - 1 >= 0) {
						lastVisible = firstVisible - 1;
						focusIndex = lastVisible;
						fillWindow(up);
						return;
					}
				}
				else if (layoutMode != 2) {
					int previousFocus = focusIndex;
					focusIndex--;
					// Non-activatable rows are skipped; if none is found above, the old focus is
					// restored and the window is left as adjusted.
					while (!((MenuItem)items.elementAt(focusIndex)).canActivate()) {
						focusIndex--;
						if (focusIndex < 0) {
							focusIndex = previousFocus;
							break;
						}
						else if (focusIndex < firstVisible) {
							lastVisible--;
							fillWindow(up);
						}
					}
					if (focusIndex < firstVisible) {
						lastVisible--;
						fillWindow(up);
						return;
					}
				} else if (canScrollUp()) {
					scrollOffset += 8;
					fillWindow(true);
				}
			} else if (wrap) {
				// Wrapping from the top focuses the last row and fills backward so the list bottom
				// is shown.
				focusIndex = size - 1;
				lastVisible = size - 1;
				fillWindow(up);
			}
		}
		else {
			if (focusIndex < size - 1 || layoutMode == 2) {
				if (layoutMode == 1) {
					if (lastVisible + 1 < size) {
						firstVisible = lastVisible + 1;
						focusIndex = firstVisible;
						fillWindow(up);
						return;
					}
				} 
				else if (layoutMode != 2) {
					int previousFocus = focusIndex;
					focusIndex++;
					while (!((MenuItem)items.elementAt(focusIndex)).canActivate()) {
						focusIndex++;
						if (items.size() <= focusIndex) {
							focusIndex = previousFocus;
							break;
						}
						else  if (focusIndex > lastVisible) {
							firstVisible++;
							fillWindow(up);
						}
					}
					if (focusIndex > lastVisible) {
						firstVisible++;
						fillWindow(up);
						return;
					}
				} else if (canScrollDown()) {
					scrollOffset -= 8;
					fillWindow(false);
				}
			} else if (wrap) {
				focusIndex = 0;
				firstVisible = 0;
				lastVisible = 0;
				fillWindow(up);
			}
		}
	}

	/**
	 * Slides the window down one row at a time, keeping its row count, until focusIndex is inside
	 * it.
	 */
	public final void keepFocusVisible() {
		while (focusIndex > lastVisible) {
			firstVisible++;
			lastVisible++;
		}
	}

	/**
	 * Free height is the box height minus the icon block and reserved bottom space. With 200
	 * pixels and 30-pixel rows, six rows fit.
	 */
	private void fillWindow(boolean up) {
		int size = items.size();
		int maxVisibleHeight = this.height;
		if (iconIndex >= 0) maxVisibleHeight -= SlotGameCanvas.images[iconIndex].getHeight() + smallGap;
		if (reservedHeight > 0) maxVisibleHeight -= reservedHeight + bottomMargin;
		if (layoutMode != 2) {
			if (up) {
				for (int i = lastVisible + 1; --i >= 0;) {
					MenuItem it = (MenuItem)items.elementAt(i);
					if (maxVisibleHeight - it.height < 0) return;
					firstVisible = i;
					maxVisibleHeight -= it.height;
				}
				return;
			} else {
				for (int i = firstVisible; i < size; i++) {
					MenuItem item = (MenuItem)items.elementAt(i);
					if (maxVisibleHeight - item.height < 0) return;
					lastVisible = i;
					maxVisibleHeight -= item.height;
				}
				return;
			}
		} else {
			// Rows covered by -scrollOffset are skipped, then one is stepped back so a partly
			// hidden row is drawn: offset -70 with 30-pixel rows ends at row 2, spanning 60 to 90.
			int sum = -scrollOffset;
			firstVisible = 0;
			while (sum > 0) {
				sum -= ((MenuItem)items.elementAt(firstVisible)).height;
				firstVisible++;
			}
			if (firstVisible > 0) firstVisible--;
			if (firstVisible > items.size() - 1) firstVisible = items.size() - 1;
			lastVisible = firstVisible;
			while (maxVisibleHeight > 0 && lastVisible < items.size() - 1) {
				maxVisibleHeight -= ((MenuItem)items.elementAt(lastVisible)).height;
				lastVisible++;
			}
		}
	}

	/**
	 * True when the row above the window is selectable, or in pixel mode when content is scrolled
	 * up.
	 */
	private boolean canScrollUp() {
		if (firstVisible > 0 && ((MenuItem)items.elementAt(firstVisible - 1)).isSelectable()) return true;
		if (layoutMode == 2 && scrollOffset < 0) return true;
		return false;
	}

	private boolean canScrollDown() {
		if (lastVisible < items.size() - 1 && ((MenuItem)items.elementAt(lastVisible + 1)).isSelectable()) return true;
		if (layoutMode == 2) {
			if (-scrollOffset <= contentHeight - getViewHeight()) return true;
			return false;
		}
		// Item and page modes compare the scrolled amount with content height minus the box height
		// net of reserved space.
		if (-scrollOffset < contentHeight - height + reservedHeight) return true;
		return false;
	}

	/**
	 * Example: height 300, no icon, reservedHeight 40, bottomMargin 4 gives 254; type 22 keeps the
	 * full height minus 2.
	 */
	private int getViewHeight(){
		int doubleIconHeight = 0;
		// The title icon takes its height and gaps, as in paint.
		if (iconIndex >= 0) doubleIconHeight =  SlotGameCanvas.images[iconIndex].getHeight() + smallGap + padding;
		int emb = this.height;
		if (type != 22) emb -=  doubleIconHeight + reservedHeight + bottomMargin;
		emb -=2;
		return emb;
	}


	/**
	 * Resets every item and drops both soft keys; the items themselves stay in the list.
	 */
	public final void clearSoftKeys() {
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem)items.elementAt(i);
			item.reset();
		}
		leftSoftKey = null;
		rightSoftKey = null;
	}
}
