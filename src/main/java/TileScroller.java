/*
 * Draws a scrolling tile map through an off-screen image that wraps in both directions and holds
 * one tile more than the view needs on each axis. loadMap reads the map layers and the tile sheet,
 * and redrawRegion fills the whole buffer for one map position. The scroll methods then move that
 * position by pixels and draw only the row or column that comes into view. paint copies the buffer
 * four times so the wrap seam lines up on screen. tileTypes is only read and written through
 * getTile and setTile, and objectLayer is drawn straight to the screen by drawMap.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScroller {
	Image tileSheet;
	int viewWidth, viewHeight, tileSize;
	/**
	 * Indexed [row][column]; 0 is an empty cell and any other value n is cell n-1 of the tile
	 * sheet, counted row by row.
	 */
	short[][] tileLayer1, tileLayer2;
	short[][] tileTypes;
	/**
	 * Only loaded for map 9.
	 */
	short[][] objectLayer;
	int mapColumns, mapRows;
	GameCanvas canvas;
	
	Image buffer;
	Graphics bufferGraphics;
	int bufferHeight, bufferWidth, bufferTilesY, bufferTilesX, tileSheetRows, tileSheetColumns;
	/**
	 * offsetX/offsetY stay in 0..tileSize-1 while scrolling, and firstCol/firstRow are the map
	 * tile at the buffer's visible top-left.
	 */
	int offsetX, offsetY, firstCol, firstRow, colIndex, rowIndex;

	public TileScroller(GameCanvas _canvas, int _viewWidth, int _viewHeight, int _tileSize) {
		
		canvas = _canvas;
		viewWidth = _viewWidth;
		viewHeight = _viewHeight;
		tileSize = _tileSize;

		// Example: a view 176 wide with 16-pixel tiles gives (175/16 + 2) * 16 = 12 tiles = 192
		// pixels.
		bufferWidth = ((viewWidth-1) / tileSize + 2) * tileSize;
		bufferHeight = ((viewHeight-1) / tileSize + 2) * tileSize;
		bufferTilesX = bufferWidth / tileSize;
		bufferTilesY = bufferHeight / tileSize;

		try {
			buffer = Image.createImage(bufferWidth, bufferHeight);
		} catch (Exception e) {
			GameCanvas.logError("Scroller Constructor Exception: " + e);
		}
		bufferGraphics = buffer.getGraphics();


	}

	public void release() {
		bufferGraphics = null;
		buffer = null;
		tileSheet = null;
		canvas=null;
	}

	void redrawRegion(int startX, int startY) {
		int tile;
		int dstCol, dstRow;

		// startX and startY are map pixel positions; the remainder is the sub-tile offset and
		// the quotient is the first visible tile.
		offsetX = startX % tileSize;
		offsetY = startY % tileSize;
		firstCol = startX / tileSize;
		firstRow = startY / tileSize;

		colIndex = startX / tileSize;
		rowIndex = startY / tileSize;
		
		// A map tile always goes to buffer slot index modulo buffer size, so the scroll methods
		// can overwrite a single wrapped row or column.
		dstCol = colIndex % bufferTilesX;
		dstRow = rowIndex % bufferTilesY;

		for(int y=0; y<bufferTilesY; y++) {
			for(int x=0; x<bufferTilesX; x++) {
				// Requires firstRow + bufferTilesY <= mapRows and firstCol + bufferTilesX <=
				// mapColumns.
				tile = tileLayer1[firstRow+y][firstCol+x];
				drawTile(dstCol, dstRow, tile);
				tile = tileLayer2[firstRow+y][firstCol+x];
				drawTile(dstCol, dstRow, tile);
				dstCol++;
				dstCol %= bufferTilesX;
			}
			dstRow++;
			dstRow %= bufferTilesY;
		}
	}

	private void drawTile(int dstCol, int dstRow, int tile) {
		if (0==tile) return;
		// Tile values are one-based, so subtract one before finding the sheet cell.
		tile--;
		int x = dstCol * tileSize;
		int y = dstRow * tileSize;

		bufferGraphics.setClip(x, y, tileSize, tileSize);

		// Shifts the whole sheet so the wanted cell lands in the clip. Example: with 8 sheet
		// columns, tile 11 becomes 10, which is sheet row 1, column 2, so the sheet moves up 16
		// and left 32 pixels.
		y -= tile / tileSheetColumns * tileSize;
		x -= tile % tileSheetColumns * tileSize;
		bufferGraphics.drawImage(tileSheet, x, y, 0);
	}

	void paint(Graphics g, int destX, int destY) {
		g.setClip(0, 0, viewWidth, viewHeight);
		// the buffer wraps around, so it is drawn four times to cover the view
		int deltaX = -(firstCol % bufferTilesX) * tileSize - offsetX;
		int deltaY =  -(firstRow % bufferTilesY) * tileSize - offsetY;
		destX += deltaX;
		destY += deltaY;
		g.drawImage(buffer, destX, destY, 0);
		destX += bufferWidth;
		g.drawImage(buffer, destX, destY, 0);
		destY += bufferHeight;
		g.drawImage(buffer, destX, destY, 0);
		destX -= bufferWidth;
		g.drawImage(buffer, destX, destY, 0);
	}

	void scrollUp(int pixels) {
		int startCol, startRow;
		int dstCol, dstRow;

		// Each time the offset falls below zero, the row above is drawn into the slot of the
		// bottom row, because both have the same index modulo bufferTilesY. At map row 0 the
		// offset is clamped to 0.
		offsetY -= pixels;
		while (offsetY < 0) {
			offsetY += tileSize;
			if(firstRow > 0) {
				startCol = firstCol;
				startRow = firstRow - 1;

				dstCol = startCol % bufferTilesX;
				dstRow = startRow % bufferTilesY;

				for(int x=0; x<bufferTilesX; x++) { 
					int tile = tileLayer1[startRow][startCol+x];
					drawTile(dstCol, dstRow, tile); 
					tile = tileLayer2[startRow][startCol+x];
					drawTile(dstCol, dstRow, tile); 
					dstCol++;
					dstCol %= bufferTilesX;
				} 
				firstRow--;
			} else 
				offsetY = 0;
		}
	}

	void scrollDown(int pixels) {
		int startCol, startRow;
		int dstCol, dstRow;

		offsetY += pixels;
		while (offsetY >= tileSize) {
			offsetY -= tileSize;
			// The entering row firstRow + bufferTilesY shares the departing top row's slot.
			// Scrolling stops when the buffer reaches the map's last row, with offsetY held at
			// tileSize-1.
			if (firstRow < mapRows - bufferTilesY) {
				startCol = firstCol;
				startRow = firstRow;

				dstCol = startCol % bufferTilesX;
				dstRow = startRow % bufferTilesY;

				for(int x=0; x<bufferTilesX; x++) { 
					int tile = tileLayer1[startRow + bufferTilesY][startCol + x];
					drawTile(dstCol, dstRow, tile); 
					tile = tileLayer2[startRow + bufferTilesY][startCol + x];
					drawTile(dstCol, dstRow, tile); 
					dstCol++;
					dstCol %= bufferTilesX;
				} 
				firstRow++;
			} else
				offsetY = tileSize-1;
		}
	}

	void scrollLeft(int pixels) {
		int startCol, startRow;
		int dstCol, dstRow;

		offsetX -= pixels;
		while (offsetX < 0) {
			offsetX += tileSize;
			// Like scrollUp, but the new column goes into the slot of the rightmost column, and
			// the offset stops at 0 at map column 0.
			if(firstCol > 0) {
				startCol = firstCol - 1;
				startRow = firstRow;

				dstCol = startCol % bufferTilesX;
				dstRow = startRow % bufferTilesY;

				for(int x=0; x<bufferTilesY; x++) { 
					int tile = tileLayer1[startRow + x][startCol];
					drawTile(dstCol, dstRow, tile); 
					tile = tileLayer2[startRow + x][startCol];
					drawTile(dstCol, dstRow, tile); 
					dstRow++;
					dstRow %= bufferTilesY;
				} 
				firstCol--;
			} else
				offsetX = 0;
		}
	}

	void scrollRight(int pixels) {
		int startCol, startRow;
		int dstCol, dstRow;

		offsetX += pixels;
		while (offsetX >= tileSize) {
			offsetX -= tileSize;
			// The entering column firstCol + bufferTilesX reuses the leftmost column's slot, and
			// offsetX is held at tileSize-1 at the map's right edge.
			if (firstCol < mapColumns - bufferTilesX) {
				startCol = firstCol;
				startRow = firstRow;

				dstCol = startCol % bufferTilesX;
				dstRow = startRow % bufferTilesY;

				for(int y=0; y<bufferTilesY; y++) { 
					int tile = tileLayer1[startRow + y][startCol + bufferTilesX];
					drawTile(dstCol, dstRow, tile); 
					tile = tileLayer2[startRow + y][startCol + bufferTilesX];
					drawTile(dstCol, dstRow, tile); 
					dstRow++;
					dstRow %= bufferTilesY;
				} 
				firstCol++;
			} else
				offsetX = tileSize-1;
		}
	}

	/**
	 * Draws straight to g rather than the buffer. row and column are counted from the top-left
	 * tile at ox, oy, and the tile must be non-zero.
	 */
	public void drawTileAt(Graphics g, int baseX, int baseY, int ox, int oy, int row, int column, int tile) {
		tile--;
		int x=ox+column*tileSize;
		int y=oy+row*tileSize;
		g.setClip(x, y, tileSize, tileSize);
		g.drawImage(tileSheet, x-(tile%tileSheetColumns*tileSize), y-(tile/tileSheetColumns*tileSize), Graphics.TOP | Graphics.LEFT);
	}

	public void drawMap(Graphics g, int mapX, int mapY) {
		int col0 = mapX/tileSize;
		int row0 = mapY/tileSize;
		
		// The last column and row are inclusive so that partly visible tiles are drawn.
		// objectLayer must reach row1 and col1.
		int col1 = (mapX+viewWidth) /tileSize;
		int row1 = (mapY+viewHeight) /tileSize;

		// ox and oy are zero or negative, and shift the grid by the sub-tile scroll amount.
		int ox = col0*tileSize-mapX;
		int oy = row0*tileSize-mapY;
		
		int u=0,tile;
		
		for(int row=row0;row<=row1;row++,u++) { 
			for(int col=col0,v=0;col<=col1;col++,v++) {
				tile=objectLayer[row][col];
				if (0!=tile)
					drawTileAt(g, 0, 0, ox, oy, u, v, tile);
			}
		}
	}

	public int getTile(int row, int column) {
		// Positions outside the map read as 0, so callers can probe beyond the edges.
		if (row>=mapRows || row<0) return 0;
		if (column>=mapColumns || column<0) return 0;
		return tileTypes[row][column];
	}

	public void setTile(int row, int column, int value) {
		tileTypes[row][column] = (short)value;
	}

	/**
	 * Reads, in order: start x, start y, columns, rows, then layer 1, layer 2 and tileTypes as
	 * row-major shorts, and objectLayer for map 9. A repaint and a short sleep separate the steps
	 * while stepCounter rises through 25, 50, 75 and 100.
	 */
	public void loadMap(int number) {
		canvas.repaint();canvas.sleep(50);

		InputStream is=getClass().getResourceAsStream("map" + number);
		DataInputStream dis=new DataInputStream(is);
		
		
		

		try {
			short x = dis.readShort();
			short y = dis.readShort();

			mapColumns = dis.readShort();
			mapRows = dis.readShort();
			
			canvas.repaint(); canvas.sleep(50);
			// Layers are read row by row, mapColumns values per row; a short stream throws and leaves
			// the map partly loaded.
			tileLayer1 = new short[mapRows][mapColumns];
			for(int row=0; row < mapRows; row++){
				for(int column=0; column < mapColumns; column++){
					tileLayer1[row][column] = dis.readShort();
				}
			}
			canvas.stepCounter=25;

			canvas.repaint(); canvas.sleep(50);
			tileLayer2 = new short[mapRows][mapColumns];
			for(int row=0; row < mapRows; row++){
				for(int column=0; column < mapColumns; column++){
					tileLayer2[row][column] = dis.readShort();
				}
			}
			canvas.stepCounter=50;
			
			canvas.repaint(); canvas.sleep(50);
			tileTypes = new short[mapRows][mapColumns];
			for(int row=0; row < mapRows; row++){
				for(int column=0; column < mapColumns; column++){
					tileTypes[row][column] = dis.readShort();
				}
			}
			canvas.stepCounter=75;

			canvas.repaint(); canvas.sleep(50);
			if (number==9) {
				objectLayer = new short[mapRows][mapColumns];
				for(int row=0; row < mapRows; row++){
					for(int column=0; column < mapColumns; column++){
						objectLayer[row][column] = dis.readShort();
					}
				}
			}
			
			canvas.repaint(); canvas.sleep(50);

			// The tile sheet depends on the map number; an unlisted number keeps the previous
			// sheet.
			switch (number) {
				case 1:
				case 3:
					tileSheet = GameCanvas.loadImage("/map2.png");
					break;
				case 2:
				case 11:
					tileSheet = GameCanvas.loadImage("/map1.png");
					break;
				case 4:
				case 5:
					tileSheet = GameCanvas.loadImage("/map3.png");
					break;
				case 6:
				case 7:
				case 9:
					tileSheet = GameCanvas.loadImage("/map4.png");
					break;
				case 8:
				case 10:
					tileSheet = GameCanvas.loadImage("/map5.png");
					break;
			}
			
			canvas.repaint(); canvas.sleep(50);

			// drawTile and drawTileAt need these counts, so they must follow the sheet load.
			tileSheetColumns = tileSheet.getWidth() / tileSize;
			tileSheetRows = tileSheet.getHeight() / tileSize;
			
			// x was read first but is passed last, after y.
			canvas.enterLevel(number, y, x);
			canvas.stepCounter=100;
			
			canvas.repaint(); canvas.sleep(50);
			
			} catch (Exception e) { 
				// Any failure is logged and not rethrown, and the finally block still closes both
				// streams.
				GameCanvas.logError("loadMap error! "+e.toString());
			} finally {
				
				if (dis!=null) {
				try {
					dis.close();
					dis = null;
				} catch (IOException e) {}
				}
				
				if (is!=null) {
				try {
				  is.close();
				  is = null;
				} catch (IOException e) {}
				}

			}		

	}
	
}
