final class EnemyCollision {
	
	int x, y;
	
	private final RobotCanvas owner;

	EnemyCollision( RobotCanvas ref, int xv, int yv ) {
		// Set instance reference.
		owner = ref;
		// Set coords.
		x = xv;
		y = yv;
	}
	
	/**
	 * Moves a turret bullet and checks whether it hits the player.
     *
     * @param i The index in the shells array.
     */
    final void updateBullets(int i)
    {
    	
		// This stays true when the bullet leaves its range or has a kind other than 1 or 2. It
		// gates the reset at the end.
		boolean remove_bullet = true;
		
		// Fire the bullet to the right.
		if (owner.shellKinds[i] == 1)
	    {
	        if (x < 120)
	        {
	            x += 12;
	            remove_bullet = false;
	        }
	        else
	        {
	            owner.shells[i] = null;
	            owner.shellStart++;
	        }
	    }

	    // Fire the bullet to the left.
		if (owner.shellKinds[i] == 2)
	    {
	        if (x > 4)
	        {
	            x -= 12;
	            remove_bullet = false;
	        }
	        else
	        {
	            owner.shells[i] = null;
	            owner.shellStart++;
	        }
	    }
		
		// First turret bullet/player hit check.  Within x range.
		if (x > owner.playerX - 10 && x < owner.playerX + 25 && y >= owner.playerY - 12 && y <= owner.playerY + 12)
		{
			// subtract energy off player for red lazer.
		    owner.energy = owner.energy - 8;
		    // Make bullet dissapear.
		    if (owner.shells[i] != null)
		    {
		        // shellStart is counted only if the bullet was not already removed by the range
		        // check.
		        owner.shellStart++;
		    }
		    owner.shells[i] = null;
		}
		

		// If at the end of the bullet array, reset and start
		// writting in the front.
		if (owner.shellStart >= 28 && remove_bullet == true)
		{
			// Like the bombs, writing wraps to the front after 28 slots.
			owner.shellStart = 0;
			owner.shellCount = 0;
		}
    }
    
}
