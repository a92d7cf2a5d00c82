/*
 * Turns a battle key press into actions on the player's sprite: animation sequences, state flags,
 * MP spending and new effect sprites. The sprite's state flags carry state from one press to the
 * next. applyDefend adds 32, applyCharge adds 128, and the skill keys add 8192, 32768 or 65536.
 * Those flags then decide which later keys do anything. Level 1 instead routes keys through a gate
 * table into applyStatsToSprite. The static rageUsed and shieldUsed markers persist across calls
 * and limit the 2048 and 8192 skills.
 */
package unnamed;

public final class BattleInput {

    public static boolean autoMode = false;
    /**
     * Set once the 2048 skill is paid for while flag 64 or 128 is on. After that every 2048 press
     * returns at once, and nothing in this class clears it.
     */
    public static boolean rageUsed = false;
    /**
     * Same rule for the 8192 skill, set under the same flag condition.
     */
    public static boolean shieldUsed = false;

    public static void handleKey(AnimationSprite sprite, int keyCode, int n) {
     // Input is ignored unless the state mode is 0, and always on levels 0 and 38.
     if (sprite.world.state.mode != 0||GameScreen.levelId==0||GameScreen.levelId==38) {
     return;
     }

     	// Level 1 maps keys by touchedGateId to applyStatsToSprite with id 103. Keys 65536 and 131072
     	// are ignored, and empty branches drop the key.
     	if (GameScreen.levelId == 1) {
            if(keyCode==65536||keyCode==131072) return;
     		if (GameScreen.touchedGateId == 1) {
     			if(keyCode==1||keyCode==64)GameScreen.applyStatsToSprite(sprite,103,2);
                else if(keyCode==2);
                else if(keyCode==4||keyCode==256)GameScreen.applyStatsToSprite(sprite,103,2);
                else if(keyCode==8||keyCode==1024)GameScreen.applyStatsToSprite(sprite,103,3);
            } else if (GameScreen.touchedGateId == 2) {
     			if(keyCode==1||keyCode==64)GameScreen.applyStatsToSprite(sprite,103,5);
                else if(keyCode==2||keyCode==4096)GameScreen.applyStatsToSprite(sprite,103,1);
                else if(keyCode==4);
                else if(keyCode==8||keyCode==1024)GameScreen.applyStatsToSprite(sprite,103,3);
            } else if (GameScreen.touchedGateId == 5) {
     			if(keyCode==1||keyCode==64)GameScreen.applyStatsToSprite(sprite,103,4);
                else if(keyCode==2||keyCode==4096)GameScreen.applyStatsToSprite(sprite,103,2);
                else if(keyCode==4);
                else if(keyCode==8||keyCode==1024)GameScreen.applyStatsToSprite(sprite,103,3);
            } else if (GameScreen.touchedGateId == 4) {
     			if(keyCode==1);
                else if(keyCode==2||keyCode==4096)GameScreen.applyStatsToSprite(sprite,103,5);
                else if(keyCode==4);
                else if(keyCode==8||keyCode==1024)GameScreen.applyStatsToSprite(sprite,103,6);
            } else if (GameScreen.touchedGateId == 6) {
     			if(keyCode==1);
                else if(keyCode==2||keyCode==4096)GameScreen.applyStatsToSprite(sprite,103,3);
                else if(keyCode==4||keyCode==256)GameScreen.applyStatsToSprite(sprite,103,4);
            } else if (GameScreen.touchedGateId == 3) {
     			if(keyCode==1||keyCode==64)GameScreen.applyStatsToSprite(sprite,103,6);
                else if(keyCode==2||keyCode==4096)GameScreen.applyStatsToSprite(sprite,103,1);
                else if(keyCode==4||keyCode==256)GameScreen.applyStatsToSprite(sprite,103,5);
      }
      return;
      }

      // This method adds flags 8192, 32768 and 65536 when the 2/4096, 2048 and 8192 sequences
      // start. While any of them remains on the sprite, every further key is dropped.
      if(sprite.hasStateFlag(8192)||sprite.hasStateFlag(32768)||sprite.hasStateFlag(65536)) return;

      // All remaining handling needs n below 2; with n of 2 or more the call ends with no effect.
      if (n<2) {
      // A sprite with none of flags 64, 128 and 32 gets applyDefend, which adds 32, so a repeat
      // press does nothing. One with 64 but neither 128 nor 32 gets applyCharge, which adds 128.
      // For example, flags {64} become {64,128} and a further press is ignored.
      if (keyCode == 64||keyCode==1) {
          if ((!(sprite.hasStateFlag(64) || sprite.hasStateFlag(128) || sprite.hasStateFlag(32)))) {
            applyDefend(sprite);
          } else {
            if ((sprite.hasStateFlag(64) && !(sprite.hasStateFlag(128) || sprite.hasStateFlag(32)))) {
              applyCharge(sprite);
            }

          }
        }

        // Key 128 follows the same defend-or-charge rule but first sets flippedY false and
        // afterwards adds flag 131072. Key 32 below does the same with flippedY true.
        if (keyCode == 128) {
          if (!(sprite.hasStateFlag(64) || sprite.hasStateFlag(128) || sprite.hasStateFlag(32))) {
            sprite.setFlippedY(false);
            applyDefend(sprite);
            sprite.addStateFlags(131072);
          } else if ((sprite.hasStateFlag(64) && !(sprite.hasStateFlag(128) || sprite.hasStateFlag(32)))) {
            sprite.setFlippedY(false);
            applyCharge(sprite);
            sprite.addStateFlags(131072);
          }
        }

        if (keyCode == 32) {
          if (!(sprite.hasStateFlag(64) || sprite.hasStateFlag(128) || sprite.hasStateFlag(32))) {
            sprite.setFlippedY(true);
            applyDefend(sprite);
            sprite.addStateFlags(131072);
          } else if ((sprite.hasStateFlag(64) && !(sprite.hasStateFlag(128) || sprite.hasStateFlag(32)))) {
            sprite.setFlippedY(true);
            applyCharge(sprite);
            sprite.addStateFlags(131072);
          }
        }
        
        // Follow-ups inside flag 64 or 128. Key 1048576 or 512 plays 26,5 and adds 4096 and 16384.
        // 4096 blocks a repeat until applyDefend or applyCharge removes it, and 16384 blocks the
        // 2/4096 move below.
        if (sprite.hasStateFlag(64) || sprite.hasStateFlag(128)) {
          if (keyCode == 1048576 || keyCode == 512) {
            if (!(sprite.hasStateFlag(4096) || sprite.hasStateFlag(8192))) {
              sprite.playSequence(new int[] { 26, 5 }, 6);
              sprite.addStateFlags(4096);
              sprite.addStateFlags(16384);
            }
          }

          // Adding 8192 here also trips the early return above, so all input stops while it is
          // set.
          if ((keyCode == 2 || keyCode == 4096)) if (!(sprite.hasStateFlag(16384) || sprite.hasStateFlag(8192))) {
            sprite.playSequence(new int[] { 29 }, 30);
            sprite.addStateFlags(8192);
          }

        }

        if (keyCode == 1048576 || keyCode == 512) {
          if (!(sprite.hasStateFlag(64) || sprite.hasStateFlag(128))) {
            int anim = sprite.animIndex;
            // attack combo chain: the next sequence depends on the current animation
            if (anim == 0) {
              // Worked chain: index 0 or 1 plays 17–19, 19 plays 20–22, 22 plays 23–25, and 25
              // plays 49. Any other index, such as 18 mid-sequence, drops the press.
              sprite.playSequence(new int[] { 17, 18, 19 }, 0);

            } else {
              anim = sprite.animIndex;
              if (anim == 1) {
                sprite.playSequence(new int[] { 17, 18, 19 }, 0);

              } else {
                anim = sprite.animIndex;
                if (anim == 19) {
                  sprite.playSequence(new int[] { 20, 21, 22 }, 0);

                } else {
                  anim = sprite.animIndex;
                  if (anim == 22) {
                    sprite.playSequence(new int[] { 23, 24, 25 }, 0);

                  } else {
                    anim = sprite.animIndex;
                    if (anim == 25) {
                      sprite.playSequence(new int[] { 49 }, 0);

                    }

                  }

                }

              }

            }

          }

        }

        if (keyCode == 2048) {
          // This return ends the whole call. MP is spent only when spendMp(2) succeeds. Outside
          // flags 64 and 128 the skill can repeat as long as MP lasts, since rageUsed stays false
          // there.
          if (rageUsed) {
            return;
          }

          if (GameScreen.spendMp(2)) {
            if (sprite.hasStateFlag(64) || sprite.hasStateFlag(128)) {
              rageUsed = true;
            }

            sprite.playSequence(new int[] { 27, 28 }, 6);
            sprite.addStateFlags(32768);
          }
        }

        if (keyCode == 8192) {
          if (shieldUsed) {
            return;
          }

          if (GameScreen.spendMp(5)) {
            int[] sequence = new int[] { 32, 33, 34, 35 };
            // Outside flags 64 and 128 the sequence plays with mode 0 and shieldUsed stays false.
            // Inside them it plays with mode 6 and the skill is locked out afterwards.
            if (!(sprite.hasStateFlag(64) || sprite.hasStateFlag(128))) {
              sprite.playSequence(sequence, 0);

            } else {
              shieldUsed = true;
              sprite.playSequence(sequence, 6);

            }

            sprite.addStateFlags(65536);
          }
        }

        // The && means trainPet runs only for this key. The effect spawns 20 pixels left when
        // flippedY is true and 20 right otherwise, and copies the facing. A sprite at x 100 with
        // flippedY false puts the effect at x 120; with flippedY true, at x 80.
        if (keyCode == 16384 && GameScreen.trainPet(0)) {
            int px=sprite.x;
            int py=sprite.getY();
          if (sprite.flippedY) {
          	px-=20;
          } else {
          	px+=20;
          }
          AnimationSprite effect = new AnimationSprite(GameScreen.gameWorld,25, 11, px, py, sprite.values);
          effect.setFlippedY(false);
          if (sprite.flippedY) {
          	effect.setFlippedY(true);
          }

          GameScreen.gameWorld.setSpriteFlag(effect.sheetIndex, false);
          GameScreen.gameWorld.addSprite(effect);
        }

        // Same spawn rule as key 16384, but 30 pixels higher and with trainPet(1); dropDirection
        // is reset to 0 afterwards.
        if (keyCode == 32768 && GameScreen.trainPet(1)) {
          	int px=sprite.x;
            int py=sprite.getY()-30;
          	if (sprite.flippedY) {
          		px-=20;
          	} else {
          		px+=20;
          	}
          AnimationSprite effect = new AnimationSprite(GameScreen.gameWorld, 91, 7, px, py, sprite.values);
          effect.setFlippedY(false);
          if (sprite.flippedY) {
          	effect.setFlippedY(true);
          }

          GameScreen.gameWorld.addSprite(effect);
          GameScreen.gameWorld.setSpriteFlag(effect.sheetIndex, false);
          GameScreen.dropDirection = 0;
        }

        if (sprite.animIndex == 0) {
        	// Flag 268435456 is set on success, so this key cannot fire again while it stays.
        	// Worked: AngerCount "3" on a normal level plays 36 and stores "2"; "0" does nothing.
        	if(keyCode==16&&!sprite.hasStateFlag(268435456)){
            // A non-numeric AngerCount throws here. On excluded levels the count is taken as 1 and
            // the stored count is left as it is.
            int angerCount=Integer.parseInt(GameScreen.gameWorld.player.getParamString("AngerCount"));
            boolean excluded=GameScreen.isExcludedLevel(GameScreen.levelId);
            if(excluded)
                angerCount=1;
            if(angerCount>0){
                sprite.playSequence(new int[]{36},54);
                if(!excluded)
                    GameScreen.gameWorld.player.setParam("AngerCount",(--angerCount)+"");
                sprite.setStateFlags(268435456);
                GameScreen.dropCount=0;
                GameWorld.reset();
            }
            }
          }
        }

  }

  /**
   * Plays 2,3,4,5, disables the sprite and adds flag 32, after which handleKey refuses both defend
   * and charge. Removing 4096 re-arms the 1048576/512 follow-up. It also adds a sheet 101 effect
   * at the sprite's position, playing sequence {3} with mode -1.
   */
  private static void applyDefend(AnimationSprite sprite) {
    sprite.playSequence(new int[] { 2, 3, 4, 5 }, 6);
    sprite.enabled = false;
    sprite.addStateFlags(32);
    sprite.removeStateFlags(4096);
    AnimationSprite effect = new AnimationSprite(GameScreen.gameWorld, 101, 3, sprite.x, sprite.getY());
    GameScreen.gameWorld.addSprite(effect);
    GameScreen.gameWorld.setSpriteFlag(101, false);
    effect.playSequence(new int[] { 3 }, -1);

  }

  /**
   * Like applyDefend, but plays 8,9,5 and adds 128 instead of 32, with no effect sprite. Flag 128
   * likewise blocks any further defend or charge.
   */
  private static void applyCharge(AnimationSprite sprite) {
    sprite.playSequence(new int[] { 8, 9, 5 }, 6);
    sprite.enabled = false;
    sprite.addStateFlags(128);
    sprite.removeStateFlags(4096);
  }
}
