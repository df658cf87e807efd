/*
 * Loads each of the eight levels into a RobotCanvas made directly and checks its map by tile
 * numbers: walls in columns 0 and 49, floor tiles 3 to 5 along the bottom row 39, exactly one key
 * tile 52 and one exit tile 38, only tile numbers renderLevel draws, and every enemy standing on
 * floor with floor beside it on at least one side.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelMapsTest extends EmulatorTestCase {

	static boolean floor(byte tile) {
		return tile == 3 || tile == 4 || tile == 5;
	}

	@Test
	public void everyLevelIsWalledInAndFlooredWithOneKeyOneExitAndItsEnemiesOnFloors() {
		RobotCanvas canvas = new RobotCanvas();
		for (int level = 1; level <= 8; level++) {
			canvas.level = level;
			canvas.loadLevel();
			byte[][] map = canvas.map;
			int keys = 0, exits = 0;
			for (int row = 0; row < 40; row++) {
				assertEquals(1, map[0][row]);
				assertEquals(1, map[49][row]);
				for (int col = 0; col < 50; col++) {
					byte tile = map[col][row];
					// Only tiles with an image: renderLevel draws all but these.
					assertTrue("level " + level + " tile " + tile, tile >= 1 && tile <= 65 && tile != 57
							&& tile != 40 && tile != 46 && tile != 47 && tile != 48 && tile != 54 && tile != 56
							&& tile != 59 && tile != 64);
					keys += tile == 52 ? 1 : 0;
					exits += tile == 38 ? 1 : 0;
				}
			}
			assertEquals(1, keys);
			assertEquals(1, exits);
			for (int col = 1; col < 49; col++) {
				assertTrue(floor(map[col][39]));
			}
			for (int k = 0; k < canvas.enemyCount; k++) {
				int col = canvas.enemyCol[k], row = canvas.enemyRow[k];
				assertTrue("level " + level + " enemy " + k, floor(map[col][row + 1])
						&& (floor(map[col - 1][row + 1]) || floor(map[col + 1][row + 1])));
			}
		}
	}
}
