import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	public int state;
	public int subState;
	public int menuIndex;
	public boolean running = true;
	public String smsNumber = "5550100123";
	public GameData gameData;
	public static Random random = new Random();
	public String message = "";
	public String statusText;
	public String infoText;
	public boolean paused;
	public Image backgroundImage;
	public int tick;
	public int effectType;
	/**
	 * All-target loops index this by party or enemy position, so neither side may hold more than
	 * three entries.
	 */
	public int[] damage = new int[ 3 ];
	public Image[] animFrames;
	public int[] animTick;
	public int[] counters;
	public Actor[] enemies;
	public boolean allTargets;
	public boolean attackingEnemy;
	public boolean canAct;
	public int abilityLevel;
	public int targetIndex;
	public int[] damageTimers = new int[ 3 ];
	public static Image[] sharedImages;
	public boolean hudVisible;
	public boolean cameraLocked;
	public boolean battleEnded;
	public boolean dialogOpen;
	public boolean dialogOpen2;
	public Vector party = new Vector( 3 );
	public Vector actors = new Vector( 20 );
	public int[][] creditSprites;
	public int scrollOffset;
	public int selectedIndex;

	/**
	 * Each release clears the first actor's queued action and then resets one flag. Keys not
	 * listed are ignored.
	 */
	protected void keyReleased(int keyCode) 
	{			
				
		// Each negative game-key code is paired with a keypad digit (50, 52, 54, 56 are KEY_NUM2,
		// 4, 6, 8), so either key releases the same flag.
		switch (keyCode) 
		{
			case -4:
			case 54:
								
			
				clearQueuedAction();				
			
				cameraLocked = false;

				break;
				
			case -3:
			case 52:
								
				clearQueuedAction();				
			
				hudVisible = false;

				break;
				
			case -2:
			case 56:
				
				clearQueuedAction();							

				dialogOpen = false;

				break;
				
			case -1:
			case 50:
								
				clearQueuedAction();				
			
				battleEnded = false;
				
				break;
		}
		
		
	}
	
	/**
	 * Fills damage[] for the current action. The attacker is party member abilityLevel when canAct
	 * is set, otherwise enemies[abilityLevel]. attackingEnemy picks the attacker's own side as
	 * targets, and those targets get no defense subtracted. allTargets fills one slot per target;
	 * otherwise only damage[0] is written.
	 */
	private void calculateDamage() 
	{

		// This runs even when an enemy is acting, so abilityLevel must always be a valid party
		// index.
		Actor activeHero = (Actor) this.party.elementAt( this.abilityLevel );

		// targets under certain status effects take no damage
		if ( this.canAct ) 
		{
		
			// ALL TARGETS
			if ( this.allTargets ) 
			{
			
				// Own-side targets: dead members get 0 and defense is ignored.
				if ( this.attackingEnemy ) 
				{

					for ( int i = 0; i < this.party.size(); ++i ) 
					{

						if ( !((Actor) this.party.elementAt( i )).dead ) 
						{

							// Either status, while it still has turns left, zeroes this target's
							// amount.
							if ( ((Actor) this.party.elementAt( i )).statusTypes[ 5 ] == 11 && 
								 ((Actor) this.party.elementAt( i )).statusTurns[ 5 ] != 0 ) 
							{									
									
								this.damage[ i ] = 0;
									
							} else 
							if ( ((Actor) this.party.elementAt( i )).statusTypes[ 1 ] == 4 && 
								 ((Actor) this.party.elementAt( i )).statusTurns[ 1 ] != 0 ) 
							{
										
								this.damage[ i ] = 0;
										
							} else 
							{
							
								this.damage[ i ] = ( activeHero.power * ( GameCanvas.getItemValue( this.effectType, 3 ) ) / 100 );

								// This guard also keeps the modulo divisor below nonzero.
								// Math.abs(nextInt() % n) yields 0..n-1.
								if ( this.damage[ i ] > 0 ) 
								{

									// Variance: below 10 it adds up to damage-1 (5 gives 5..9);
									// from 10 up it adds up to damage/10-1 (50 gives 50..54).
									if  (this.damage[ i ] < 10 ) 
									{

										this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % ( this.damage[ i ] ) );										

									} else 
									{
		
										this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % 
																	( this.damage[ i ] / 10 ) );
									}			

									// Scaling comes after the variance and before the critical
									// roll, so a critical doubles the already scaled value.
									this.damage[ i ] = ( this.damage[ i ] * activeHero.damageRate / 100);			
							
									if ( rollChance( activeHero.heroCritRate ) ) 
									{
									
										this.damage[ i ] = ( this.damage[ i ] * 2 );
									}
								}								
							}

						} else 
						{
				
							this.damage[ i ] = 0;
						}
					}

				} else 
				{

					for ( int i = 0; i < this.enemies.length; ++i ) 
					{
						
						if ( this.enemies[ i ].statusTypes[ 5 ] == 11 && 
							 this.enemies[ i ].statusTurns[ 5 ] != 0 ) 
						{									
									
							this.damage[ i ] = 0;
									
						} else 
						{
							
							// For example, power 40 and item value 150 give 60; defense 20 at rate
							// 50 removes 10, leaving 50. Variance can make that 52, damageRate 120
							// makes it 62, and a critical makes it 124.
							this.damage[ i ] = ( activeHero.power * ( GameCanvas.getItemValue( this.effectType, 3 ) ) / 100 ) - 
											   ( ( this.enemies[ i ].defense * this.enemies[ i ].defenseRate ) / 100 );	
	
							// Only negative results become 1. A result of exactly 0 stays 0 and
							// skips the variance, rate and critical steps.
							if ( this.damage[ i ] < 0 ) 
							{
								
								this.damage[ i ] = 1;
							}
							
							if ( this.damage[ i ] > 0 ) 
							{
								
								if  (this.damage[ i ] < 10 ) 
								{

									this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % ( this.damage[ i ] ) );										

								} else 
								{
		
									this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % 
																( this.damage[ i ] / 10 ) );
								}			

								this.damage[ i ] = ( this.damage[ i ] * activeHero.damageRate / 100 );												
							
								if ( rollChance( activeHero.heroCritRate )) 
								{
									
									this.damage[ i ] = this.damage[ i ] * 2;
								}																
							}
						}
					}
				}
			
			// SINGLE TARGET
			} else 
			{

				if ( this.attackingEnemy ) 
				{

					// ALIVE
					if ( !((Actor)this.party.elementAt( this.targetIndex )).dead ) 
					{

						if ( ((Actor) this.party.elementAt( this.targetIndex )).statusTypes[ 5 ] == 11 && 
							 ((Actor) this.party.elementAt( this.targetIndex )).statusTurns[ 5 ] != 0 ) 
						{									
									
							this.damage[ 0 ] = 0;
									
						} else 
						if ( ((Actor) this.party.elementAt( this.targetIndex )).statusTypes[ 1 ] == 4 && 
							 ((Actor) this.party.elementAt( this.targetIndex )).statusTurns[ 1 ] != 0 ) 
						{
										
							this.damage[ 0 ] = 0;
										
						} else 
						{

							this.damage[ 0 ] = ( activeHero.power * ( GameCanvas.getItemValue( this.effectType, 3 ) ) / 100 );			

							// amount taken from the target's max HP
							if ( GameCanvas.getItemValue( this.effectType, 1 ) == 2 ) 
							{
							
								// This replaces the power-based value entirely. For example, maxHp
								// 250 gives 25, which still gets variance, rate and critical.
								this.damage[ 0 ] = 
									( ((Actor) this.party.elementAt( this.targetIndex )).maxHp / 10 );
							}
							
							if ( this.damage[ 0 ] > 0 ) 
							{
							
								if  (this.damage[ 0 ] < 10 ) 
								{

									this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % ( this.damage[ 0 ] ) );										

								} else 
								{
		
									this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % 
																( this.damage[ 0 ] / 10 ) );
								}			

								this.damage[ 0 ] = ( this.damage[ 0 ] * activeHero.damageRate / 100 );												
								
								if ( rollChance( activeHero.heroCritRate ) ) 
								{
								
									this.damage[ 0 ] = ( this.damage[ 0 ] * 2 );
								}																								
							}			
						}

					} else 
					// DEAD
					{

						// REVIVAL MAGIC
						if ( this.dialogOpen2 ) 
						{
						
							// A revive amount is a flat tenth of maxHp with no variance,
							// damageRate or critical.
							this.damage[ 0 ] = ( ((Actor) this.party.elementAt( this.targetIndex )).maxHp / 10 );

						} else 
						{
							
							this.damage[ 0 ] = 0;
						}
					}

				} else 
				{

					if ( this.enemies[ this.targetIndex ].statusTypes[ 5 ] == 11 && 
						 this.enemies[ this.targetIndex ].statusTurns[ 5 ] != 0 ) 
					{									
									
						this.damage[ 0 ] = 0;

					} else 
					{
						
						this.damage[ 0 ] = ( activeHero.power * ( GameCanvas.getItemValue( this.effectType, 3 ) ) / 100 ) - 
										   ( ( this.enemies[ this.targetIndex ].defense * this.enemies[ this.targetIndex ].defenseRate ) / 100 );	

						if ( this.damage[ 0 ] < 0 ) 
						{
							
							this.damage[ 0 ] = 1;
						}
							
						if ( this.damage[ 0 ] > 0 ) 
						{
							
							if  (this.damage[ 0 ] < 10 ) 
							{

								this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % ( this.damage[ 0 ] ) );										

							} else 
							{
		
								this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % 
															( this.damage[ 0 ] / 10 ) );
							}			

							this.damage[ 0 ] = ( this.damage[ 0 ] * activeHero.damageRate / 100 );												
							
							if ( rollChance( activeHero.heroCritRate ) ) 
							{
								
								this.damage[ 0 ] = ( this.damage[ 0 ] * 2 );
							}																
						}
					}
				}
			}


		} else 	
		{			

			// All Targets
			if ( this.allTargets ) 
			{

				// Same structure as the party branch above, but power, damageRate and
				// enemyCritRate all come from enemies[abilityLevel].
				if ( this.attackingEnemy ) 
				{

					for ( int i = 0; i < this.enemies.length; ++i ) 
					{									

						if ( !this.enemies[ i ].dead ) 
						{

							if ( this.enemies[ i ].statusTypes[ 5 ] == 11 && 
								 this.enemies[ i ].statusTurns[ 5 ] != 0 ) 
							{									
									
								this.damage[ i ] = 0;
	
							} else
							if ( this.enemies[ i ].statusTypes[ 1 ] == 4 && 
								 this.enemies[ i ].statusTurns[ 1 ] != 0 ) 
							{
										
								this.damage[ i ] = 0;
																		
							} else 
							{
										
								this.damage[ i ] = ( ( ( this.enemies[ this.abilityLevel ].power ) * ( GameCanvas.getItemValue( this.effectType, 3 ) ) ) / 100 );
				
								if ( this.damage[ i ] > 0 ) 
								{
				
									if  (this.damage[ i ] < 10 ) 
									{
			
										this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % (int) ( this.damage[ i ] ) );										
				
									} else 
									{
			
										this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % 
																	(int) ( this.damage[ i ] / 10 ) );
									}
				
									this.damage[ i ] = (int) ( this.damage[ i ] * this.enemies[ this.abilityLevel ].damageRate / 100 );							
	
									if ( rollChance( this.enemies[ this.abilityLevel ].enemyCritRate ) ) 
									{
										
										this.damage[ i ] = this.damage[ i ] * 2;
									}								
								}
							}

						} else 
						// DEAD
						{

							this.damage[ i ] = 0;
						}
					}

				} else 
				{


					for ( int i = 0; i < this.party.size(); ++i ) 
					{									

						if ( ((Actor) this.party.elementAt( i )).statusTypes[ 5 ] == 11 && 
							 ((Actor) this.party.elementAt( i )).statusTurns[ 5 ] != 0 ) 
						{									
									
							this.damage[ i ] = 0;
	
						} else 
						{
						
							this.damage[ i ] = ( ( ( this.enemies[ this.abilityLevel ].power ) * ( GameCanvas.getItemValue( this.effectType, 3 ) ) ) / 100 ) - 
										   ( ( ( ((Actor) this.party.elementAt( i )).defense * ((Actor) this.party.elementAt( i )).defenseRate ) / 100 ) );	
			
							if ( this.damage[ i ] < 0 ) 
							{
								
								this.damage[ i ] = 1;
							}
								
							if ( this.damage[ i ] > 0 ) 
							{
								
								if  (this.damage[ i ] < 10 ) 
								{
			
									this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % (int) ( this.damage[ i ] ) );										
			
								} else 
								{
			
									this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % 
																(int) ( this.damage[ i ] / 10 ) );
								}
			
								this.damage[ i ] = (int) ( this.damage[ i ] * this.enemies[ this.abilityLevel ].damageRate / 100 );							
	
								if ( rollChance( this.enemies[ this.abilityLevel ].enemyCritRate ) ) 
								{
									
									this.damage[ i ] = this.damage[ i ] * 2;
								}								
							}
						}
					}
				}

			} else 
				// Single Target
			{

				if ( this.attackingEnemy ) 
				{

					// ALIVE
					if ( !this.enemies[ this.targetIndex ].dead ) 
					{

						if ( this.enemies[ this.targetIndex ].statusTypes[ 5 ] == 11 && 
							 this.enemies[ this.targetIndex ].statusTurns[ 5 ] != 0 ) 
						{									
								
							this.damage[ 0 ] = 0;

						} else
						if ( this.enemies[ this.targetIndex ].statusTypes[ 1 ] == 4 && 
							 this.enemies[ this.targetIndex ].statusTurns[ 1 ] != 0 ) 
						{
									
							this.damage[ 0 ] = 0;
																	
						} else 
						{
									
							this.damage[ 0 ] = ( ( ( this.enemies[ this.abilityLevel ].power ) * ( GameCanvas.getItemValue( this.effectType, 3 ) ) ) / 100 );		
								
							if ( this.damage[ 0 ] > 0 ) 
							{
			
								if  (this.damage[ 0 ] < 10 ) 
								{
		
									this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % (int) ( this.damage[ 0 ] ) );										
			
								} else 
								{
		
									this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % 
																(int) ( this.damage[ 0 ] / 10 ) );
								}
			
								this.damage[ 0 ] = (int) ( this.damage[ 0 ] * this.enemies[ this.abilityLevel ].damageRate / 100 );							
	
								if ( rollChance( this.enemies[ this.abilityLevel ].enemyCritRate ) ) 
								{
									
									this.damage[ 0 ] = this.damage[ 0 ] * 2;
								}																	
							}
						}

					} else 
					// DEAD
					{

						// REVIVE ENABLED
						if ( this.dialogOpen2 ) 
						{
						
							// As with party revives, this flat tenth skips every later step.
							this.damage[ 0 ] = ( this.enemies[ this.targetIndex ].maxHp / 10 );

						} else 
						{
							
							this.damage[ 0 ] = 0;
						}
					}

				} else 
				{
	
					if ( ((Actor) this.party.elementAt( this.targetIndex )).statusTypes[ 5 ] == 11 && 
						 ((Actor) this.party.elementAt( this.targetIndex )).statusTurns[ 5 ] != 0 ) 
					{									
							
						this.damage[ 0 ] = 0;

					} else 
					{
						
						this.damage[ 0 ] = ( ( ( this.enemies[ this.abilityLevel ].power ) * ( GameCanvas.getItemValue( this.effectType, 3 ) ) ) / 100 ) - 
										   ( ( ( ((Actor) this.party.elementAt( this.targetIndex )).defense * ((Actor) this.party.elementAt( this.targetIndex )).defenseRate ) / 100 ) );	
			
						if ( this.damage[ 0 ] < 0 ) 
						{
							
							this.damage[ 0 ] = 1;
						}
							
						if ( this.damage[ 0 ] > 0 ) 
						{
							if  (this.damage[ 0 ] < 10 ) 
							{
			
								this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % (int) ( this.damage[ 0 ] ) );										
			
							} else 
							{
			
								this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % 
															(int) ( this.damage[ 0 ] / 10 ) );
							}
			
							this.damage[ 0 ] = (int) ( this.damage[ 0 ] * this.enemies[ this.abilityLevel ].damageRate / 100 );							
	
							if ( rollChance( this.enemies[ this.abilityLevel ].enemyCritRate ) ) 
							{
								
								this.damage[ 0 ] = this.damage[ 0 ] * 2;
							}																
						}
					}
				}
			}
		}
	}
	
	


	/**
	 * Picks a single-frame animation for effectType. animTick gets one slot to match the one
	 * frame.
	 */
	private void loadMagicImages() 
	{
		
		// An effectType with no case leaves animFrames and animTick as the previous effect left
		// them.
		switch ( this.effectType ) 
		{

			case 0:

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/0.png" );																	
				
				break;

			// Several effect types share one image file. The case labels list which types reuse
			// which file.
			case 2: 	
			case 1: 	
				
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/1.png" );																	
				
				break;

			case 3: 					
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/3.png" );																						
				
				break;

			case 5: 
			case 4: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/4.png" );			
								
				break;				


			case 6: 
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/6.png" );			

				break;				
				
			case 7: 
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/7.png" );	
				
				break;				
				
			case 9: 
			case 8: 
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/8.png" );			

				break;

			case 10: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/10.png" );			

				break;


			case 12: 
			case 11: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/11.png" );			

				break;


			case 13: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/13.png" );			

				break;


			case 15: 
			case 14: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/14.png" );			

				break;

				
			case 19: 
			case 16: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/16.png" );			

				break;

				
			case 20: 
			case 17: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/17.png" );			

				break;

				
			case 21: 
			case 18: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/18.png" );			

				break;

				
			case 25: 
			case 22: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/22.png" );			

				break;

				
			case 26: 
			case 23: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/23.png" );			

				break;

				
			case 27: 
			case 24: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/24.png" );			

				break;

				
			case 28: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/28.png" );			

				break;

			case 29: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/29.png" );

				break;
				
		}				
	}



	/**
	 * Only the first queued actor is reset. With an empty vector this does nothing.
	 */
	public void clearQueuedAction() 
	{
		
		if ( this.actors.size() > 0 ) 
		{
			
			( ( Actor )this.actors.elementAt( 0 ) ).action = 0;		
		}
	}

	


	/**
	 * An empty party returns false because the loop never runs.
	 */
	public boolean isPartyDefeated() 
	{
		
		int count = 0;
				
		for ( int j = 0; j < this.party.size(); ++j ) 
		{
			
			if ( ((Actor) this.party.elementAt( j )).dead ) 
			{
				
				++count;
			}
			
			// The check sits inside the loop, so it returns as soon as the last dead member is
			// counted.
			if ( count == this.party.size() ) 
			{
				
				return true;
			}
		}
		
		return false;
	}

	


	/**
	 * Unlike isPartyDefeated, an empty enemies array returns true, since 0 equals 0.
	 */
	public boolean isEnemiesDefeated() 
	{
		
		int count = 0;

		for ( int j = 0; j < this.enemies.length; ++j ) 
		{
			
			if ( this.enemies[ j ].dead ) 
			{
				
				++count;
			}
		}
		
		if ( count == this.enemies.length ) 
		{
			
			return true;
		}
		
		return false;
	}	
	
	
	/**
	 * Builds 20 particles with seven fields each: x, y, dx, dy, animation frame, delay, and a
	 * variant of 0 or 1. Field 4 starts at 0 from the new array.
	 */
	public void initParticles() 
	{
		
		this.creditSprites = new int[ 20 ][ 7 ];
		
		for ( int i = 0; i < this.creditSprites.length; ++i ) 
		{
			
				// The start is 21 px past the right edge of a 240-wide screen and 18 px above the
				// top, so particles enter from off screen.
				this.creditSprites [ i ][ 0 ] = 240 + 21; // x
				this.creditSprites [ i ][ 1 ] = -18;  		
				// Math.abs of a remainder by 8 gives speeds 0..7 px per update. The delay is 0..9
				// updates and the variant is 0 or 1.
				this.creditSprites [ i ][ 2 ] = Math.abs( random.nextInt() % 8 ); // dx
				this.creditSprites [ i ][ 3 ] = Math.abs( random.nextInt() % 8 ); // dy				    
				this.creditSprites [ i ][ 5 ] = Math.abs( random.nextInt() % 10 ); // delay
				this.creditSprites [ i ][ 6 ] = Math.abs( random.nextInt() % 2 );
		}		
	}
	
	
		
	/**
	 * Each particle waits out its delay, then steps its frame and moves left by dx and down by dy
	 * every update.
	 */
	public void updateParticles() 
	{
		
		for ( int i = 0; i < this.creditSprites.length; ++i ) 
		{
			
				if ( this.creditSprites[ i ][ 5 ] > 0 ) 
				{
					
					this.creditSprites[ i ][ 5 ]--;

				} else 
				{
			
					// The frame cycles 0..5.
					this.creditSprites[ i ][ 4 ]++; // anim
					
					if ( this.creditSprites[ i ][ 4 ] > 5 ) 
					{
						
						this.creditSprites[ i ][ 4 ] = 0;
					}

					this.creditSprites[ i ][ 0 ] -= this.creditSprites[ i ][ 2 ]; 
					this.creditSprites[ i ][ 1 ] += this.creditSprites[ i ][ 3 ];
					
					// Leaving through the left edge (x < -21) or the bottom (y > 320) respawns the
					// particle at the start point with fresh speeds, delay and variant. Its
					// animation frame is kept.
					if ( this.creditSprites [ i ][ 0 ] < -21 || this.creditSprites [ i ][ 1 ] > 320 ) 
					{
										
						this.creditSprites [ i ][ 0 ] = 240 + 21;
						this.creditSprites [ i ][ 1 ] = -18;
				
												    
						this.creditSprites [ i ][ 2 ] = Math.abs( random.nextInt() % 8 ); // dx
						this.creditSprites [ i ][ 3 ] = Math.abs( random.nextInt() % 8 ); // dy
						this.creditSprites [ i ][ 5 ] = Math.abs( random.nextInt() % 10 ); // delay
						this.creditSprites [ i ][ 6 ] = Math.abs( random.nextInt() % 2 );
					}
				}
		}				
	}
}
