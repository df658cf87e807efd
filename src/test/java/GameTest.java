/*
 * Plays the game in the emulator as a player would, each test reaching the menu or a level through
 * the base class, then walking, jumping and firing with held keys and checking the canvas's
 * fields, map tiles, painted pixels and the record store. ROUTES feeds route() so a level can be
 * finished without steering by hand, and the last test chains all eight. The game thread changes
 * those fields while the test reads them, so checks after an action wait for frames or a condition
 * rather than reading at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest extends EmulatorTestCase {

	/** The way through each level: to the key, then to the exit. */
	static final String[] ROUTES = {
		"14 31 ^ ^ ^ ^ ^ ^ ^ ^ 35",
		"14 ^ 18 24 ^ f 31 40 45",
		"f 21 ^ 25 ^ ^ ^ 18 29 34 29",
		"15 ^ 19 ^ f 27 35 41",
		"30 2 ^ ^ 10",
		"7 ^ 10 ^ 14 17 19",
		"16 ^ 18 ^ 22 25 42 ^ ^ 39",
		"31 ^ 33 ^ 36 30 28 18",
	};

	/**
	 * A screen point inside the LEVEL and GAME OVER panels; the assertions expect it to match
	 * image "/22" at (PANEL_X - 23, PANEL_Y - 66), that is (7, 4).
	 */
	static final int PANEL_X = 30, PANEL_Y = 70;

	@Test
	public void newGameWipesIntoLevelOneItsIntroPagesTurnWithFireThenPlayStarts() throws Exception {
		GameCanvas menu = menu();
		press(menu, Canvas.FIRE);
		// 64 is half the 128-pixel screen width, so the wipe is past halfway.
		waitFor("the wipe runs", () -> menu.transitionWidth > 64);
		game();
		assertEquals(1, robot.level);
		waitFor("the curtain opens", () -> !robot.introActive);
		// Three intro pages counted 0 to 2, each painted 0xf95d0b at the corner; the third FIRE
		// leaves the title screen.
		for (int page = 0; page < 3; page++) {
			assertTrue(robot.titleScreen);
			assertEquals(page, robot.screenPage);
			assertEquals(0xf95d0b, paintedPixel(robot, 0, 0));
			press(robot, Canvas.FIRE);
		}
		assertFalse(robot.titleScreen);
		assertTrue(robot.showLevel);
		assertEquals(pixel(Image.createImage("/22"), PANEL_X - 23, PANEL_Y - 66), paintedPixel(robot, PANEL_X, PANEL_Y));
		// Level 1 is saved as soon as its pages are passed, before any walking.
		assertEquals(1, savedLevel());
		waitFor("the LEVEL panel goes", () -> !robot.showLevel);
		int start = x();
		walkTo(5);
		assertTrue(x() > start);
	}

	@Test
	public void leftAndRightWalkAWallStopsUpJumpsAndWalkingOffAFloorFalls() throws Exception {
		play(1);
		// A second LEFT hold moves no further, so the robot stands at the wall inside the first
		// 16-pixel column.
		hold(robot.getKeyCode(Canvas.LEFT), 6);
		int atWall = x();
		hold(robot.getKeyCode(Canvas.LEFT), 6);
		assertEquals(atWall, x());
		assertTrue(atWall < 16);

		walkTo(7);
		assertTrue(robot.mapScrollX > 0);
		// Rows are 16 px; row 38 holds the feet on the floor above the bottom row 39.
		assertEquals(38, feetRow());

		walkTo(2);
		jump();
		// The jump at column 2 lands three rows up, and walking on to column 6 falls back to row
		// 38.
		assertEquals(35, feetRow());
		walkTo(6);
		assertEquals(38, feetRow());
	}

	@Test
	public void fireBlowsUpARustedCapAndAnEnemyThatMovesNoMore() throws Exception {
		byte[][] map = play(3).map;
		// Firing from the start changes tile 45 at column 6, row 37 to tile 12.
		assertEquals(45, map[6][37]);
		fire();
		assertEquals(12, map[6][37]);

		// Enemy 5 patrols the bottom floor from column 19: close in and shoot it.
		while (robot.slot5Active) {
			// Steps right 2 frames at a time until the enemy is within 64 px (four columns), then
			// fires volleys until its slot clears.
			if (robot.enemyCol[5] * 16 - x() > 64) {
				hold(robot.getKeyCode(Canvas.RIGHT), 2);
			} else {
				fire();
			}
		}
		int column = robot.enemyCol[5];
		assertEquals("the explosion is where the enemy was", column, robot.explosionCol);
		assertEquals(38, robot.explosionRow);
		frames(20);
		// After 20 frames the enemy's column is unchanged and its floor tile reads 0.
		assertEquals(column, robot.enemyCol[5]);
		assertEquals(0, robot.tiles[column][38]);
	}

	@Test
	public void anEnemyInLineFiresAndItsShotCostsEnergy() throws Exception {
		play(3);
		// Clear the rusted cap from the way, then walk towards enemy 5.
		fire();
		// Energy starts full at 94; each enemy shot costs 8, so one hit leaves 86.
		assertEquals(94, robot.energy);
		walkUntil(Canvas.RIGHT, "an enemy shot hits", () -> robot.energy < 94);
		assertEquals(86, robot.energy);
		assertTrue(robot.shellCount > 0);
		assertEquals("fired to the left, at the robot", 2, robot.shellKinds[0]);
	}

	@Test
	public void anEnemyOneFloorLowerFiresAtTheRobotsLegsAndHits() throws Exception {
		play(1);
		// renderLevel's call for an enemy right of the robot, its feet a floor (16 px) lower.
		robot.fireShell(robot.playerX + 40, robot.playerY + 16 - 12, 1);
		assertEquals(1, robot.shellCount);
		waitFor("the shot hits", () -> robot.energy < 94);
		assertEquals(86, robot.energy);
	}

	@Test
	public void hazardsAndMinesCostEnergyThePickupRefillsItAndTheKeyMarksTheExit() throws Exception {
		byte[][] map = play(1).map;
		walkTo(11);
		// Columns up to 11 cost 32 energy (94 to 62), and the mine's tile becomes 12.
		assertEquals(62, robot.energy);
		assertEquals(12, map[10][38]);
		walkTo(16);
		// The pickup refills energy to 94 and its tile also becomes 12.
		assertEquals(94, robot.energy);
		assertEquals(12, map[14][38]);

		assertFalse(robot.hasKey);
		walkTo(26);
		assertTrue(robot.hasKey);
		assertEquals(53, map[24][37]);
		// Taking the key turns its tile to 53 and sets tile 67 at column 34, row 11.
		assertEquals(67, robot.tiles[34][11]);

		// The hazard strip lies on the floor at columns 41 to 43.
		walkUntil(Canvas.RIGHT, "the hazard strip hurts", () -> robot.energy < 94);
		assertTrue(x() + 20 >= 41 * 16);
		// The strip costs energy in steps of 16, so one step leaves 78.
		assertEquals(0, (94 - robot.energy) % 16);
	}

	@Test
	public void withTheKeyTheExitLoadsTheNextLevelAndSavesIt() throws Exception {
		play(6);
		walkTo(20);
		// Without the key, walking past the exit leaves the level unchanged.
		assertEquals("the exit is shut without the key", 6, robot.level);
		route(ROUTES[5]);
		waitFor("level 7 loads", () -> robot.level == 7);
		assertEquals(7, savedLevel());
		assertFalse(robot.hasKey);
		// A new level places the robot at x 30 on row 38.
		waitFor("the robot is back at the start", () -> x() == 30 && feetRow() == 38);
		assertEquals(55, robot.map[30][38]);
	}

	@Test
	public void atEnergyZeroGameOverShowsAndFireRestartsTheLevel() throws Exception {
		play(4);
		// The hazard strip on the floor at columns 22 to 30.
		walkUntil(Canvas.RIGHT, "game over", () -> robot.gameOver);
		assertTrue(robot.energy <= 0);
		// The GAME OVER panel uses the part of image "/22" 82 px further right.
		assertEquals(pixel(Image.createImage("/22"), 82 + PANEL_X - 23, PANEL_Y - 66), paintedPixel(robot, PANEL_X, PANEL_Y));
		int where = x();
		hold(robot.getKeyCode(Canvas.LEFT), 4);
		assertEquals(where, x());

		press(robot, Canvas.FIRE);
		// FIRE restarts at once, so these fields are read without waiting: full energy, same
		// level, start position.
		assertFalse(robot.gameOver);
		assertEquals(94, robot.energy);
		assertEquals(4, robot.level);
		assertEquals(30, x());
		assertEquals(38, feetRow());
		waitFor("the curtain opens", () -> !robot.introActive);
		walkTo(5);
	}

	@Test
	public void starGoesBackToTheMenuAndContinueResumesTheSameGame() throws Exception {
		play(1);
		walkTo(6);
		int where = x();
		key(robot, "keyPressed", Canvas.KEY_STAR);
		key(robot, "keyReleased", Canvas.KEY_STAR);
		GameCanvas menu = menu();
		// Star returns to the menu with item 2, CONTINUE, highlighted.
		assertEquals(2, menu.menuIndex);

		press(menu, Canvas.FIRE);
		// CONTINUE shows the same canvas object, so the position is kept.
		waitFor("the game comes back", () -> current() == robot);
		assertEquals(1, robot.level);
		assertEquals(where, x());
		walkTo(8);
		assertTrue(x() > where);
	}

	@Test
	public void continueAfterANewStartOpensTheSavedLevel() throws Exception {
		play(5);
		assertFalse(robot.titleScreen);
		assertEquals(5, robot.level);
		// CONTINUE skips the intro pages; tile 52, the key tile, sits just above the start.
		assertEquals(52, robot.map[30][37]);
		assertEquals(30, x());
		assertEquals(38, feetRow());
	}

	@Test
	public void theExitOfLevelEightShowsTheEndScreenThenContinueStartsAgainFromLevelOne() throws Exception {
		play(1);
		for (int level = 1; level <= 8; level++) {
			assertEquals(level, robot.level);
			route(ROUTES[level - 1]);
			// A copy of level, because the lambda needs an effectively final value.
			int played = level;
			waitFor("level " + level + " ends", () -> robot.level != played || robot.levelComplete);
			waitFor("the curtain opens", () -> !robot.introActive);
		}
		assertTrue(robot.levelComplete);
		assertEquals(0xf95d0b, paintedPixel(robot, 0, 0));
		// After level 8 the save is back to 1, so CONTINUE opens level 1 with its title pages.
		assertEquals(1, savedLevel());

		press(robot, Canvas.FIRE);
		GameCanvas menu = menu();
		assertEquals(1, menu.menuIndex);
		select(menu, 2);
		press(menu, Canvas.FIRE);
		waitFor("level 1 starts again", () -> current() instanceof RobotCanvas && robot.titleScreen);
		assertEquals(1, robot.level);
	}
}
