/*
 * draws one frame of a battle effect and supplies the tile-map, gauge-bar and door-trigger helpers
 * around it, all working from shared static state (the ally and enemy unit arrays, deadFlags,
 * selectedSlot, activeNpc, ammoHigh, alertFlag and the camera offsets). paintScene places
 * pendingMenu by phase: flying from the cursor toward the chosen units, then landing on them,
 * sitting on them, or centred on screen. It then advances that animation and frameCount itself, so
 * it should run once per frame. drawMap blits the visible 16-pixel tiles from mapCollision,
 * drawBars slides each unit's gauge icon along a track, and enterZone loads a dialog file when an
 * actor stands on a matching door cell.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {
	/**
	 * cell index compared in enterZone so the cell recorded here does not trigger its door again;
	 * it is only read in this code
	 */
	private int lastCell;
	private String[] doorFiles;
	private static DialogPack dialogPack;
	static DialogPack scriptPack;
	static Image mapImage;
	private static int mapWidth;
	private static int mapHeight;
	private int tileWidth;
	private int tileHeight;
	/**
	 * indexed [column][row]; each byte is a 1-based tile number into mapImage, and 0 leaves the
	 * cell undrawn
	 */
	private byte[][] mapCollision;
	private int cameraTileX;
	private int cameraTileY;
	private int imageColumns;
	private int drawTileX;
	/**
	 * pixel offset of the map on screen; drawMap negates it to find the first visible tile, so it
	 * goes negative as the view scrolls right or down
	 */
	private static int cameraX;
	private static int cameraY;
	static Image overlayImage;
	/**
	 * full-scale value of actionGauge, so a gauge of barScale puts an enemy icon at the far end of
	 * its 210-pixel track
	 */
	private static int barScale = 1000;
	static int[] slotValues = new int[6];
	static int[] slotIds;
	static int selectedSlot = -1;
	static int activeNpc = -1;
	static int[] actionGauge;
	private static int[] attackDelays;
	static BattleUnit[] enemies;
	static BattleUnit[] allies;
	/**
	 * indexed by an enemy's roleId rather than its position in enemies, so enemies sharing a
	 * roleId share one flag
	 */
	static boolean[] deadFlags = new boolean[6];
	/**
	 * picks the side paintScene aims at: true uses allies with selectedSlot in phases 0 and 1,
	 * false uses enemies with activeNpc
	 */
	private static boolean alertFlag;
	private int cursorX;
	private int cursorY;
	/**
	 * 3 makes the target loops visit every living unit; any other value pins the loop to the
	 * single chosen index
	 */
	static int ammoHigh;
	private Animation pendingMenu;
	private int frameCount;
	private int phase;
	private int stepCount;
	/**
	 * ticks per travel step: stepTicks counts up to it, then resets and adds one to stepTurns
	 */
	private int phaseLength;
	private int slotType;
	private int flashCount;
	private int flashColor;
	private int stepTicks;
	private int stepTurns;
	/**
	 * frame number at which phase 1 stops travelling and switches pendingMenu to its second frame
	 */
	private int sceneTimer;
	private static Image[] barImages;
	private int[] enemyBarX;
	private int[] npcBarX;

	/**
	 * the flash is drawn before the null check so it still appears with no effect pending; but
	 * frameCount only advances when pendingMenu is set, so without an effect the flash stays on or
	 * off instead of alternating
	 */
	private void paintScene(Graphics g) {
		// flash only while flashCount is between 1 and 9, filling the whole screen on even frames
		// to give a blink
		if (flashCount > 0 && flashCount < 10) {
			if (frameCount % 2 == 0) {
				g.setColor(flashColor);
				g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
			}
		}
		if (pendingMenu == null) {
			return;
		}
		switch (phase) {
			case 0 :
				// one more step is taken every phaseLength ticks; with phaseLength 3 the effect
				// moves on frames 3, 6, 9 and so on
				if (stepTicks >= phaseLength) {
					stepTicks = 0;
					stepTurns++;
				}
				stepTicks++;
				if (alertFlag) {
					// with ammoHigh 3 every living ally gets its own copy of the effect; otherwise
					// the index is replaced by selectedSlot and the loop breaks after one draw
					for (int i3 = 0; i3 < allies.length; i3++) {
						if (ammoHigh != 3) {
							i3 = selectedSlot;
						}
						if (allies[i3].defeated) {
							continue;
						}
						// the target is the unit's centre: baseX plus offsetX plus half its x
						// size, while y subtracts half the size; the draw point moves
						// stepTurns/stepCount of the way there, e.g. cursorX 100, target 40,
						// stepCount 4, stepTurns 1 gives 100 - 60/4 = 85
						int i4 = cursorX - (allies[i3].baseX + allies[i3].offsetX + allies[i3].x / 2);
						int i5 = cursorY - (allies[i3].baseY + allies[i3].offsetY - allies[i3].y / 2);
						pendingMenu.draw(g, cursorX - stepTurns * i4 / stepCount, cursorY - stepTurns * i5
								/ stepCount);
						if (ammoHigh != 1 && ammoHigh != 3) {
							break;
						}
					}
				} else {
					// same travel as above aimed at enemies pinned by activeNpc; dead enemies are
					// checked through deadFlags by roleId, not through a defeated field
					for (int i3 = 0; i3 < enemies.length; i3++) {
						if (ammoHigh != 3) {
							i3 = activeNpc;
						}
						if (deadFlags[enemies[i3].roleId]) {
							continue;
						}
						// enemies subtract offsetX where allies add it, so an enemy's horizontal
						// offset counts toward the left
						int i4 = cursorX - (enemies[i3].baseX - enemies[i3].offsetX + enemies[i3].x / 2);
						int i5 = cursorY - (enemies[i3].baseY + enemies[i3].offsetY - enemies[i3].y / 2);
						pendingMenu.draw(g, cursorX - stepTurns * i4 / stepCount, cursorY - stepTurns * i5
								/ stepCount);
						if (ammoHigh != 1 && ammoHigh != 3) {
							break;
						}
					}
				}
				break;
			case 1 :
				if (stepTicks >= phaseLength) {
					stepTicks = 0;
					stepTurns++;
				}
				stepTicks++;
				// before sceneTimer the effect travels exactly as in phase 0; the break skips the
				// landing code below
				if (sceneTimer > frameCount) {
					if (alertFlag) {
						for (int i3 = 0; i3 < allies.length; i3++) {
							if (ammoHigh != 3) {
								i3 = selectedSlot;
							}
							if (allies[i3].defeated) {
								continue;
							}
							int i4 = cursorX - (allies[i3].baseX + allies[i3].offsetX + allies[i3].x / 2);
							int i5 = cursorY - (allies[i3].baseY + allies[i3].offsetY - allies[i3].y / 2);
							pendingMenu.draw(g, cursorX - stepTurns * i4 / stepCount, cursorY - stepTurns * i5
									/ stepCount);
							if (ammoHigh != 1 && ammoHigh != 3) {
								break;
							}
						}
					} else {
						for (int i3 = 0; i3 < enemies.length; i3++) {
							if (ammoHigh != 3) {
								i3 = activeNpc;
							}
							if (deadFlags[enemies[i3].roleId]) {
								continue;
							}
							int i4 = cursorX - (enemies[i3].baseX - enemies[i3].offsetX + enemies[i3].x / 2);
							int i5 = cursorY - (enemies[i3].baseY + enemies[i3].offsetY - enemies[i3].y / 2);
							pendingMenu.draw(g, cursorX - stepTurns * i4 / stepCount, cursorY - stepTurns * i5
									/ stepCount);
							if (ammoHigh != 1 && ammoHigh != 3) {
								break;
							}
						}
					}
					break;
				}
				// only on the exact frame sceneTimer is reached; pendingMenu must have at least
				// two frames or this throws IndexOutOfBoundsException
				if (sceneTimer == frameCount) {
					// switch the animation to its second frame
					Animation animation = pendingMenu;
					if (1 >= animation.length) {
						throw new IndexOutOfBoundsException();
					}
					animation.frame = 1;
					animation.frameTick = 0;
				}
				// from sceneTimer on, the effect is drawn directly on each target's centre with no
				// interpolation
				if (alertFlag) {
					for (int i3 = 0; i3 < allies.length; i3++) {
						if (ammoHigh != 3) {
							i3 = selectedSlot;
						}
						if (allies[i3].defeated) {
							continue;
						}
						int i4 = allies[i3].baseX + allies[i3].offsetX + allies[i3].x / 2;
						int i5 = allies[i3].baseY + allies[i3].offsetY - allies[i3].y / 2;
						pendingMenu.draw(g, i4, i5);
						if (ammoHigh != 1 && ammoHigh != 3) {
							break;
						}
					}
				} else {
					for (int i3 = 0; i3 < enemies.length; i3++) {
						if (ammoHigh != 3) {
							i3 = activeNpc;
						}
						if (deadFlags[enemies[i3].roleId]) {
							continue;
						}
						int i4 = enemies[i3].baseX - enemies[i3].offsetX + enemies[i3].x / 2;
						int i5 = enemies[i3].baseY + enemies[i3].offsetY - enemies[i3].y / 2;
						pendingMenu.draw(g, i4, i5);
						if (ammoHigh != 1 && ammoHigh != 3) {
							break;
						}
					}
				}
				break;
			// stationary effects on units; slotType 0 with alertFlag lands on enemies and slotType
			// 1 with alertFlag on allies, and both pin the index to selectedSlot, so alertFlag
			// picks the side differently than in phases 0 and 1
			case 2 :
				switch (slotType) {
					case 0 :
						if (alertFlag) {
							// ammoHigh values other than 0, 1 and 3 draw nothing for slotType 0
							if (ammoHigh == 0 || ammoHigh == 1 || ammoHigh == 3) {
								for (int i1 = 0; i1 < enemies.length; i1++) {
									if (ammoHigh != 1 && ammoHigh != 3) {
										i1 = selectedSlot;
									}
									if (deadFlags[enemies[i1].roleId]) {
										continue;
									}
									pendingMenu.draw(g, enemies[i1].baseX - enemies[i1].offsetX + enemies[i1].x / 2,
											enemies[i1].baseY + enemies[i1].offsetY - enemies[i1].y / 2);
									if (ammoHigh != 1 && ammoHigh != 3) {
										break;
									}
								}
							}
						} else if (ammoHigh == 0 || ammoHigh == 1 || ammoHigh == 3) {
							for (int i1 = 0; i1 < allies.length; i1++) {
								if (ammoHigh != 1 && ammoHigh != 3) {
									i1 = activeNpc;
								}
								if (allies[i1].defeated) {
									continue;
								}
								pendingMenu.draw(g, allies[i1].baseX + allies[i1].offsetX + allies[i1].x / 2,
										allies[i1].baseY + allies[i1].offsetY - allies[i1].y / 2);
								if (ammoHigh != 1 && ammoHigh != 3) {
									break;
								}
							}
						}
						break;
					case 1 :
						if (alertFlag) {
							if (ammoHigh == 0 || ammoHigh == 1 || ammoHigh == 3) {
								for (int i1 = 0; i1 < allies.length; i1++) {
									if (ammoHigh != 1 && ammoHigh != 3) {
										i1 = selectedSlot;
									}
									if (allies[i1].defeated) {
										continue;
									}
									pendingMenu.draw(g, allies[i1].baseX + allies[i1].offsetX + allies[i1].x / 2,
											allies[i1].baseY + allies[i1].offsetY - allies[i1].y / 2);
									if (ammoHigh != 1 && ammoHigh != 3) {
										break;
									}
								}
							} else {
								// any other ammoHigh still draws once on the selected ally,
								// without checking whether it is defeated
								pendingMenu.draw(g, allies[selectedSlot].baseX + allies[selectedSlot].offsetX
										+ allies[selectedSlot].x / 2, allies[selectedSlot].baseY
										+ allies[selectedSlot].offsetY - allies[selectedSlot].y / 2);
							}
						} else if (ammoHigh == 0 || ammoHigh == 1 || ammoHigh == 3) {
							for (int i1 = 0; i1 < enemies.length; i1++) {
								if (ammoHigh != 1 && ammoHigh != 3) {
									i1 = activeNpc;
								}
								if (deadFlags[enemies[i1].roleId]) {
									continue;
								}
								pendingMenu.draw(g, enemies[i1].baseX - enemies[i1].offsetX + enemies[i1].x / 2,
										enemies[i1].baseY + enemies[i1].offsetY - enemies[i1].y / 2);
								if (ammoHigh != 1 && ammoHigh != 3) {
									break;
								}
							}
						} else {
							pendingMenu.draw(g, enemies[activeNpc].baseX - enemies[activeNpc].offsetX
									+ enemies[activeNpc].x / 2, enemies[activeNpc].baseY + enemies[activeNpc].offsetY
									- enemies[activeNpc].y / 2);
						}
						break;
					default :
						break;
				}
				break;
			// centred horizontally and in the screen area above the bottom 50 pixels
			case 3 :
				pendingMenu.draw(g, GameBase.screenWidth / 2, (GameBase.screenHeight - 50) / 2);
				break;
			default :
				break;
		}
		// the animation ticks and frameCount grows only on this path, so sceneTimer and the flash
		// parity count frames with an effect pending
		pendingMenu.advance();
		frameCount++;
	}

	/**
	 * i1 and i2 are extra screen offsets added to every tile's position on top of the camera
	 */
	private void drawMap(Graphics g, int i1, int i2) {
		// arithmetic shift floors the pixel offset to a tile, e.g. cameraX -40 gives first column
		// 40 >> 4 = 2; this runs before the null check so the tile fields update even with no map
		// image
		cameraTileX = -cameraX >> 4;
		cameraTileY = -cameraY >> 4;
		if (mapImage == null) {
			return;
		}
		// one row of 16-pixel tiles per pass, columns unrolled
		for (int i3 = cameraTileY; i3 < cameraTileY + 21; i3++) {
			// each row draws columns cameraTileX through cameraTileX + 15; each cell is
			// bounds-checked against mapWidth and mapHeight so off-map cells are skipped, not
			// indexed
			int i4 = cameraTileX;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				// drawTileX only holds the current tile number here
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					// tile number v maps to sheet index v - 1, laid out imageColumns per row: v 7
					// with imageColumns 5 gives index 6, column 1, row 1, source (16, 16); anchor
					// 20 is TOP | LEFT
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
			i4++;
			if (i3 < mapHeight && i4 < mapWidth && i3 >= 0 && i4 >= 0) {
				drawTileX = mapCollision[i4][i3];
				if (drawTileX != 0) {
					g.drawRegion(mapImage, (drawTileX - 1) % imageColumns << 4, (drawTileX - 1) / imageColumns
							<< 4, tileWidth, tileHeight, 0, (i4 << 4) + cameraX + i1, (i3 << 4) + cameraY
							+ i2, 20);
				}
			}
		}
	}

	/**
	 * gauge icons share the row at y 203 and run from x 11 to 221; enemies use barImages 0 upward
	 * and allies use barImages 3 upward
	 */
	private void drawBars(Graphics g) {
		for (int i1 = 0; i1 < enemies.length; i1++) {
			if (!deadFlags[enemies[i1].roleId]) {
				// e.g. actionGauge 500 with barScale 1000 gives 500 * 210 / 1000 + 11 = 116; the
				// position is stored even when barImages is null and nothing is drawn
				enemyBarX[i1] = actionGauge[i1] * 210 / barScale + 11;
				if (barImages != null) {
					g.drawImage(barImages[i1], enemyBarX[i1], 203, 20);
				}
			}
		}
		for (int i2 = 0; i2 < allies.length; i2++) {
			if (allies[i2] != null && !allies[i2].defeated) {
				// ally icons scale by the ally's own maxDelay, which must be nonzero; unlike the
				// enemy loop this one skips null slots
				npcBarX[i2] = attackDelays[i2] * 210 / allies[i2].maxDelay + 11;
				g.drawImage(barImages[i2 + 3], npcBarX[i2], 203, 20);
			}
		}
	}

	/**
	 * fires a dialog when the actor's centre enters a door cell
	 */
	private void enterZone(Actor actor1) {
		// the box centre is used so an actor straddling two cells is judged by its middle
		int i1 = tileIndex(actor1.posX + actor1.offsetX + actor1.width / 2, actor1.posY + actor1.offsetY
				+ actor1.height / 2);
		int i2;
		// short-circuiting matters: doorFiles is indexed only after findDoorIndex returned a real
		// index, and only states 5 and 3 accept the trigger; door names without the "npcs" prefix
		// are ignored
		if ((i2 = findDoorIndex(i1)) != -1 && lastCell != i1 && (GameBase.state == 5 || GameBase.state == 3)
				&& doorFiles[i2].startsWith("npcs")) {
			try {
				// the door name is made absolute with a leading slash before loading into
				// dialogPack; state switches to 3 only once the load returns
				loadDialog(dialogPack, new StringBuffer().append("/").append(doorFiles[i2]).toString());
				GameBase.state = 3;
				return;
			} catch (Exception exception) {
				return;
			}
		}
	}
}
