/*
 * Draws every screen of the game on an LCDUI canvas, reading and writing static state shared with
 * GameLoop (screenState, currentScreen, menuCursor, shakeTimer, paused). The constructor must run
 * before any drawing helper, because it records the screen size and line height and loads the font
 * strip that drawText and getTextWidth depend on. paint picks a layout from screenState: splash,
 * loading, menu or in-game map with HUD. Every piece of text goes through drawText, which blits
 * 5x5 glyph cells clipped from the font strip. Key presses are only stored in GameLoop.keyCode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {
    /**
     * Font height plus 4 pixels of padding, so 9 while getFontHeight returns 5; sets the soft-key
     * bar height and the version text position.
     */
    static int lineHeight;
    static int screenWidth;
    static int screenHeight;
    /**
     * Sign of the current shake offset, negated once per in-game frame so the map jitters left and
     * right.
     */
    static byte shakeDirection = -1;
    /**
     * Stays null if loading failed, in which case drawText returns at once and getTextWidth
     * reports 0.
     */
    static Image fontImage;

    /**
     * The static fields are written here, so the static drawing helpers use wrong sizes until a
     * MenuCanvas has been built.
     */
    public MenuCanvas(Midlet midlet) {
    	screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        lineHeight = getFontHeight( true ) + 4;
        try {
			fontImage = Image.createImage("/art/5cm_font.png");
		} catch (IOException e) {
			// without the font image no text is drawn
		}
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        // Pauses only in states other than 0 and 4, and not on screen 6; state 4 is handled by the
        // check below instead.
        if(GameLoop.currentScreen != 6 && GameLoop.screenState != 4 && GameLoop.screenState != 0) {
            GameLoop.paused = true;
        }
        
    	
        // Leaving state 4 with the minimap closed, no briefing open and mission stage not 2
        // switches to screen 7.
        if(GameLoop.screenState == 4 && GameLoop.briefingIndex == -1 && !TileMap.minimapShown && GameLoop.missionStage != 2) {
        	GameLoop.loadScreen(7);
        }
    }

    /**
     * Keys are ignored in states 1 and 3; otherwise the raw code overwrites any earlier stored
     * press.
     */
    protected final void keyPressed( int id ) {
        if(GameLoop.screenState == 3 || GameLoop.screenState == 1) {
            return;
        }

        GameLoop.keyCode = id;
	}

    protected final void keyReleased( int id ) {
        if(GameLoop.screenState == 3 || GameLoop.screenState == 1 || GameLoop.missionStage == 1) {
            return;
        }

	}
	
    public final void paint(Graphics g) {
        switch(GameLoop.screenState) {
        case 0:
            if(GameLoop.splashImage != null) {
                g.setColor( 255, 255, 255 );
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(GameLoop.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        case 1:
        case 3:
            g.setColor( 0 );
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(GameLoop.splashImage != null) {
                g.drawImage(GameLoop.splashImage, screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
            }

            drawText(g, GameLoop.strings[4], screenWidth >> 1, screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM, true);
            break;
        case 2:
            g.setColor( 0 );
            g.fillRect(0, 0, screenWidth, screenHeight);
            // On return to the paused menu, main.mid is reloaded and started unless
            // mainMusicPlaying is already set.
            if(GameLoop.paused && !GameLoop.mainMusicPlaying) {
                GameLoop.stopMusic();
                GameLoop.loadMusic("main.mid");
                GameLoop.startMusic(1);
            }

            // The paused view shows only a 32-pixel band of the splash image and one soft key,
            // then returns so the title soft keys after the switch are not drawn.
            if(GameLoop.paused && GameLoop.currentScreen != 6) {
                if(GameLoop.splashImage != null) {
                    g.setClip(0, 24, screenWidth, 32);
                    g.drawImage(GameLoop.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                drawSoftKeys(g, GameLoop.strings[23], "");
                return;
            }

            // Screens 1, 3 and 8 upward show menuLabels[0] as wrapped text; on screen 3 its y is
            // 90 minus menuTimer, e.g. 40 when the timer is 50, so the text rises as the timer
            // grows.
            if(GameLoop.currentScreen == 1 || GameLoop.currentScreen == 3 || GameLoop.currentScreen >= 8) {
                int yOffset = 0;
                byte anchor = Graphics.HCENTER | Graphics.TOP;
                int textX = screenWidth >> 1;
                if(GameLoop.currentScreen == 3) {
                    yOffset = -50 + GameLoop.menuTimer;
                } else if(GameLoop.currentScreen == 1) {
                    // With anchor 0, drawText makes no horizontal or vertical adjustment, so the
                    // text starts at x 15.
                    anchor = 0;
                    textX = 15;
                    yOffset = -15;
                }

                drawWrappedText(g, GameLoop.menuLabels[0], textX, 40 - yOffset, screenWidth, screenHeight, anchor, true);
            } else {
                if(GameLoop.currentScreen == 2) {
                    drawToggles(g);
                } else {
                    drawList(g, screenWidth / 2, 45, screenWidth, 100, GameLoop.menuLabels, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
                }
            }

            // Title strip: the splash image is shifted up 22 pixels and clipped to rows 2 to 37
            // above the menu content.
            g.setClip(0, 2, screenWidth, 36);
            g.drawImage(GameLoop.splashImage, 0, -22, Graphics.TOP | Graphics.LEFT);
            if(GameLoop.currentScreen == 0) {
                drawText(g, GameLoop.versionText, screenWidth - 2, screenHeight - lineHeight - 2, Graphics.RIGHT | Graphics.BOTTOM, true);
            }
            break;
        case 4:
            g.setColor( 9340023 );
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(GameLoop.map != null) {
                if(TileMap.minimapShown) {
                    TileMap.drawMap(g);
                } else if(GameLoop.briefingIndex == -1 || GameLoop.gameTime < GameLoop.briefingUntil) {
                    // screen shake: flips direction every frame and halves in strength
                    shakeDirection = (byte)(-shakeDirection);
                    // With shakeTimer 8 the offsets over successive frames are 8, -4, 2, -1, then
                    // 0 once the halving reaches zero.
                    int shake = GameLoop.shakeTimer * shakeDirection;
                    GameLoop.shakeTimer >>= 1;
                    g.translate(-GameLoop.cameraX + shake, -GameLoop.cameraY);
                    TileMap.drawTiles(g);
                    // Undoes the camera and shake translate so the HUD and buttons draw in screen
                    // coordinates.
                    g.translate(GameLoop.cameraX - shake, GameLoop.cameraY);
                }
            }

            if(!TileMap.minimapShown) {
                drawSoftKeys(g, GameLoop.title, GameLoop.subtitle);
            }

            int centerY = screenHeight >> 1;
            int centerX = screenWidth >> 1;
            if(!TileMap.minimapShown) {
                GameLoop.paintHud(g);
            }

            if(GameLoop.briefingShown) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // An 80-pixel-wide button, 11 pixels high, centred horizontally with its top at
                // mid-screen, behind strings[4].
                drawRoundButton(g, centerX - 40, centerY, 80, getFontHeight(false) + 6, false);
                drawText(g, GameLoop.strings[4], centerX, centerY + 3, Graphics.HCENTER | Graphics.TOP, false);
            }
        }

        if(GameLoop.screenState == 2) {
            drawSoftKeys(g, GameLoop.title, GameLoop.subtitle);
        }

    }

    /**
     * Wraps menuCursor into range first (past the end becomes 0, below 0 becomes the last item),
     * then draws only the window of rows that fits in h. With h 100 and rows of 9, 11 rows fit;
     * for 20 items and cursor 15, first becomes 20 - 11 = 9, so the window pins to the end, while
     * cursor 3 gives first 0. With fewer items than rows the negative start is clamped to 0.
     */
    public static final void drawList(Graphics g, int x, int y, int w, int h, String[] items, int bg, int anchor) {
        if(items == null) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int count = items.length;
        if(GameLoop.menuCursor >= count) {
            GameLoop.menuCursor = 0;
        }

        if(GameLoop.menuCursor < 0) {
            GameLoop.menuCursor = count - 1;
        }

        boolean useHighlightFont = GameLoop.screenState == 2;
        int rowHeight = getFontHeight(useHighlightFont) + 4;
        int visibleRows = h / rowHeight;
        int first = Math.max(0, GameLoop.menuCursor - visibleRows + 1);
        if(GameLoop.menuCursor >= count - visibleRows) {
            first = count - visibleRows;
        }

        if(first < 0) {
            first = 0;
        }

        int last = Math.min(first + visibleRows, count);

        for(int i = first; i < last; ++i) {
            if(i == GameLoop.menuCursor) {
                if(GameLoop.screenState == 4) {
                	g.setColor( 9407350 );
                }                else {
                	g.setColor( 16758019 );
                }

                // The highlight bar spans the full width and starts 2 pixels above the text top.
                g.fillRect(0, y + (GameLoop.menuCursor - first) * rowHeight - 2, screenWidth, rowHeight);
                g.setColor( 0xFFFFFF);
            } else {
            	g.setColor( 9407350 );
            }

            drawText(g, items[i], x, y + (i - first) * rowHeight, anchor, useHighlightFont);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The list is left-aligned at x 50, with a circle per soundOptions entry at x 9, filled green
     * when the option is true. Rows step by 9 pixels, matching drawList's rows since every font is
     * 5 high.
     */
    public static final void drawToggles(Graphics g) {
        drawList(g, 50, 45, screenWidth, 100, GameLoop.menuLabels, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);

        for(int i = 0; i < GameLoop.soundOptions.length; ++i) {
        	g.setGrayScale( 100 );
            g.drawArc(9, 44 + i * (getFontHeight(true) + 4), 7, 7, 0, 360);
            if(GameLoop.soundOptions[i]) {
            	g.setColor( 49152 );
                g.fillArc(10, 45 + i * (getFontHeight(true) + 4), 6, 6, 0, 360);
            }
        }

    }

    /**
     * Both styles fill orange, outline in black and add a white rounded outline 1 pixel inside;
     * only the fill and outer border change shape with rounded.
     */
    public static final void drawRoundButton(Graphics g, int x1, int y1, int width, int height, boolean rounded) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(!rounded) {
        	g.setColor( 16758019 );
            g.fillRect(x1, y1, width, height);
            g.setColor( 0 );
            g.drawRect(x1, y1, width, height);
            g.setColor( 0xFFFFFF );
            g.drawRoundRect(x1 + 1, y1 + 1, width - 2, height - 2, 4, 4);
        } else {
        	g.setColor( 16758019 );
            g.fillRoundRect(x1, y1, width, height, 4, 4);
            g.setColor( 0 );
            g.drawRoundRect(x1, y1, width, height, 4, 4);
            g.setColor( 0xFFFFFF);
            g.drawRoundRect(x1 + 1, y1 + 1, width - 2, height - 2, 4, 4);
        }

    }

    /**
     * Draws nothing when both labels are empty. In state 2 a full-width bar sits behind both
     * labels; otherwise each non-empty label gets its own rounded button 6 pixels wider than its
     * text and 9 high. For a two-letter label that is 16 pixels wide at the bottom-left.
     */
    public static final void drawSoftKeys(Graphics g, String left, String right) {
        if( left.equals("") && right.equals("") ) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        boolean useHighlightFont = GameLoop.screenState == 2;
        if(useHighlightFont) {
        	g.setColor( 9407350 );
            g.fillRect(0, screenHeight - lineHeight - 1, screenWidth - 1, lineHeight);
            g.setColor( 0 );
            g.drawRect(0, screenHeight - lineHeight - 1, screenWidth - 1, lineHeight);
        } else {
            if( !left.equals("") ) {
                drawRoundButton(g, 0, screenHeight - getFontHeight(useHighlightFont) - 5, getTextWidth(left, useHighlightFont) + 6, getFontHeight(useHighlightFont) + 4, true);
            }

            if( !right.equals("") ) {
                drawRoundButton(g, screenWidth - getTextWidth(right, useHighlightFont) - 7, screenHeight - getFontHeight(useHighlightFont) - 5, getTextWidth(right, useHighlightFont) + 6, getFontHeight(useHighlightFont) + 4, true);
            }
        }

        drawText(g, left, 4, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM, useHighlightFont);
        drawText(g, right, screenWidth - 4, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM, useHighlightFont);
    }

    /**
     * Anchors move the start point using the fixed 5-pixel glyph width. Each glyph is drawn by
     * clipping to one 5x5 cell and offsetting the whole strip so the wanted cell lands there: 'B'
     * is code 66, glyph 33, so the strip is drawn at x - 165.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor, boolean useHighlightFont) {
    	if(fontImage == null){
    		return;
    	}
    	// the font strip holds one row of 5x5 glyphs per font
    	int fontRow = useHighlightFont?0:1;
        int length = text.length();
        if((anchor & Graphics.RIGHT) != 0) {
            x -= getTextWidth(text, useHighlightFont);
        } else if((anchor & Graphics.HCENTER) != 0) {
            x -= getTextWidth(text, useHighlightFont) / 2;
        }

        if((anchor & Graphics.BOTTOM) != 0) {
            y -= 5;
        } else if((anchor & Graphics.VCENTER) != 0) {
            y -= 3;
        }



        // Each glyph advances x by 5 before drawing, so this step back makes the first glyph start
        // at the anchored x.
        x -= 5;

        for(int i = 0; i < length; ++i) {
            int code = text.charAt(i);
            // Lowercase and other codes from 'a' up to 223 are shifted down 32; the range stops
            // before 224 so accented letters reach the mapping below.
            if(code >= 'a' && code < 224) {
                code -= 32;
            }

            // accented vowels are drawn as the base letter plus an accent glyph
            int style = -1;
            // For example 233 (é in Latin-1) gives style 1 and base letter 'E', and the accent
            // uses glyph 62.
            if(code >= 224 && code <= 226) {
                style = code - 224;
                code = 'A';
            } else if(code >= 232 && code <= 234) {
                style = code - 232;
                code = 'E';
            } else if(code >= 236 && code <= 239) {
                style = code - 236;
                code = 'I';
            } else if(code >= 242 && code <= 244) {
                style = code - 242;
                code = 'O';
            } else if(code >= 249 && code <= 251) {
                style = code - 249;
                code = 'U';
            } else if(code == ' ') {
                x += 5;
                continue;
            }

            if(code >= '!') {
                int glyph = code - '!';
                x += 5;
                g.setClip(x, y, 5, 5);
                // Anchor 20 is TOP | LEFT.
                g.drawImage(fontImage, x - glyph * 5, y - fontRow * 5, 20);
                if(style >= 0) {
                    glyph = 63 - style;
                    g.setClip(x, y - 2, 5, 5);
                    // The accent cell is drawn 2 pixels higher than the letter.
                    g.drawImage(fontImage, x - glyph * 5, y - fontRow * 5 - 2, 0);
                }

                if(code == 'N' || code == 'M' || code == 138) {
                    ++x;
                }
            }
        }

        // Resets the clip so later drawing is not confined to the last glyph cell.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Every font is 5 pixels high, whichever flag is passed.
     */
    public static final int getFontHeight(boolean useHighlightFont) {
        return 5;
    }

    /**
     * The trailing space lets the last word be found like the others. Each pass moves searchPos to
     * the next space and keeps extending while the text from lineStart still fits; once it does
     * not, the line ends at the previous space. With maxWidth 40, "GO TO BASE" gives "GO TO" (25
     * pixels), because "GO TO BASE" needs 50, then "BASE". Lines are 7 pixels apart.
     */
    public static final void drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int maxY, int anchor, boolean useHighlightFont) {
        if(text == null || text.compareTo("") == 0) {
            return;
        }

        text = text + " ";
        int lineStart = 0;
        int lineIndex = 0;
        int searchPos = 0;
        int fontHeight = getFontHeight(useHighlightFont);
        String line = null;

        while(true) {
            int lineEnd = searchPos;
            int newline = text.indexOf('\n', searchPos);
            searchPos = text.indexOf(' ', searchPos + 1);
            // A newline before the next space ends the line just after it; drawText draws nothing
            // for codes below '!'.
            if(newline <= searchPos && newline >= 0) {
                // an explicit line break ends the line
                lineEnd = searchPos = newline + 1;
            } else if(searchPos < 0) {
                searchPos = text.length();
            } else if(getTextWidth(text.substring(lineStart, searchPos), useHighlightFont) < maxWidth) {
                continue;
            }

            if(text.charAt(lineStart) == ' ') {
                ++lineStart;
            }

            line = text.substring(lineStart, lineEnd);
            int lineY = y + lineIndex * (fontHeight + 2);
            // Only in state 2 are lines outside 0 to maxY skipped.
            if(lineY > 0 && lineY < maxY || GameLoop.screenState != 2) {
                drawText(g, line, x, lineY, anchor, useHighlightFont);
            }

            ++lineIndex;
            lineStart = lineEnd;
            if(searchPos >= text.length()) {
                return;
            }
        }
    }

    /**
     * Every character, including a space, counts as 5 pixels, the same advance drawText uses.
     */
    public static final int getTextWidth(String str, boolean useHighlightFont) {
    	if(fontImage == null){
    		return 0;
    	}
        return 5 * str.length();
    }
}
