package unnamed;

import com.iplay._3dpool3.Pool3;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu side: the pages of screens 4 and 7, the loading screens, the dialogs that PoolCanvas
 * opens during a game, and the text. Every message is a line of /strings_en.txt, named by its
 * index; a '%' in a line stands for a number, and a '|' breaks the line.
 */
public final class GameEngine {
    /**
     * The open page: 1 main menu, 2 quick match, 12 next tour open, 13 tour map, 17 challenge
     * list, 26 new stages open; 0 while a game is on.
     */
    public static int state;
    public static int busy;
    /**
     * The open dialog (showDialog), or -1.
     */
    public static int mode = -1;
    public static boolean needsRedraw;
    /**
     * Passes left during which update ignores the keys.
     */
    public static int inputDelay;
    /**
     * The stage tiles of the tour map's row while the map is up, else null; InputController
     * takes the keys while inputLocked.
     */
    public static byte[] tiles;
    public static boolean inputLocked;
    /**
     * Dialog parameters: string ids and numbers in slots 100..121, the label number in 200.
     */
    public static int[] dialogArgs = new int[201];
    public static int matchType;
    public static int gameMode;
    public static int ruleSet;
    public static int layoutIndex = 99;
    public static int category;
    public static int stage;
    /**
     * The matchType of the game in play; demo and challenge sequences may be skipped in 1 and 2.
     */
    public static int matchTypeInPlay;
    public static int languageIndex;
    public static int stagesPageShown;
    public static int allToursWon;
    public static int selection;
    public static char[] messageText;
    public static char[] textLines = new char[64];
    public static Graphics textGraphics;

    private static String[] texts;
    private static int itemCount;
    /**
     * Table 3 remembers the cursor of each menu dialog; -1 starts it at the top.
     */
    private static int[][] tableEntries = new int[4][15];
    private static int cursor;
    /**
     * The rule set of each tour's matches.
     */
    private static final int[] TOUR_RULES = {0, 1, 2};
    /**
     * Quick match choices: rule set, opponent (gameMode), computer level (category), table.
     */
    private static int[] choice = new int[4];
    private static final int[] CHOICE_COUNT = {3, 3, 3, 4};
    private static final int[] OPPONENTS = {0, 1, 3};

    // String ids of the engine's own lines: challenge descriptions, menu lines, story texts.
    private static final int CHALLENGE_TEXT = 60;
    private static final int MENU_TEXT = 75;
    private static final int STORY_TEXT = 120;

    public GameEngine(Pool3 poolArg) {
        state = 0;
        mode = -1;
        // -1 in table 3 makes every dialog open at its top entry. showDialog ignores any stored
        // value outside the dialog's entries.
        for (int i = 0; i < 15; i++) {
            tableEntries[3][i] = -1;
        }
    }

    /**
     * Drops the page and dialog state, so the next transition builds the page afresh.
     */
    public static void reset() {
        mode = -1;
        tiles = null;
        inputLocked = false;
    }

    /**
     * The menus keep no timers, so there is nothing to restart after a pause.
     */
    public static void resume() {
    }

    /**
     * One slice of the menu side a step: the text on step 0, the page on step 12. flag 2 is the
     * first start, which goes on to the logos; target is the page to open after a game.
     */
    public static void transition(int flag, int step, int target) {
        // The text is read on step 0 only, and only while texts is null. After a failed read,
        // loadError is set, texts stays null, and a later step 0 reads again.
        if (step == 0 && texts == null) {
            loadTexts();
            return;
        }
        // Only step 12 does page work; the other steps are left to PoolCanvas.
        if (step != 12) {
            return;
        }
        // drawMode 0 makes SoundManager.play use the music bank again.
        SoundManager.drawMode = 0;
        mode = -1;
        if (flag == 2) {
            PoolCanvas.titleText = (text(MENU_TEXT + 35) + " ").toCharArray();
            PoolCanvas.nextScreen = 2;
            return;
        }
        PoolCanvas.nextScreen = 4;
        // A target of 0 or less opens the main menu.
        open(target <= 0 ? 1 : target);
    }

    private static void loadTexts() {
        try {
            InputStream in = PoolCanvas.class.getResourceAsStream("/strings_en.txt");
            // Each byte becomes one char, so the file is read byte by byte with no multi-byte
            // decoding.
            StringBuffer all = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                all.append((char) c);
            }
            in.close();
            String whole = all.toString();
            // The file must give STORY_TEXT + 54 lines, that is 174, each ended by '\n'. Extra
            // lines are dropped, a last line without '\n' is not counted, and a '\r' before a '\n'
            // stays in its line.
            String[] lines = new String[STORY_TEXT + 54];
            int count = 0;
            int start = 0;
            for (int i = 0; i < whole.length() && count < lines.length; i++) {
                if (whole.charAt(i) == '\n') {
                    lines[count++] = whole.substring(start, i);
                    start = i + 1;
                }
            }
            if (count < lines.length) {
                // Too few lines share the catch path, which sets loadError and leaves texts null.
                throw new Exception();
            }
            texts = lines;
        } catch (Exception ex) {
            PoolCanvas.loadError = 1;
        }
    }

    private static String text(int id) {
        // An id outside the table gives an empty line instead of an exception.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * Line id with its '%' replaced by value.
     */
    private static String format(int id, int value) {
        String line = text(id);
        int at = line.indexOf('%');
        // Only the first '%' is replaced: "Stage %" with 3 gives "Stage 3".
        return at < 0 ? line : line.substring(0, at) + value + line.substring(at + 1);
    }

    private static void open(int page) {
        state = page;
        if (page == 26) {
            // The page that tells of new stages is shown once.
            stagesPageShown = 1;
        }
        // Every page opens with its cursor on the first entry.
        cursor = 0;
        tiles = null;
        inputLocked = false;
        if (page == 13) {
            stage = 0;
            // The map starts on stage 0 of the current category, with the keys going to
            // InputController.
            lockTiles();
        }
    }

    private static void lockTiles() {
        // tiles is the stageStates row itself, not a copy.
        tiles = PoolCanvas.stageStates[category];
        inputLocked = true;
    }

    /**
     * The loading indicator: n blocks, filled as step goes from 0 to 12.
     */
    public static void drawOverlay(Graphics g, int step, int n) {
        // For n = 5: step 0 fills 1*5/13 = 0 blocks, step 6 fills 7*5/13 = 2, and step 12 fills
        // all 5. A negative step fills none.
        int filled = step < 0 ? 0 : (step + 1) * n / 13;
        for (int i = 0; i < n; i++) {
            g.setColor(i < filled ? 0xFFFFFF : 0x700004);
            // The n blocks are 12 pixels apart and centred on x 88; for n = 5 the first starts at
            // x 59.
            g.fillRect(88 - n * 6 + i * 12 + 1, 150, 10, 8);
        }
        if (texts != null) {
            g.setColor(0xFFFFFF);
            g.setFont(font(0));
            g.drawString(text(MENU_TEXT + 1), 88, 130, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * One pass of the menu side with the action bits of the key pressed, or 0.
     */
    public static void update(int actions) {
        // The delay counts passes, not key presses, so it runs out even when no key is held.
        if (inputDelay > 0) {
            inputDelay--;
            return;
        }
        if (actions == 0) {
            return;
        }
        // 0x50 are the confirm bits, 0x20 is back, 1 and 2 are left and right, and 4 and 8 are up
        // and down.
        if (mode == 14) {
            // The tour's story page: any confirm goes on to the map.
            if ((actions & 0x50) != 0) {
                mode = -1;
                open(13);
            }
            return;
        }
        switch (state) {
        case 1:
            // moveCursor is true only when up and down were not pressed, so a confirm never acts
            // in the same pass as a cursor move.
            if (moveCursor(actions, 5) && (actions & 0x50) != 0) {
                if (cursor == 0) {
                    open(2);
                } else if (cursor == 1) {
                    open(17);
                } else if (cursor == 2) {
                    // The tour opens on the story page of its highest open tour.
                    category = 0;
                    // This stops at the last tour whose first stage is open, at most tour 2.
                    while (category < 2 && PoolCanvas.stageStates[category + 1][0] != 0) {
                        category++;
                    }
                    // Story text and picture slot follow the tour. For tour 2 these are STORY_TEXT
                    // + 36 and slot 6, drawn in colour 2 as tour 3.
                    dialogArgs[120] = category * 18;
                    dialogArgs[121] = category * 3;
                    showDialog(14);
                } else if (cursor == 3) {
                    // Bit 0 of options is the mute flag, and it also picks the menu line drawn for
                    // this entry.
                    PoolCanvas.options ^= 1;
                    SoundManager.setMuted((PoolCanvas.options & 1) == 1);
                } else {
                    PoolCanvas.setScreen(9);
                }
            }
            break;
        case 2:
            if ((actions & 0x20) != 0) {
                open(1);
            } else if (moveCursor(actions, 5) && cursor < 4 && (actions & 3) != 0) {
                // Left adds count - 1 so the value never goes negative: with 3 choices, 0 steps
                // back to 2.
                choice[cursor] = (choice[cursor] + ((actions & 1) != 0 ? CHOICE_COUNT[cursor] - 1 : 1)) % CHOICE_COUNT[cursor];
            } else if (cursor == 4 && (actions & 0x50) != 0) {
                matchType = 0;
                ruleSet = choice[0];
                // Opponent choice 0, 1 or 2 becomes gameMode 0, 1 or 3.
                gameMode = OPPONENTS[choice[1]];
                category = choice[2];
                PoolCanvas.tableType = choice[3];
                // 99 names no challenge layout, so a plain match is played.
                layoutIndex = 99;
                startMatch();
            }
            break;
        case 13:
            if ((actions & 0x20) != 0) {
                open(1);
            } else {
                // After onKey, tiles follows the row of the tour that up or down may have picked.
                InputController.onKey(0, actions);
                lockTiles();
            }
            break;
        case 17:
            if ((actions & 0x20) != 0) {
                open(1);
            } else if (moveCursor(actions, 15) && (actions & 0x50) != 0) {
                matchType = 1;
                gameMode = 4;
                ruleSet = 0;
                layoutIndex = PoolCanvas.challengeOrder[cursor];
                startMatch();
            }
            break;
        default:
            // Pages 12 and 26 are messages that lead to the tour map.
            if ((actions & 0x70) != 0) {
                open(13);
            }
            break;
        }
    }

    /**
     * Up and down move the page cursor over count entries; true when the keys were not used.
     */
    private static boolean moveCursor(int actions, int count) {
        if ((actions & 4) != 0) {
            // Adding count - 1 instead of subtracting 1 keeps the modulo non-negative: from entry
            // 0, up goes to count - 1.
            cursor = (cursor + count - 1) % count;
            return false;
        }
        if ((actions & 8) != 0) {
            cursor = (cursor + 1) % count;
            return false;
        }
        return true;
    }

    /**
     * Starts stage (category, stage) of the tour: a match when stageLayouts names 99 there, else
     * the challenge it names. Closed stages show a short message instead.
     */
    static void startStage() {
        // A closed stage shows its message for 1.5 seconds and starts nothing.
        if (PoolCanvas.stageStates[category][stage] == 0) {
            PoolCanvas.messageShown = 1;
            PoolCanvas.messageEndTime = System.currentTimeMillis() + 1500;
            return;
        }
        matchType = 2;
        layoutIndex = PoolCanvas.stageLayouts[category][stage];
        // gameMode 0 is a match and 4 a challenge, the same as in the challenge list.
        gameMode = layoutIndex == 99 ? 0 : 4;
        ruleSet = TOUR_RULES[category];
        // Each tour is played on its own table, the one with the tour's number.
        PoolCanvas.tableType = category;
        startMatch();
    }

    /**
     * Starts the game that the match fields name: PoolCanvas copies them, then loads it on
     * screen 5 and plays it on screen 6.
     */
    public static void startMatch() {
        // matchTypeInPlay keeps the kind of game while the menu fields change.
        matchTypeInPlay = matchType;
        messageText = text(MENU_TEXT + 2).toCharArray();
        state = 0;
        // No dialog, tile row or key lock from the menus is carried into the game.
        reset();
        SoundManager.pause();
        // A fresh game: no challenge shot saved to repeat, and no demo sequence under way.
        PoolCanvas.savedPower = -1;
        PoolCanvas.shotPower = 31;
        PoolCanvas.sequenceStep = 0;
        PoolCanvas.loadLevel();
        // nextScreen is set before the switch to the loading screen 5, so loading goes on to play.
        PoolCanvas.nextScreen = 6;
        PoolCanvas.setScreen(5);
    }

    public static void drawScreen(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0x004020);
        g.fillRect(0, 0, 176, 204);
        textGraphics = g;
        // The story page covers the whole screen, so no page is drawn under it.
        if (mode == 14) {
            renderLayer(g);
            return;
        }
        switch (state) {
        case 1:
            drawList(g, MENU_TEXT, new String[] {text(MENU_TEXT + 3), text(MENU_TEXT + 4), text(MENU_TEXT + 5),
                text(MENU_TEXT + 6 + (PoolCanvas.options & 1)), text(MENU_TEXT + 8)});
            break;
        case 2:
            String[] rows = new String[5];
            for (int i = 0; i < 4; i++) {
                // Each row has four label slots: row i, choice c is MENU_TEXT + 13 + 4i + c, so
                // row 1 choice 2 is MENU_TEXT + 19. Only row 3 uses all four.
                rows[i] = text(MENU_TEXT + 9 + i) + " < " + text(MENU_TEXT + 13 + i * 4 + choice[i]) + " >";
            }
            rows[4] = text(MENU_TEXT + 29);
            drawList(g, MENU_TEXT + 3, rows);
            break;
        case 13:
            drawTour(g);
            break;
        case 17:
            String[] names = new String[15];
            for (int i = 0; i < 15; i++) {
                // The challenges are numbered from 1 on screen, while their cursor runs from 0.
                names[i] = format(MENU_TEXT + 34, i + 1);
            }
            drawList(g, MENU_TEXT + 4, names);
            break;
        default:
            // Page 12 uses MENU_TEXT + 30 and every other page MENU_TEXT + 31, with the tour
            // number in its '%'.
            drawBox(g, state == 12 ? MENU_TEXT + 30 : MENU_TEXT + 31, category + 1, -1, null, -1);
            break;
        }
    }

    /**
     * A title and a list with the cursor's entry marked; a long list scrolls.
     */
    private static void drawList(Graphics g, int title, String[] rows) {
        g.setColor(0xFFFFFF);
        g.setFont(font(0));
        g.drawString(text(title), 88, 6, Graphics.TOP | Graphics.HCENTER);
        int h = fontHeight(1) + 4;
        // At most 9 rows show, with the cursor fifth where the list allows. With 15 rows and
        // cursor 10, rows 6..14 show; for 9 rows or fewer the window starts at 0.
        int first = Math.max(0, Math.min(cursor - 4, rows.length - 9));
        for (int i = first; i < rows.length && i < first + 9; i++) {
            int y = 30 + (i - first) * h;
            if (i == cursor) {
                g.setColor(0xD80008);
                g.fillRect(8, y - 2, 160, h);
            }
            g.setColor(0xFFFFFF);
            g.setFont(font(1));
            g.drawString(rows[i], 88, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The three tours of eleven stages: grey closed, yellow open, green won; C marks a
     * challenge, F the final. The cursor frames stage (category, stage).
     */
    private static void drawTour(Graphics g) {
        g.setFont(font(1));
        for (int row = 0; row < 3; row++) {
            int y = 20 + row * 50;
            g.setColor(0xFFFFFF);
            g.drawString(format(MENU_TEXT + 32, row + 1), 4, y, Graphics.TOP | Graphics.LEFT);
            for (int s = 0; s < 11; s++) {
                // 11 tiles of 13 pixels, 15 apart from x 4, so the last one ends at x 167.
                int x = 4 + s * 15;
                int open = PoolCanvas.stageStates[row][s];
                g.setColor(open == 0 ? 0x606060 : open == 1 ? 0xE0C020 : 0x20C040);
                g.fillRect(x, y + 16, 13, 13);
                g.setColor(0);
                // Stage 6 is always marked as the final, whatever stageLayouts holds there.
                g.drawString(s == 6 ? "F" : PoolCanvas.stageLayouts[row][s] == 99 ? "" : "C", x + 7, y + 16, Graphics.TOP | Graphics.HCENTER);
                if (row == category && s == stage) {
                    g.setColor(0xFFFFFF);
                    g.drawRect(x - 1, y + 15, 14, 14);
                }
            }
        }
        g.setColor(0xFFFFFF);
        g.drawString(format(MENU_TEXT + 33, PoolCanvas.prizeMoney), 88, 174, Graphics.TOP | Graphics.HCENTER);
    }

    // ---- dialogs during a game ----

    /**
     * Opens dialog id: menus 0..3 (2..5 entries), choices 4, 6, 7, 8, the leave question 5,
     * statistics 9, challenge 10, messages 11..13 and the tour story page 14.
     */
    public static void showDialog(int id) {
        mode = id;
        itemCount = 0;
        // Menus 0..3 have 2..5 entries. Dialogs with no entries keep itemCount 0, which makes
        // handleInput ignore keys.
        if (id <= 3) {
            itemCount = id + 2;
        } else if (id == 4 || id == 7 || id == 8) {
            itemCount = 2;
        } else if (id == 6) {
            itemCount = 3;
        }
        selection = 0;
        // A remembered cursor is used only when it still lies within this dialog's entries.
        if (id < 15 && tableEntries[3][id] >= 0 && tableEntries[3][id] < itemCount) {
            selection = tableEntries[3][id];
        }
    }

    public static void handleInput(int actions) {
        if (itemCount == 0) {
            return;
        }
        // Mask 5 is left or up and moves back; mask 10 is right or down and moves forward,
        // wrapping at both ends.
        if ((actions & 5) != 0) {
            selection = (selection + itemCount - 1) % itemCount;
        } else if ((actions & 10) != 0) {
            selection = (selection + 1) % itemCount;
        }
        // The cursor is remembered per dialog id, so mode must be 0..14 here.
        tableEntries[3][mode] = selection;
    }

    /**
     * The highlighted entry, 0-based, always within the open dialog's entries.
     */
    public static int readSelection() {
        return selection < 0 || selection >= itemCount ? 0 : selection;
    }

    public static void setTableEntry(int table, int index, int value) {
        tableEntries[table][index] = value;
    }

    /**
     * Draws the open dialog over the table.
     */
    public static void renderLayer(Graphics g) {
        textGraphics = g;
        int[] items = null;
        int title = -1;
        switch (mode) {
        case 0:
        case 1:
        case 2:
        case 3:
            items = new int[itemCount];
            for (int i = 0; i < itemCount; i++) {
                // The entries of a menu are string ids in dialogArgs 100 onward, up to 104 for
                // menu 3.
                items[i] = dialogArgs[100 + i];
            }
            break;
        case 4:
            title = 8;
            items = new int[] {dialogArgs[105], dialogArgs[106]};
            break;
        case 5:
            title = 6;
            break;
        case 6:
            title = dialogArgs[107];
            items = new int[] {13, 14, 15};
            break;
        case 7:
            title = dialogArgs[108];
            items = new int[] {18, 19};
            break;
        case 8:
            title = 20;
            items = new int[] {25, 44};
            break;
        case 9:
            String[] stats = new String[6];
            for (int i = 0; i < 6; i++) {
                stats[i] = text(34 + i) + ": " + dialogArgs[109 + i];
            }
            drawBox(g, 40, -1, -1, stats, -1);
            return;
        case 10:
            // The challenge's number is dialogArgs[115] + 1, and its text is CHALLENGE_TEXT +
            // dialogArgs[116].
            drawBox(g, MENU_TEXT + 34, dialogArgs[115] + 1, CHALLENGE_TEXT + dialogArgs[116], null, -1);
            return;
        case 11:
            title = dialogArgs[117];
            break;
        case 12:
            drawBox(g, dialogArgs[117], -1, dialogArgs[118], null, -1);
            return;
        case 13:
            // Message 13 picks one of the lines from 57 on with dialogArgs[117].
            title = 57 + dialogArgs[117];
            break;
        case 14:
            drawStory(g);
            return;
        default:
            return;
        }
        String[] rows = null;
        if (items != null) {
            rows = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                rows[i] = text(items[i]);
            }
        }
        drawBox(g, title, -1, -1, rows, selection);
    }

    /**
     * A box in the middle of the screen: a title line (with number in its '%'), a text, and
     * entries with the selected one marked.
     */
    private static void drawBox(Graphics g, int title, int number, int body, String[] rows, int marked) {
        Font f = font(1);
        // A missing title or text wraps to no lines, so it adds no height to the box.
        String[] head = wrap(title < 0 ? "" : format(title, number), font(0), 148);
        String[] lines = wrap(body < 0 ? "" : text(body), f, 148);
        int h = f.getHeight();
        int count = rows == null ? 0 : rows.length;
        int height = (head.length + lines.length + count) * h + 12;
        // The box is centred on y 102, the middle of the 204-row screen. For 5 lines of 14 rows
        // the height is 82 and the top is 61.
        int top = 102 - height / 2;
        g.setClip(0, 0, 176, 204);
        g.setColor(0x002050);
        g.fillRect(8, top, 160, height);
        g.setColor(0xFFFFFF);
        // drawRect covers one pixel more than its width and height, so 159 and height - 1 put the
        // outline on the filled area's edge.
        g.drawRect(8, top, 159, height - 1);
        int y = top + 6;
        g.setFont(font(0));
        for (int i = 0; i < head.length; i++, y += h) {
            g.drawString(head[i], 88, y, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(f);
        for (int i = 0; i < lines.length; i++, y += h) {
            g.drawString(lines[i], 88, y, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < count; i++, y += h) {
            if (i == marked) {
                g.setColor(0xD80008);
                g.fillRect(12, y, 152, h);
                g.setColor(0xFFFFFF);
            }
            g.drawString(rows[i], 88, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The story page: picture slot dialogArgs[121] (a plain panel in the tour's colour) above
     * story text dialogArgs[120].
     */
    private static void drawStory(Graphics g) {
        int picture = dialogArgs[121];
        g.setClip(0, 0, 176, 204);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 204);
        // Slots 0, 3 and 6 give colours 0, 1 and 2.
        g.setColor(new int[] {0x00BF99, 0xC00000, 0x3070A0}[picture / 3 % 3]);
        g.fillRect(38, 8, 100, 60);
        g.setColor(0xFFFFFF);
        g.drawRect(38, 8, 99, 59);
        g.setFont(font(0));
        g.drawString(format(MENU_TEXT + 32, picture / 3 + 1), 88, 30, Graphics.TOP | Graphics.HCENTER);
        String[] lines = wrap(text(STORY_TEXT + dialogArgs[120]), font(1), 164);
        g.setFont(font(1));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 88, 80 + i * font(1).getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Splits text at '|' and at the spaces that keep each line within width.
     */
    private static String[] wrap(String text, Font f, int width) {
        java.util.Vector lines = new java.util.Vector();
        String line = "";
        int i = 0;
        while (i < text.length()) {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '|') {
                end++;
            }
            String word = text.substring(i, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word wider than width still gets a line of its own; words are never split.
            if (f.stringWidth(joined) > width && line.length() > 0) {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            // '|' always ends the line, even an empty one, so "a||b" gives "a", an empty line, and
            // "b".
            if (end < text.length() && text.charAt(end) == '|') {
                lines.addElement(line);
                line = "";
            }
            i = end + 1;
        }
        // Empty text gives an empty array.
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * The soft-key strip at the bottom; "Skip" on the right where the player may skip.
     */
    public static void renderOverlay(Graphics g, boolean skippable) {
        // The strip is one row taller than the plain font.
        int h = fontHeight(1) + 1;
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 204 - h, 176, h);
        if (skippable) {
            g.setColor(0xFFFFFF);
            g.setFont(font(1));
            g.drawString(text(46), 174, 203, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The caption of the spin (command 4) and power (command 5) panels, in the strip's middle.
     */
    public static void renderFront(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setFont(font(1));
        g.drawString(text(PoolCanvas.command == 4 ? 50 : 51), 88, 203, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // ---- text ----

    private static Font font(int id) {
        return id == 0 ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
            : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Font 0 keeps a margin of 6 rows above its glyphs: the HUD draws it 6 rows above its top.
     */
    private static final int[] FONT_MARGIN = {6, 0};

    public static int fontHeight(int id) {
        return FONT_MARGIN[id] + font(id).getHeight();
    }

    public static int measureText(int id, char[] text, int off, int len) {
        return font(id).charsWidth(text, off, len);
    }

    /**
     * Writes line id into buf at off, its '%' replaced by dialogArgs[200], and returns its length.
     * The font is the one it will be drawn in.
     */
    public static int buildLabel(char[] buf, int off, int fontId, int id) {
        String line = format(id, dialogArgs[200]);
        // The line is cut to the room left in buf after off.
        int len = Math.min(line.length(), buf.length - off);
        line.getChars(0, len, buf, off);
        return len;
    }

    /**
     * Sets its own clip, as the callers leave the clip of their last sprite cell.
     */
    public static void drawText(int x, int y, int fontId, char[] text, int off, int len, int unused, int anchor) {
        textGraphics.setClip(0, 0, 176, 204);
        textGraphics.setFont(font(fontId));
        textGraphics.drawChars(text, off, len, x, y + FONT_MARGIN[fontId], anchor);
    }
}
