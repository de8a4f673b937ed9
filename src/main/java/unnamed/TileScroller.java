/*
 * Keeps an off-screen image slightly larger than the screen, filled with 16-pixel map tiles, and
 * updates it as the view moves. render clears the image and draws every tile in view for a given
 * pixel position. scroll shifts the existing pixels with copyArea by the whole-tile change since
 * the last call and draws only the newly exposed columns and rows. Both read cells from
 * data[column][row] and graphics from GameScreen.mapImage, and both leave in offsetX and offsetY
 * the position's remainder within one tile. originCol, originRow, endCol and endRow carry the
 * current tile window between calls, and scroll relies on the tilesPerRow value that render sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileScroller{
    
    public Image buffer;
    
    public int offsetX, offsetY;
    
    private Graphics graphics;
    private int columns;
    private int rows;
    private int tileWidth;
    private int tileHeight;

    private int originCol;
    private int originRow;
    private int endCol;
    private int endRow;
    private int tilesPerRow = 0;

    public TileScroller(int width, int height){
        tileWidth = 16;
        tileHeight = 16;
        // Two spare columns and rows let the buffer cover the screen at any sub-tile offset. For
        // example, a 240-pixel-wide screen gives 17 columns and a 272-pixel-wide buffer.
        columns = GameBase.screenWidth / 16 + 2;
        rows = GameBase.screenHeight / 16 + 2;
        // << 4 multiplies by 16, the tile size; render places tiles with the same shift.
        buffer = Image.createImage(columns << 4, rows << 4);
        graphics = buffer.getGraphics();
        offsetX = 0;
        offsetY = 0;
        originCol = 0;
        originRow = 0;
        endCol = originCol + columns;
        endRow = originRow + rows;
    }

    public final void render(byte[][] data,int startX,int startY){
        graphics.setColor(0);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        // Without a tile sheet the buffer stays black.
        if(GameScreen.mapImage == null){
            tilesPerRow = 8;
            return;
        }
        // Tile value v selects sheet cell v - 1, counted row by row. With a 128-pixel-wide sheet,
        // tilesPerRow is 8 and v = 10 draws the cell at (16, 16).
        tilesPerRow = GameScreen.mapImage.getWidth() / tileWidth;
        int alignedX = (startX / tileWidth)*tileWidth;
        int alignedY = ((startY / tileHeight)*tileHeight);
        // Positions are negated map offsets. startX = -40 gives alignedX = -32, because division
        // truncates toward zero, and originCol 2.
        this.originCol = -(alignedX / tileWidth);
        this.originRow = -(alignedY / tileHeight);
        this.endCol = this.originCol + this.columns;
        this.endRow = this.originRow + this.rows;
        

        int tilePixelX;
        int tilePixelY;
        byte tileValue;
        for(int row = originRow;row < endRow;row++){
            tilePixelY = (row - originRow) << 4;
            for(int column = originCol;column < endCol;column++){
                // Cells outside the map stay black. data[0].length is taken as the row count, so
                // every column must be at least as long as the first.
                if(row >= data[0].length || column >= data.length || row < 0 || column < 0){
                    continue;
                }
                tileValue = data[column][row];
                // Value 0 is an empty cell.
                if(tileValue == 0){
                    continue;
                }
                tilePixelX = (column - originCol) << 4;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawRegion(GameScreen.mapImage, ((tileValue -1) % tilesPerRow) * tileWidth, ((tileValue -1) / tilesPerRow) * tileHeight,
                        tileWidth, tileHeight, 0, tilePixelX, tilePixelY, 20);
            }
        }
        // Java's % keeps the sign, so startX = -40 leaves offsetX = -8.
        offsetX = startX % tileWidth;
        offsetY = startY % tileHeight;
    }

    /**
     * Columns are handled first with the old row window, because the buffer's rows have not moved
     * yet. Rows are then handled with the new column window.
     */
    public synchronized final void scroll(byte[][] data,int originX,int originY){
        if (GameScreen.mapImage == null) return;
        // Whole tiles the view moved since the last call; a positive value means it moved toward
        // higher column or row indices.
        int startCol = -(originX/tileWidth);
        int startRow = -(originY/tileHeight);
        int diffColumns = startCol - originCol;
        int diffRows = startRow - originRow;
        
        offsetX = originX % tileWidth;
        offsetY = originY % tileHeight;
        originCol = -(originX / tileWidth);
        endCol = originCol + columns;
        try {
            if (diffColumns> 0){
                // Shifts everything left by diffColumns tiles. With 17 columns and a diff of 1,
                // pixels 16..271 move to 0 and column endCol - 1 is then drawn at x = 256.
                graphics.copyArea(0 + (diffColumns * tileWidth), 0 + (0 * tileHeight), columns * tileWidth - (diffColumns * tileWidth), rows * tileHeight, 0, 0, 20);
                int index;
                int sourceY = 0;
                // New columns are filled from the right edge inwards.
                int tileX = (columns - 1) * tileWidth;
                int tileY = 0;
                for (int ii = 0; ii < diffColumns; ii++) {
                    // A column past the map's right end is skipped; only tileX moves on.
                    if(endCol - ii > data.length){
                        tileX -= tileWidth;
                    } else{
                        sourceY = 0;
                        for(int j = originRow;j < endRow;j++){
                            if(j < 0 || j >= data[0].length){
                                sourceY += tileHeight;
                                continue;
                            }
                            index = data[endCol - ii - 1][j];
                            tileY = sourceY;
                            // Each cell is cleared to black first, so an empty cell shows none of
                            // the pixels copyArea shifted in.
                            graphics.setColor(0);
                            graphics.fillRect(tileX, tileY, tileWidth, tileHeight);
                            if(index != 0){
                                graphics.drawRegion(GameScreen.mapImage, ((index-1) % tilesPerRow) * tileWidth, ((index-1) / tilesPerRow) * tileHeight, tileWidth, tileHeight, 0, tileX, tileY, 20);
                            }
                            sourceY += tileHeight;
                        }
                        tileX -= tileWidth;
                    }
                }
            }
            if (diffColumns < 0){
                // Shifts right by -diffColumns tiles, then draws the new columns from the left
                // edge outwards, starting at originCol.
                graphics.copyArea(0, 0, columns * tileWidth + (diffColumns * tileWidth), rows * tileHeight, 0 + -(diffColumns * tileWidth), 0 + (0 * tileHeight), 20);
                int sourceX = 0, sourceY = 0,destY = 0,destX = 0;
                int index;
                for (int ii = 0; ii < Math.abs(diffColumns); ii++) {
                    // Columns left of the map's start are skipped; only destX moves on.
                    if(originCol + ii < 0){
                        destX += tileWidth;
                    } else {
                        destY = 0;
                        for(int j = originRow;j < endRow;j++){
                            if(j < 0 || j >= data[0].length){
                                destY += tileHeight;
                                continue;
                            }
                            index = data[originCol + ii][j];
                            sourceX = destX;
                            sourceY = destY;
                            graphics.setColor(0);
                            graphics.fillRect(sourceX, sourceY, tileWidth, tileHeight);
                            if(index != 0){
                                graphics.drawRegion(GameScreen.mapImage, ((index-1) % tilesPerRow) * tileWidth, ((index-1) / tilesPerRow) * tileHeight, tileWidth, tileHeight, 0, sourceX, sourceY, 20);
                            }
                            destY += tileHeight;
                        }
                        destX += tileWidth;
                    }
                }
            }
        } catch (Exception e) { }

        // The row window moves only now, after the column pass has drawn with the old one.
        originRow = -(originY / tileHeight);
        endRow = originRow + rows;
        try {
            if (diffRows> 0){
                // Shifts up by diffRows tiles. New rows are then drawn from the bottom edge
                // upwards, skipping rows past the map's end.
                graphics.copyArea(0 + (0 * tileWidth), 0 + (diffRows * tileHeight), columns * tileWidth, rows * tileHeight - (diffRows * tileHeight), 0, 0, 20);
                int destY = (rows - 1) * tileHeight, destX = 0, sourceX = 0, sourceY = 0, index;
                for (int ii = 0; ii < diffRows; ii++) {
                    if(endRow - ii > data[0].length){
                        destY -= tileHeight;
                    } else{
                        destX = 0;
                        for(int j = originCol;j < endCol;j++){
                            if(j < 0 || j >= data.length){
                                destX += tileWidth;
                                continue;
                            }
                            index = data[j][endRow - ii - 1];
                            sourceX = destX;
                            sourceY = destY;
                            graphics.setColor(0);
                            graphics.fillRect(sourceX, sourceY, tileWidth, tileHeight);
                            if(index != 0){
                                graphics.drawRegion(GameScreen.mapImage, ((index-1) % tilesPerRow) * tileWidth, ((index-1) / tilesPerRow) * tileHeight, tileWidth, tileHeight, 0, destX, destY, 20);
                            }
                            destX += tileWidth;
                        }
                        destY -= tileHeight;
                    }
                }
            } if (diffRows < 0){
                // For a downward shift each tile row is copied on its own, bottom row first, so
                // every source row is read before a copy lands on it.
                for(int i = 1;i <= rows + diffRows;i++)
                    graphics.copyArea(0, 0 + ((rows + diffRows - i) * tileHeight), columns * tileWidth, tileHeight, 0, 0 + ((rows - i) * tileHeight), 20);
                int destY = 0, sourceX = 0, destX = 0, sourceY = 0;
                int index;
                for (int ii = 0; ii < Math.abs(diffRows); ii++) {
                    // Rows above the map's top are skipped; only destY moves down.
                    if(originRow + ii < 0){
                        destY += tileHeight;
                    }else{
                        destX = 0;
                        for(int j = originCol;j < endCol;j++){
                            if(j < 0 || j >= data.length){
                                destX += tileWidth;
                                continue;
                            }
                            index = data[j][originRow + ii];
                            sourceX = destX;
                            sourceY = destY;
                            graphics.setColor(0);
                            graphics.fillRect(sourceX, sourceY, tileWidth, tileHeight);
                            if(index != 0){
                                graphics.drawRegion(GameScreen.mapImage, ((index-1) % tilesPerRow) * tileWidth, ((index-1) / tilesPerRow) * tileHeight, tileWidth, tileHeight, 0, sourceX, sourceY, 20);
                            }
                            destX += tileWidth;
                        }
                        destY += tileHeight;
                    }
                }
            }
        } catch (Exception e) { }
    }
}
