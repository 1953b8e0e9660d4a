/*
 * Holds one board. The parsed rows give its shape, and three byte arrays, each reset to -1 by
 * clear, record which player drew each horizontal and vertical line and who owns each box.
 * setHorizontal, setVertical and setOwner write those arrays but skip positions that are not lines
 * or boxes of the board (and walls). isBoxClosed and the open-line count read the same arrays to
 * find captures and the end of the round. build must set originX, and tiles and diamonds must be
 * assigned, before drawBoard is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The board, read from an N.dts file: 2 * height + 1 lines of 2 * width + 1 characters.
 * Even line, even column: 'o' a dot. Even line, odd column: '-' a line, '=' a wall.
 * Odd line, even column: '|' a line, '#' a wall. Anything else ('.'): nothing there.
 * Boxes are where all four sides are; walls count as closed and nobody draws them.
 */
public final class Scene {

    public int width;
    public int height;
    public int originX;
    public int lineCount;
    public Sprite tiles;
    public Sprite diamonds;
    private String[] rows;
    private byte[][] horizontal;
    private byte[][] vertical;
    private byte[][] owner;

    public Scene(byte[] data) {
        rows = Sprite.words(data);
        for (int i = 0; i < rows.length; i++) {
            // A row of 2 * w + 1 characters gives width w, so "o-o-o" gives 2; the longest row
            // decides.
            width = Math.max(width, (rows[i].length() - 1) / 2);
        }
        height = (rows.length - 1) / 2;
        // There is one more row of horizontal lines than boxes, and one more column of vertical
        // lines.
        horizontal = new byte[width][height + 1];
        vertical = new byte[width + 1][height];
        owner = new byte[width][height];
        clear();
    }

    private char at(int column, int row) {
        // Any position outside the text reads as '.', so edge tests past the board are false
        // instead of failing.
        return row >= 0 && row < rows.length && column >= 0 && column < rows[row].length()
                ? rows[row].charAt(column) : '.';
    }

    public boolean isOnBoard(int x, int y) {
        return at(2 * x, 2 * y) == 'o';
    }

    public boolean hasHorizontalEdge(int x, int y) {
        // Walls count as edges, so a box can have walled sides.
        return at(2 * x + 1, 2 * y) == '-' || isHorizontalLocked(x, y);
    }

    public boolean hasVerticalEdge(int x, int y) {
        return at(2 * x, 2 * y + 1) == '|' || isVerticalLocked(x, y);
    }

    public boolean isHorizontalLocked(int x, int y) {
        return at(2 * x + 1, 2 * y) == '=';
    }

    public boolean isVerticalLocked(int x, int y) {
        return at(2 * x, 2 * y + 1) == '#';
    }

    public boolean isHorizontalDrawn(int x, int y) {
        // Walls never get a player, since setHorizontal refuses them, so this is false for them;
        // the closure checks add walls back in.
        return hasHorizontalEdge(x, y) && horizontal[x][y] != -1;
    }

    public boolean isVerticalDrawn(int x, int y) {
        return hasVerticalEdge(x, y) && vertical[x][y] != -1;
    }

    public void setHorizontal(int x, int y, int player) {
        if (hasHorizontalEdge(x, y) && !isHorizontalLocked(x, y)) {
            horizontal[x][y] = (byte) player;
        }
    }

    public void setVertical(int x, int y, int player) {
        if (hasVerticalEdge(x, y) && !isVerticalLocked(x, y)) {
            vertical[x][y] = (byte) player;
        }
    }

    public boolean isCell(int x, int y) {
        // This checks only that all four sides exist on the board, drawn or not.
        return hasHorizontalEdge(x, y) && hasHorizontalEdge(x, y + 1)
                && hasVerticalEdge(x, y) && hasVerticalEdge(x + 1, y);
    }

    public void setOwner(int x, int y, int player) {
        if (isCell(x, y)) {
            owner[x][y] = (byte) player;
        }
    }

    public boolean isOwned(int x, int y) {
        return isCell(x, y) && owner[x][y] != -1;
    }

    public int getOwner(int x, int y) {
        return isCell(x, y) ? owner[x][y] : -1;
    }

    private boolean isHorizontalClosed(int x, int y) {
        return isHorizontalDrawn(x, y) || isHorizontalLocked(x, y);
    }

    private boolean isVerticalClosed(int x, int y) {
        return isVerticalDrawn(x, y) || isVerticalLocked(x, y);
    }

    /**
     * A box whose four sides are closed and that nobody owns yet.
     */
    public boolean isBoxClosed(int x, int y) {
        // An owned box no longer reports closed, so once setOwner marks it, it stops showing up
        // here.
        return isCell(x, y) && !isOwned(x, y)
                && isHorizontalClosed(x, y) && isHorizontalClosed(x, y + 1)
                && isVerticalClosed(x, y) && isVerticalClosed(x + 1, y);
    }

    private int countOpenLines() {
        int open = 0;
        // The loops run to width and height inclusive to reach the last row and column of lines;
        // edge tests reject the extra positions. A 2 by 2 board without walls starts with 12 open
        // lines: 6 horizontal and 6 vertical.
        for (int x = 0; x <= width; x++) {
            for (int y = 0; y <= height; y++) {
                if (hasHorizontalEdge(x, y) && !isHorizontalClosed(x, y)) {
                    open++;
                }
                if (hasVerticalEdge(x, y) && !isVerticalClosed(x, y)) {
                    open++;
                }
            }
        }
        return open;
    }

    /**
     * No line is left to draw: the round is over.
     */
    public boolean scoredBox() {
        // True when countOpenLines is 0, that is, every line is drawn or a wall.
        return countOpenLines() == 0;
    }

    public void refresh() {
        // lineCount is a snapshot and goes stale until refresh is called again.
        lineCount = countOpenLines();
    }

    public void clear() {
        fill(horizontal);
        fill(vertical);
        fill(owner);
    }

    private static void fill(byte[][] values) {
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = -1;
            }
        }
    }

    public void init() {
        clear();
        refresh();
    }

    public void build() {
        // This centres the dots on x = 120 once drawBoard adds 24: width 4 gives originX 48, so
        // the dots sit at 72 to 168.
        originX = 96 - width * 12;
    }

    /**
     * Dots, walls, lines in their player's colour and owned boxes; dot (i, j) is drawn at
     * x + 24 + originX + i * 24, y + 24 + j * 24.
     */
    public void drawBoard(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        x += 24 + originX;
        y += 24;
        for (int i = 0; i <= width; i++) {
            for (int j = 0; j <= height; j++) {
                // Box marks are drawn first, then lines, then dots, so the dots sit on top.
                if (isOwned(i, j)) {
                    diamonds.drawFrame(g, owner[i][j], x + i * 24, y + j * 24, 0);
                }
                if (isHorizontalClosed(i, j)) {
                    tiles.drawFrame(g, isHorizontalLocked(i, j) ? 31 : 20 + 2 * horizontal[i][j], x + i * 24 + 12, y + j * 24, 0);
                }
                if (isVerticalClosed(i, j)) {
                    tiles.drawFrame(g, isVerticalLocked(i, j) ? 32 : 21 + 2 * vertical[i][j], x + i * 24, y + j * 24 + 12, 0);
                }
                if (isOnBoard(i, j)) {
                    tiles.drawFrame(g, 10, x + i * 24, y + j * 24, 0);
                }
            }
        }
    }
}
