/**
 * Player bomb collision detection.
 */
final class BlockCollision
{

	/** The X and Y coordinates of the bomb. */
	int x, y;

	/** The RobotCanvas class reference. */
	private final RobotCanvas owner;

	/**
	 * Creates a bomb at the given position.
	 */
	BlockCollision(RobotCanvas ref, int xv, int yv) {
		// Set the incoming reference to the outer class.
		owner = ref;
		// Set the X and Y coordinates of the object.
		x = xv;
		// The reference is kept so the update can read and clear the owner's bomb arrays, tiles
		// and scroll offsets.
		y = yv;
	}

	/**
	 * Moves the bomb being fired from the player.
	 *
	 * @param i The current index of the bomb being fired.
	 */
	final void updateBlocks(int i) {

		// This first block is the movement for the firing
		// of the player bombs left and right.
		boolean remove_object = true;

		// Move the bomb to the right....
		if (owner.bombKinds[i] == 1) {
			// A right-moving bomb advances 12 pixels per update while x is under 120, so x = 119
			// moves to 131 and is removed on the next update.
			if (x < 120) {
				x = x + 12;
				remove_object = false;
			} else {
				// The slot is cleared and bombStart advances, while remove_object stays true so
				// the reset at the end can fire.
				owner.bombs[i] = null;
				owner.bombStart++;
			}
		}

		// Move the bomb to the left....
		if (owner.bombKinds[i] == 2) {
			// A left-moving bomb from x = 5 moves to -7 and is removed on the next update.
			if (x > 4) {
				x = x - 12;
				remove_object = false;
			} else {
				owner.bombs[i] = null;
				owner.bombStart++;
			}
		}

		// Now test if the bombs have hit any of the blocks.
		try {
			// Tile ids 11 to 18 are tested, and a hit on id n reads enemyAnimOffset[n - 11], so
			// index 0 to 7. A cell is the screen position plus the scroll, divided by 16: x = 40
			// with mapScrollX = 100 gives column 8.
			for (int check_tile_loop = 11;
				check_tile_loop < 19;
				check_tile_loop++) {

				// Test flag.
				boolean hit = false;

				// Bottom block check.
				if (owner.tiles[(x + owner.mapScrollX) / 16][(y + 20) / 16
						+ (owner.mapScrollY / 16)] == check_tile_loop) {

					// Start the explosion on the hit block.
					owner.startExplosion(
						(x + owner.mapScrollX) / 16,
						(y + 20) / 16 + (owner.mapScrollY / 16));
					// If we hit the block we now need to update the picture.
					hit = true;
				}

				// Top block check.
				if (owner.tiles[(x + owner.mapScrollX) / 16][y / 16
						+ (owner.mapScrollY / 16)] == check_tile_loop
						&& hit == false) {

					// Start the explosion on the hit block.
					owner.startExplosion(
							(x + owner.mapScrollX) / 16, y / 16 + (owner.mapScrollY / 16));
					// If we hit the block we now need to update the picture.
					hit = true;
				}

				// Middle block check.
				if (owner.tiles[(x + owner.mapScrollX) / 16][(y + 8)
						/ 16 + (owner.mapScrollY / 16)]
						== check_tile_loop
						&& hit == false) {

					// Start the explosion on the hit block.
					owner.startExplosion(
							(x + owner.mapScrollX) / 16, (y + 8) / 16 + (owner.mapScrollY / 16));
					// If we hit the block we now need to update the picture.
					hit = true;
				}

				// The following block tests a bomb fired to the right.
				// As the bomb is in motion, we also check positions
				// slightly behind its x coordinate, to stop it sliding
				// under tiles.
				if (owner.bombKinds[i] == 1) {

					// Bottom hit check 4 pixels left.
					if (owner.tiles[(x + owner.mapScrollX - 4) / 16][(y + 20)
							/ 16 + (owner.mapScrollY / 16)]
							== check_tile_loop) {

						// Start the explosion on the hit block.
						owner.startExplosion(
								(x + owner.mapScrollX - 4) / 16,
								(y + 20) / 16 + (owner.mapScrollY / 16));
						// If we hit the block we now need to update the
						// picture.
						hit = true;
					}

					// Top hit check 6 pixels left.
					if (owner.tiles[(x + owner.mapScrollX - 6) / 16][y / 16
							+ (owner.mapScrollY / 16)] == check_tile_loop
							&& hit == false) {

						// Start the explosion on the hit block.
						owner.startExplosion(
								(x + owner.mapScrollX - 6) / 16, y / 16 + (owner.mapScrollY / 16));
						// If we hit the block we now need to update the
						// picture.
						hit = true;
					}

					// Middle hit check 2 pixels left.
					if (owner.tiles[(x + owner.mapScrollX - 2) / 16][(y + 8)
							/ 16 + (owner.mapScrollY / 16)] == check_tile_loop
							&& hit == false) {

						// Start the explosion on the hit block.
						owner.startExplosion(
								(x + owner.mapScrollX - 2) / 16,
								(y + 8) / 16 + (owner.mapScrollY / 16));
						// If we hit the block we now need to update the
						// picture.
						hit = true;
					}
				}

				// The following block tests a bomb fired to the left,
				// checking positions slightly behind its x coordinate.
				if (owner.bombKinds[i] == 2) {

					// Bottom hit check 4 pixels right.
					if (owner.tiles[(x + owner.mapScrollX + 4) / 16][(y + 20)
							/ 16 + (owner.mapScrollY / 16)]
							== check_tile_loop) {

						// Start the explosion on the hit block.
						owner.startExplosion(
								(x + owner.mapScrollX + 4) / 16,
								(y + 20) / 16 + (owner.mapScrollY / 16));
						// If we hit the block we now need to update the
						// picture.
						hit = true;
					}

					// Top hit check 6 pixels right.
					if (owner.tiles[(x + owner.mapScrollX + 6) / 16][y / 16
							+ (owner.mapScrollY / 16)] == check_tile_loop
							&& hit == false) {

						// Start the explosion on the hit block.
						owner.startExplosion(
								(x + owner.mapScrollX + 6) / 16, y / 16 + (owner.mapScrollY / 16));
						// If we hit the block we now need to update the
						// picture.
						hit = true;
					}

					// Middle hit check 2 pixels right.
					if (owner.tiles[(x + owner.mapScrollX + 2) / 16][(y + 8)
							/ 16 + (owner.mapScrollY / 16)] == check_tile_loop
							&& hit == false) {

						// Start the explosion on the hit block.
						owner.startExplosion(
								(x + owner.mapScrollX + 2) / 16,
								(y + 8) / 16 + (owner.mapScrollY / 16));
						// If we hit the block we now need to update the
						// picture.
						hit = true;
					}
				}

				// Do we need to update the picture hit flag?
				if (hit == true) {

					// Make the bomb invisible after it hits tile.
					if (owner.bombs[i] != null) {
						// bombStart is counted only while the slot still holds a bomb, so a bomb
						// already cleared by the range check is not counted twice.
						owner.bombStart++;
					}
					owner.bombs[i] = null;
					// For example, tile 13 reads enemyAnimOffset[2].
					owner.tileShift =
							owner.enemyAnimOffset[check_tile_loop - 11];
					// Update array.
					switch (check_tile_loop) {
						// Each tile id clears its own slot flag, so this switch must stay in step
						// with the loop range above.
						case 11 : {
							owner.slot0Active = false;
							break;
						}
						case 12 : {
							owner.slot1Active = false;
							break;
						}
						case 13 : {
							owner.slot2Active = false;
							break;
						}
						case 14 : {
							owner.slot3Active = false;
							break;
						}
						case 15 : {
							owner.slot4Active = false;
							break;
						}
						case 16 : {
							owner.slot5Active = false;
							break;
						}
						case 17 : {
							owner.slot6Active = false;
							break;
						}
						case 18 : {
							owner.slot7Active = false;
							break;
						}
						case 19 : {
							owner.slot8Active = false;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// A probe cell outside the tile array throws here, which skips the rest of this loop.
			// The rusted-cap check below still runs.
			System.out.println("Error class Block");
		}

		// This next block tests to detect if the bomb has
		// hit a rusted metal top cap, e.g., tile 45.
		try {

			// Test flag.
			boolean hit = false;

			// Test dead center bomb.
			if (owner.map[(x + owner.mapScrollX) / 16][y / 16
					+ (owner.mapScrollY / 16)] == 45) {

				// The cell is rewritten from 45 to 12, so the same cap cannot be hit a second
				// time.
				owner.map[(x + owner.mapScrollX) / 16][y / 16
					+ (owner.mapScrollY / 16)] = 12;
				// Start the explosion on the hit block.
				owner.startExplosion(
						(x + owner.mapScrollX) / 16, y / 16 + (owner.mapScrollY / 16));
				
				// The same fixed tileShift and spriteBob values are applied for any rusted-cap
				// hit.
				owner.tileShift = -5;

				owner.spriteBob = -11;

				// If we hit the block we now need to update the picture.
				hit = true;
			}

			// First bomb/rusted block collision hit, 4 pixels left.
			if (owner.map[(x + owner.mapScrollX - 4) / 16][y / 16
					+ (owner.mapScrollY / 16)] == 45) {

				// Probes at -4, +4 and +6 pixels are tested independently, so one update can
				// explode more than one cell.
				owner.map[(x + owner.mapScrollX - 4) / 16][y / 16
					+ (owner.mapScrollY / 16)] = 12;
				// Start the explosion on the hit block.
				owner.startExplosion(
						(x + owner.mapScrollX - 4) / 16, y / 16 + (owner.mapScrollY / 16));
				
				owner.tileShift = -5;

				owner.spriteBob = -11;


				// If we hit the block we now need to update the picture.
				hit = true;
			}

			// Second bomb/rusted block collision hit, 4 pixels right.
			if (owner.map[(x + owner.mapScrollX + 4) / 16][y / 16
					+ (owner.mapScrollY / 16)] == 45) {

				owner.map[(x + owner.mapScrollX + 4) / 16][y / 16
					+ (owner.mapScrollY / 16)] = 12;
				// Start the explosion on the hit block.
				owner.startExplosion(
						(x + owner.mapScrollX + 4) / 16, y / 16 + (owner.mapScrollY / 16));
				
				owner.tileShift = -5;

				owner.spriteBob = -11;


				// If we hit the block we now need to update the picture.
				hit = true;
			}

			// Third bomb/rusted block collision hit, 6 pixels right.
			if (owner.map[(x + owner.mapScrollX + 6) / 16][y / 16
					+ (owner.mapScrollY / 16)] == 45) {

				// Set new tile id.
				owner.map[(x + owner.mapScrollX + 6) / 16][y / 16
					+ (owner.mapScrollY / 16)] = 12;
				// Start the explosion on the hit block.
				owner.startExplosion(
						(x + owner.mapScrollX + 6) / 16, y / 16 + (owner.mapScrollY / 16));

				owner.tileShift = -5;

				owner.spriteBob = -11;

				// If we hit the block we now need to update the picture.
				hit = true;
			}

			// Do we need to update the picture hit flag?
			if (hit == true) {

				// Make the bomb invisible after it hits a block.
				if (owner.bombs[i] != null) {
					// Same guard as above: a slot already emptied this update is not counted
					// again.
					owner.bombStart++;
				}
				owner.bombs[i] = null;
			}

		} catch (Exception e) {
			// An out-of-range probe stops the remaining cap checks for this update.
			System.out.println("Error class Block");
		}


		// If at the end of the bomb array, reset and start
		// writting in the front.
		if (owner.bombStart >= 28 && remove_object == true) {
			// Writing wraps to the front only once 28 or more slots are used and this bomb left
			// through the range check. A block hit does not change remove_object.
			owner.bombStart = 0;
			owner.bombCount = 0;
		}
	}

}
